/*
 * Describes the session-open request as a POST action whose response is parsed into
 * PostSessionsResponseEntity. Unlike registration, PostSessionsEntityBuilder creates the device,
 * user and app parts and all three social entities in its constructor, so its setters can be
 * chained in any order. The controller passes the builder to initEntity and may set an enter type,
 * which is lowercased, appended to the path and externalized after the base state.
 */
package co.midalor.sdk.system.net.action.v2.auth;

import android.text.TextUtils;

import co.midalor.sdk.system.dao.Device;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostSessionsRequestEntity;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostSessionsResponseEntity;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.system.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GplusEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.TwitterEntity;
import co.midalor.sdk.system.net.action.v2.pojo.App;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PostSessions extends AbsNetworkAction<PostSessionsRequestEntity> {

    private static final String PATH = "sessions";

    /**
     * Empty by default so the path carries no suffix; saved and restored along with the base
     * state.
     */
    private String mEnterType = new String();

    public PostSessions() {
        this(PATH);
    }

    public PostSessions(String path) {
        super(path, ActionMethod.POST, PostSessionsResponseEntity.class);
    }

    public void setEnterType(EnterType type) {
        // For example TWITTER becomes "twitter"; the controller only calls this with a non-null
        // type.
        mEnterType = type.name().toLowerCase();
    }

    public static class PostSessionsEntityBuilder extends IAction.RequestEntityBuilder<PostSessionsRequestEntity> {

        /**
         * Every part the setters touch exists before any setter runs, whatever enter type is set
         * on the action later.
         */
        public PostSessionsEntityBuilder() {
            pEntity.setDevice(new Device());
            pEntity.setUser(new User());
            pEntity.setApp(new App());
            pEntity.setFacebook(new FacebookEntity());
            pEntity.setTwitter(new TwitterEntity());
            pEntity.setGplus(new GplusEntity());
        }

        @Override
        public PostSessionsRequestEntity initRequestEntity() {
            return new PostSessionsRequestEntity();
        }

        public PostSessionsEntityBuilder setUsername(String username) {
            pEntity.getUser().setUsername(username);
            return this;
        }

        public PostSessionsEntityBuilder setUserUUID(String uuid) {
            pEntity.getUser().setUuid(uuid);
            return this;
        }

        public PostSessionsEntityBuilder setDeviceIdentifier(String deviceIdentifier) {
            pEntity.getDevice().setIdentifier(deviceIdentifier);
            return this;
        }

        public PostSessionsEntityBuilder setAppUUID(String appUUID) {
            pEntity.getApp().setUUID(appUUID);
            return this;
        }

        public PostSessionsEntityBuilder setClientNonce(String clientNonce) {
            return this;
        }

        public PostSessionsEntityBuilder setFacebookToken(String token) {
            pEntity.getFacebook().setToken(token);
            return this;
        }

        public PostSessionsEntityBuilder setTwitterSecret(String secret) {
            pEntity.getTwitter().setSecret(secret);
            return this;
        }

        public PostSessionsEntityBuilder setTwitterKey(String key) {
            pEntity.getTwitter().setKey(key);
            return this;
        }

        public PostSessionsEntityBuilder setGplusToken(String token) {
            pEntity.getGplus().setToken(token);
            return this;
        }
        /**
         * Writes the same app uuid field as setAppUUID; whichever runs last wins.
         */
        public PostSessionsEntityBuilder setAppUuid(String appUuid) {
            pEntity.getApp().setUUID(appUuid);
            return this;
        }

        public PostSessionsEntityBuilder setSource(String source) {
            pEntity.setSource(source);
            return this;
        }

        public PostSessionsEntityBuilder setThirdPartyEntity(String key, Object entity) {
            pEntity.setThirdPartyEntity(key, entity);
            return this;
        }

        /**
         * Null clears any merge user; otherwise a new User holding only the given uuid replaces
         * the previous one, so repeated calls keep the last value.
         */
        public PostSessionsEntityBuilder setMergeUserUUID(String mergeUserUUID) {
            if (mergeUserUUID == null) {
                pEntity.setMergeUser(null);
                return this;
            }
            User u = new User();
            u.setUuid(mergeUserUUID);
            pEntity.setMergeUser(u);
            return this;
        }

    }

    @Override
    public String getPath() {
        // Same suffix rule as registration: with GPLUS set, "/gplus" is appended to the base path;
        // with no type set, the base path is returned as is.
        StringBuilder sb = new StringBuilder(super.getPath());
        if (!TextUtils.isEmpty(mEnterType)) {
            sb.append('/');
            sb.append(mEnterType);
        }
        return sb.toString();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Must read in the order writeExternal writes: base state first, then the enter type
        // string.
        super.readExternal(input);
        mEnterType = (String) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(mEnterType);
    }

}
