/*
 * Describes the registration request as a POST action whose response is parsed into
 * PostRegisterResponseEntity. Callers build the request body with PostRegisterEntityBuilder, which
 * creates the app, device and user parts up front and, for a social enter type, the matching
 * social entity. The controller passes the builder to initEntity and may then set an enter type,
 * which is stored in lowercase, extends the request path, and is written and read after the base
 * state during externalization.
 */
package co.midalor.sdk.system.net.action.v2.auth;

import android.text.TextUtils;

import co.midalor.sdk.system.dao.Device;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostRegisterRequestEntity;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostRegisterResponseEntity;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.system.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GplusEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.TwitterEntity;
import co.midalor.sdk.system.net.action.v2.pojo.App;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class PostRegister extends AbsNetworkAction<PostRegisterRequestEntity> {

    private static final String PATH = "register";

    /**
     * Empty by default, so getPath adds nothing until setEnterType runs; it is part of the
     * externalized state.
     */
    private String mEnterType = new String();

    public PostRegister() {
        this(PATH);
    }

    public PostRegister(String path) {
        super(path, ActionMethod.POST, PostRegisterResponseEntity.class);
    }

    public void setEnterType(EnterType type) {
        // Uses the enum constant's name in lowercase, e.g. FACEBOOK becomes "facebook"; a null
        // type would throw here, and the controller checks for null before calling.
        mEnterType = type.name().toLowerCase();
    }

    public static class PostRegisterEntityBuilder extends IAction.RequestEntityBuilder<PostRegisterRequestEntity> {

        /**
         * Creates empty app, device and user parts so the chained setters below can write into
         * them; the user uuid is set right away.
         */
        public PostRegisterEntityBuilder(String uuid) {
            // Set Instances
            pEntity.setApp(new App());
            pEntity.setDevice(new Device());
            pEntity.setUser(new User());
            pEntity.getUser().setUuid(uuid);
        }

        /**
         * Creates only the social entity matching type; setFacebookToken, setGplusToken and the
         * Twitter setters write into these entities, which the one-argument constructor does not
         * create.
         */
        public PostRegisterEntityBuilder(String uuid, EnterType type) {
            this(uuid);
            if (type != null) {
                switch (type) {
                case FACEBOOK:
                    pEntity.setFacebook(new FacebookEntity());
                    break;
                case GPLUS:
                    pEntity.setGplus(new GplusEntity());
                    break;
                case TWITTER:
                    pEntity.setTwitter(new TwitterEntity());
                    break;
                // Other types, like a null type, add no social entity.
                default:
                    break;
                }
            }
        }

        @Override
        public PostRegisterRequestEntity initRequestEntity() {
            return new PostRegisterRequestEntity();
        }

        public PostRegisterEntityBuilder setUserDisplayName(String userDisplayName) {
            pEntity.getUser().setDisplayName(userDisplayName);
            return this;
        }

        public PostRegisterEntityBuilder setDeviceName(String deviceName) {
            pEntity.getDevice().setName(deviceName);
            return this;
        }

        public PostRegisterEntityBuilder setUsername(String username) {
            pEntity.getUser().setUsername(username);
            return this;
        }

        public PostRegisterEntityBuilder setName(String name) {
            pEntity.getUser().setName(name);
            return this;
        }

        public PostRegisterEntityBuilder setEmail(String email) {
            pEntity.getUser().setEmail(email);
            return this;
        }

        public PostRegisterEntityBuilder setBirthdate(Date birthdate) {
            pEntity.getUser().setBirthdate(birthdate);
            return this;
        }

        public PostRegisterEntityBuilder setDeviceIdentifier(String deviceIdentifier) {
            pEntity.getDevice().setIdentifier(deviceIdentifier);
            return this;
        }

        public PostRegisterEntityBuilder setFacebookToken(String token) {
            pEntity.getFacebook().setToken(token);
            return this;
        }

        public PostRegisterEntityBuilder setGplusToken(String token) {
            pEntity.getGplus().setToken(token);
            return this;
        }

        public PostRegisterEntityBuilder setTwitterSecret(String secret) {
            pEntity.getTwitter().setSecret(secret);
            return this;
        }

        public PostRegisterEntityBuilder setTwitterKey(String key) {
            pEntity.getTwitter().setKey(key);
            return this;
        }

        public PostRegisterEntityBuilder setAppUuid(String appUuid) {
            pEntity.getApp().setUUID(appUuid);
            return this;
        }

        public PostRegisterEntityBuilder setSource(String source) {
            pEntity.setSource(source);
            return this;
        }

        /**
         * Stores an arbitrary object under key on the request entity, beside the fixed app, device
         * and user parts.
         */
        public PostRegisterEntityBuilder setThirdPartyEntity(String key, Object entity) {
            pEntity.setThirdPartyEntity(key, entity);
            return this;
        }

    }

    @Override
    public String getPath() {
        // Appends '/' and the enter type only when one is set; with FACEBOOK set, a base path of
        // "register" becomes "register/facebook".
        StringBuilder sb = new StringBuilder(super.getPath());
        if (!TextUtils.isEmpty(mEnterType)) {
            sb.append('/');
            sb.append(mEnterType);
        }
        return sb.toString();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the base state first and the enter type last, mirroring writeExternal; changing
        // either order breaks reading data written earlier.
        super.readExternal(input);
        mEnterType = (String) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(mEnterType);
    }
}
