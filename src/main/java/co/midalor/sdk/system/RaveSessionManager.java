/*
 * Registers users and opens sessions through one AuthApiController, which hands its answers back
 * to this object because the constructor makes it the response processor. Every registration
 * carries the app id from settings, a device id and the device model. Provider-based calls add the
 * token or tokens of the LoginProvider registered as "Facebook", "Twitter" or "Google+". A session
 * answer stores its sid before the callback hears of it, and deleteSession clears the sid again.
 * Only register and session failures reach the callback.
 */
package co.midalor.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.auth.AuthApiController;
import co.midalor.sdk.system.net.action.v2.auth.IAuthApiResponseProcessor;
import co.midalor.sdk.system.net.action.v2.auth.PostRegister;
import co.midalor.sdk.system.net.action.v2.auth.PostRegister.PostRegisterEntityBuilder;
import co.midalor.sdk.system.net.action.v2.auth.PostSessions;
import co.midalor.sdk.system.net.action.v2.auth.PostSessions.PostSessionsEntityBuilder;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostDeviceResponseEntity;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostRegisterResponseEntity;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostSessionsResponseEntity;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.Date;
import java.util.UUID;

/**
 * Registers users and opens and closes their sessions. Results go to the one session callback set
 * last; a new session id is kept on the controllers and in the login manager's cache.
 */
public class RaveSessionManager implements IAuthApiResponseProcessor {

    /**
     * Tells the callback which request an answer belongs to: SIGN_UP for PostRegister and
     * CREATE_SESSION for PostSessions, both on success and on failure.
     */
    public enum SessionState {
        SIGN_UP, CREATE_SESSION
    }

    /**
     * The boolean each method returns is ignored by this class.
     */
    public interface SessionsOperationCallback {

        boolean actionSuccess(SessionState sessionState, Object result);

        boolean actionFailed(SessionState sessionState, String message, int errorCode);
    }

    /**
     * Key of the fallback device id in the private "RaveSessionManager" preferences file.
     */
    private static final String PREF_DEVICE_ID = "co.midalor.sdk.deviceid";

    private final Context context;
    private final AuthApiController auth;
    /**
     * Each setSessionCallbackListener replaces it; while it is null, answers and errors are
     * dropped.
     */
    private SessionsOperationCallback callback;

    /**
     * The mediator keeps one controller per class, so this manager shares the AuthApiController
     * with every other caller of getApiController(AuthApiController.class).
     */
    public RaveSessionManager(RaveSessionMediator mediator) {
        context = mediator.getContext();
        auth = mediator.getApiController(AuthApiController.class);
        auth.setResponseProcessor(this);
    }

    /**
     * 32 lowercase hex characters, the form of user uuids.
     */
    public static String createUUID() {
        // A random UUID prints as 36 characters with four hyphens; removing them leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void setSessionCallbackListener(SessionsOperationCallback callback) {
        this.callback = callback;
    }

    public boolean isSessionActive() {
        return MidaLor.getManager().getLoginManager().isSessionActive();
    }

    /**
     * The device's Android id, or else an id made once and kept.
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android id can be null, and only then is the stored fallback used.
        if (id != null) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("RaveSessionManager", Context.MODE_PRIVATE);
        id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = createUUID();
            // commit writes synchronously, so the id is saved before it is returned, and later
            // calls read back the same value instead of creating another.
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }

    private static String token(String providerType, LoginProvider.TokenType tokenType) {
        LoginProvider lp = MidaLor.getManager().getLoginProvider(providerType);
        // Null when no provider is registered under that type, and the builder then gets a null
        // token.
        return lp == null ? null : lp.getToken(tokenType);
    }

    private PostRegisterEntityBuilder newRegistration(PostRegisterEntityBuilder builder) {
        // Fields shared by every registration path below.
        return builder.setAppUuid(RaveSettings.get(RaveSettings.General.ApplicationID)).setDeviceIdentifier(getDeviceId()).setDeviceName(Build.MODEL);
    }

    public void registerNewAnonymousUser(String uuid) {
        // Keeps the caller's uuid rather than creating one, and passes no enter type.
        auth.postRegister(null, newRegistration(new PostRegisterEntityBuilder(uuid)));
    }

    /**
     * Registers a user with the token of the provider of that type.
     */
    public void registerNewUser(EnterType type, String displayName) {
        PostRegisterEntityBuilder builder = newRegistration(new PostRegisterEntityBuilder(createUUID(), type)).setUserDisplayName(displayName);
        // Twitter needs two values (access token as key, secret as secret); any type other than
        // FACEBOOK and TWITTER, null included, takes the Google+ branch.
        if (type == EnterType.FACEBOOK) {
            builder.setFacebookToken(token("Facebook", LoginProvider.TokenType.TOKEN_ACCESS));
        } else if (type == EnterType.TWITTER) {
            builder.setTwitterKey(token("Twitter", LoginProvider.TokenType.TOKEN_ACCESS)).setTwitterSecret(token("Twitter", LoginProvider.TokenType.TOKEN_SECRET));
        } else {
            builder.setGplusToken(token("Google+", LoginProvider.TokenType.TOKEN_ACCESS));
        }
        auth.postRegister(type, builder);
    }

    public void registerNewUser(String username, String displayName, String email, Date birthdate) {
        // Username registration sends a fresh uuid and no enter type.
        auth.postRegister(null, newRegistration(new PostRegisterEntityBuilder(createUUID())).setUsername(username)
                .setUserDisplayName(displayName).setEmail(email).setBirthdate(birthdate));
    }

    public void registerNewUserUsingThirdPartyService(String thirdPartyName, Object data) {
        // The third-party name is used both as the source and as the key of the entity data.
        auth.postRegister(null, newRegistration(new PostRegisterEntityBuilder(createUUID())).setSource(thirdPartyName).setThirdPartyEntity(thirdPartyName, data));
    }

    /**
     * Opens a session for the user; with a type, with the token of the provider of that type.
     */
    public void createSession(EnterType type, String username, String uuid, String appId) {
        // Username and uuid may be null, as the short overloads pass.
        PostSessionsEntityBuilder builder = new PostSessionsEntityBuilder().setUsername(username).setUserUUID(uuid).setAppUUID(appId)
                .setDeviceIdentifier(getDeviceId());
        if (type == EnterType.FACEBOOK) {
            builder.setFacebookToken(token("Facebook", LoginProvider.TokenType.TOKEN_ACCESS));
        } else if (type == EnterType.TWITTER) {
            builder.setTwitterKey(token("Twitter", LoginProvider.TokenType.TOKEN_ACCESS)).setTwitterSecret(token("Twitter", LoginProvider.TokenType.TOKEN_SECRET));
        } else if (type == EnterType.GPLUS) {
            builder.setGplusToken(token("Google+", LoginProvider.TokenType.TOKEN_ACCESS));
        }
        auth.postSessions(type, builder);
    }

    public void createSession(EnterType type) {
        // Provider session: no username or uuid, app id from settings.
        createSession(type, null, null, RaveSettings.get(RaveSettings.General.ApplicationID));
    }

    public void createSession(String username) {
        // Username session: no provider token, so the null type falls through every branch above.
        createSession(null, username, null, RaveSettings.get(RaveSettings.General.ApplicationID));
    }

    public void createSessionForThirdPartyService(String thirdPartyName, Object data, String appId) {
        // Takes the app id from the caller rather than from settings, and sends no username, uuid
        // or provider token.
        auth.postSessions(null, new PostSessionsEntityBuilder().setAppUUID(appId).setDeviceIdentifier(getDeviceId())
                .setSource(thirdPartyName).setThirdPartyEntity(thirdPartyName, data));
    }

    /**
     * The delete is sent with the current session id, which is then dropped at once.
     */
    public void deleteSession() {
        // The delete is queued first; clearing the id before it would send the delete without the
        // session id.
        auth.deleteSessions();
        auth.setSID(null);
        MidaLor.getManager().getLoginManager().cacheSID(null);
    }

    @Override
    public void PostRegister(PostRegisterResponseEntity responseEntity) {
        if (callback != null) {
            callback.actionSuccess(SessionState.SIGN_UP, responseEntity);
        }
    }

    @Override
    public void PostSessions(PostSessionsResponseEntity responseEntity) {
        // Both stores are updated before the callback runs, so the callback already sees the new
        // id in both places.
        String sid = responseEntity.getData().getSid();
        auth.setSID(sid);
        MidaLor.getManager().getLoginManager().cacheSID(sid);
        if (callback != null) {
            callback.actionSuccess(SessionState.CREATE_SESSION, responseEntity);
        }
    }

    /**
     * Nothing to do here, because deleteSession already dropped the id when the request was sent.
     */
    @Override
    public void DeleteSessions(BaseResponseEntity responseEntity) {
    }

    @Override
    public void PostDevice(PostDeviceResponseEntity responseEntity) {
    }

    @Override
    public void onActionError(int errorCode, String message, IAction<?> action) {
        // Errors of delete and device requests are not reported to the callback.
        if (callback != null && (action instanceof PostRegister || action instanceof PostSessions)) {
            callback.actionFailed(action instanceof PostRegister ? SessionState.SIGN_UP : SessionState.CREATE_SESSION, message, errorCode);
        }
    }
}
