/*
 * Logs the user in through the Facebook Android SDK's Session API and ties that identity to a
 * backend account through the MidaLor managers. initSession finds or builds the static active
 * Session, and doLogin opens it for read through a LoginProviderProxyActivity. call then receives
 * each state change, caches the access token under TOKEN_KEY, fetches the Facebook user id and
 * runs the chosen post-login action, which either creates a backend session or connects the
 * current one. The Facebook user id and any share-request id are kept in SharedPreferences, so
 * they outlive the process. Each call into the MeManager or AuthManager first installs its
 * callback, because results go to whichever callback was set last.
 */
package co.midalor.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveMeManager;
import co.midalor.sdk.system.RaveSessionManager;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.GGServiceManager;
import co.midalor.sdk.system.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.system.net.action.v2.me.pojo.ContainerForMeFacebookEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.ContainerForPostFacebookResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the LoginProvider for Facebook and as the Session.StatusCallback registered on
 * sessions, so every login, logout, cancel and permission change arrives in call. Instance fields
 * carry the progress of a flow between those asynchronous callbacks.
 */
public class FacebookLoginProvider extends LoginProvider implements FacebookPluginFeatures, Session.StatusCallback {
   
    /**
     * Log tag for every RaveLog call here, including those made from SDK and manager callbacks.
     */
    private static final String TAG = "FacebookLoginProvider";
   
    /*
     * IMPORTANT
     * 
     * MIN_SDK_VERSION is set to the oldest facebook version that we have
     * internally tested this plugin with. HIGHEST_TESTED_SDK_VERSION is the
     * latest facebook SDK that we have tested. DO NOT bump MIN_SDK_VERSION or
     * HIGHEST_TESTED_SDK_VERSION unless you know what you're doing, and have
     * verified that this plugin works with facebook's SDK version.
     * 
     * MIN_SDK_VERSION should not be bumped without a significant advantage to
     * doing so. For example, if our plugin is dependent on some functionality
     * that is only available in a later version of the SDK, or if facebook has
     * a blocking bug in a particular released SDK. Under these circumstances,
     * try hard to differentiate which calls/bugs are dependent on this new
     * feature/bug fix, and begin our plugin's minimum SDK version with the
     * facebook version that resolves the problem, and higher (as opposed to
     * moving our minimum SDK version up the minimum number of SDK versions
     * required).
     */
    public static final String MIN_SDK_VERSION = "3.14.1";
    public static final String HIGHEST_TESTED_SDK_VERSION = "3.18.1";
   
    /**
     * Also the key for a contact's Facebook id in RaveContact.getExternalIds, so changing it
     * changes the lookup in inviteContactsToApp as well as getType.
     */
    public static final String TYPE = "Facebook";

    public static final String DISPLAY_NAME = "Facebook";
    /**
     * Key under which the access token is cached through cacheToken and getCachedToken, and the
     * key setPreserveTokensOnNewSession keeps when a new backend session is created.
     */
    public static final String TOKEN_KEY = "Facebook";
   
    /**
     * Key in the default SharedPreferences for the Facebook user id, which readiness checks
     * compare against the id the server returns.
     */
    private static final String SHARED_PREF_KEY_FBUID = "co.midalor.login.FacebookLoginProvider.fbuid";
    
    /**
     * Name of a separate private preferences file that holds only the last request id taken from a
     * launch intent's request_ids parameter.
     */
    private static final String SHARED_PREF_REQUEST = "co.midalor.FacebookLoginProvider.FbRequest";
    private static final String SHARED_PREF_REQUEST_KEY = "RequestId";
   
    /**
     * Permissions hasPublishPermission requires; every one must be granted for it to return true.
     */
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Bundle key that carries pendingPublishReauthorization across activity recreation;
     * onSaveInstanceState writes it and initSession reads it.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
   
    /**
     * While false, each successful requestProfile overwrites cachedProfile with the latest result.
     */
    private boolean isProfileRetrieved;
    private LoginProviderProfile cachedProfile;
    /**
     * Set by signUp and cleared when createNewRaveSession starts, so one CREATE_SESSION failure
     * may lead to sign-up but a second leads to fallback or failure.
     */
    private boolean isRegistering;
   
    /**
     * True from requestPublishPermission until call sees OPENED_TOKEN_UPDATED, which then fires
     * PUBLISH_PERMISSION_GRANTED and runs the stored Runnable.
     */
    private boolean pendingPublishReauthorization;
    /**
     * At most one Runnable waits here; a new publish request replaces one that has not run yet.
     */
    private Runnable runPendingPublishPermission;
    
    /**
     * Set when a cancel exception carries the key-hash message, and read through
     * hasUnregisteredKeyHashError.
     */
    private boolean hasUnregisteredKeyHash = false; 
    
    /**
     * Used for the SDK token cache, the default SharedPreferences, session restore and the package
     * manager lookup.
     */
    private Context context;
    /**
     * When set, willAttemptAutoLogin returns true and attemptAutoLogin opens a session from this
     * token instead of from the SDK cache.
     */
    private String upgradeToken = null;
    /**
     * Records that doLogin already began the post-login action on an open session, so the OPENED
     * handler in call fetches the user id without running that action again.
     */
    private boolean postLoginStarted = false;
   
    /**
     * checkSDKVersion throws a RuntimeException when the linked Facebook SDK is older than
     * MIN_SDK_VERSION, so construction fails for an unsupported SDK.
     */
    public FacebookLoginProvider(Context context) {
        super();
        
        this.context = context;
        isProfileRetrieved = false;
        cachedProfile = null;
        isRegistering = false;
        pendingPublishReauthorization = false;
        runPendingPublishPermission = null;
        
        checkSDKVersion();
    }
   
    /**
     * Compares versions as integers built by versionToInt: an SDK that is too old throws, and one
     * newer than tested only logs a warning. For example, 3.20.0 gives 3020000, which is above
     * 3018001, so it warns and continues.
     */
    private void checkSDKVersion() {
        final String fbVersion = com.facebook.Settings.getSdkVersion();
        final int minVersion = versionToInt(MIN_SDK_VERSION);
        final int maxTested = versionToInt(HIGHEST_TESTED_SDK_VERSION);
        final int currentVersion = versionToInt(fbVersion);
        
        if(currentVersion < minVersion) {
            throw new RuntimeException("Facebook SDK version [" + fbVersion + "] is below minimum supported version of [" + MIN_SDK_VERSION + "]");
        }
        
        if(currentVersion > maxTested) {
            RaveLog.w(TAG, "Facebook SDK version [" + fbVersion + "] is newer than the latest verified version of [" + HIGHEST_TESTED_SDK_VERSION + "]");
        }
    }
   
    /**
     * Packs up to three dot-separated parts into one number, so "3.14.1" gives 3*1000000 + 14*1000
     * + 1 = 3014001. Anything after the first hyphen is dropped, so "3.18.1-rc" counts as 3018001.
     * Missing parts count as zero, so "3.14" equals "3.14.0". A part that isn't a plain integer
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int versionToInt(String version) {
        int total = 0;
        String[] versionSections = version.split("\\-");
        String[] parts = versionSections[0].split("\\.");
       
        /*
         * XXX Arbitrarily allow 3 minor/major versions, each one allowed to be
         * 0-999
         */
        total += 1000000 * Integer.parseInt(parts[0]);
        if(parts.length > 1) {
            total += 1000 * Integer.parseInt(parts[1]);
        }
        if(parts.length > 2) {
            total += Integer.parseInt(parts[2]);
        }
        
        return total;
    }
   
    /**
     * Reports whether attemptAutoLogin has something to log in with: either an upgrade token or
     * token information saved by the SDK's SharedPreferencesTokenCachingStrategy. It only reads
     * the cache and opens no session.
     */
    @Override
    public boolean willAttemptAutoLogin() {
       
        // A token handed in for a Rave upgrade will always be used to log in
        if(this.upgradeToken != null) {
            return true;
        }
       
        SharedPreferencesTokenCachingStrategy tokenCachingStrategy = new SharedPreferencesTokenCachingStrategy(this.context);
        Bundle tokenState = tokenCachingStrategy.load();
        if(TokenCachingStrategy.hasTokenInformation(tokenState)) {
            return true;
        } else {
            return false;
        }
    }
   
    /**
     * Starts a login only when no user is logged in or the user is a guest; otherwise it completes
     * at once. deferringCallback records that completion has been handed to an asynchronous path,
     * so the final check does not call the listener a second time. On the login paths the listener
     * gets null once login ends, whatever the result; only the cached-token checks report a
     * RaveException.
     */
    @Override
    public void attemptAutoLogin(final RaveCompletionListener listener) {
        boolean deferringCallback = false;
        if(!MidaLor.isLoggedIn() || MidaLor.isLoggedInAsGuest()) {
           
            // Temporary listener that removes itself on the first login result, so a later login
            // made elsewhere does not reach this caller's listener.
            final LoginProviderCallbackListener cbListener = new LoginProviderCallbackListener() {
               
                @Override
                public void onProfileRetrieved(LoginProviderProfile profile) {
                   
                }
               
                @Override
                public void onLoginResult(LoginProvider provider, LoginResult loginResult, PostLoginResult postLoginResult) {
                    removeListener(this);
                    if(listener != null) {
                        listener.onComplete(null);
                    }
                }
            };
           
            // The upgrade token is wrapped with no expiry, permissions or source and opened as the
            // active session. Only when the state reaches OPENED or OPENED_TOKEN_UPDATED is the
            // listener attached and doLogin started; doLogin then finds the session open and runs
            // the post-login action directly.
            if(this.upgradeToken != null) {
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(this.upgradeToken, null, null, null, null);
                deferringCallback = true;
                Session.openActiveSessionWithAccessToken(this.context, accessToken, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // Any other state, failures included, completes the listener with null and
                        // no error.
                        if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                            // We've opened
                            FacebookLoginProvider.this.addListener(cbListener);
                            FacebookLoginProvider.this.doLogin(PostLoginAction.CONNECT_FALLBACK_CREATE);
                        } else {
                            // Not open
                            if(listener != null) {
                                listener.onComplete(null);
                            }
                        }
                    }
                });
            } else {
                // Verify that we have a token, and log in if we do.
                Session cachedSession = Session.openActiveSessionFromCache(this.context);
                // A cached session counts only if the SDK could open it from its cache; a missing
                // or unopened one falls through to the immediate completion at the end.
                if(cachedSession != null && cachedSession.isOpened()) {
                    deferringCallback = true;
                    String token = cachedSession.getAccessToken();
                    if(token == null) {
                        RaveLog.e(TAG, "Facebook access token is null");
                        listener.onComplete(new RaveException("Facebook access token is null"));
                        return;
                    } else if("".equals(token)) {
                        RaveLog.e(TAG, "Facebook access token is empty");
                        listener.onComplete(new RaveException("Facebook access token is empty"));
                        return;
                    }
                   
                    // The token is cached before doLogin, so isLoggedIn and getRaveAuthDictionary
                    // see it during the post-login action.
                    cacheToken(token);
                    PostLoginAction action = PostLoginAction.CONNECT_FALLBACK_CREATE;
                    this.addListener(cbListener);
                    this.doLogin(action);
                }
            }
        }
       
        // Covers each path that started no asynchronous login: a logged-in non-guest user, or no
        // usable cached session.
        if(!deferringCallback && listener != null) {
            listener.onComplete(null);
        }
    }
   
    /**
     * Attaching this provider to an already active session lets call see state changes while the
     * activity runs. The launch intent is also scanned for a request id.
     */
    @Override
    public void onStart(Activity activity) {
        if(Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(this);
        }
        checkForRequestId(activity);
        // Marks the provider as usable once an activity has started.
        this.isServiceAvailable = true;
    }
   
    @Override
    public void onStop() {
   
    }
   
    /**
     * Looks for a session in this order: the active one, one opened from the token cache, one
     * restored from savedInstanceState, and last a new session for the configured
     * RaveFBApplicationId. Only the restored or new session is made active by the call at the end
     * of this method.
     */
    @Override
    public void initSession(Bundle savedInstanceState) {
       
        // Extra SDK logging, including access tokens and raw responses, is switched on only when
        // the configured log level equals DEBUG, ignoring case.
        if(RaveSettings.get(RaveSettings.General.LogLevel).equalsIgnoreCase(RaveLog.LogLevel.DEBUG.toString())) {
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
            Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
        }
       
        Session session = Session.getActiveSession();
       
        // restore pendingPublishReauthorization from bundle
        if(savedInstanceState != null) {
            // Restored before any session lookup, so a publish request that was pending when the
            // activity was destroyed still fires its grant when the new token arrives.
            pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
       
        if(session == null) {
            // try to restore from cache
            session = Session.openActiveSessionFromCache(this.context);
           
            if(session == null) {
                if(savedInstanceState != null) {
                    // Passes this provider as the status callback, so state changes of the
                    // restored session reach call.
                    session = Session.restoreSession(MidaLor.getManager().getCurrentActivity(), null, this, savedInstanceState);
                }
                if(session == null) {
                    String applicationId = RaveSettings.get("RaveFBApplicationId");
                   
                    // The builder uses the current activity's application context, so initSession
                    // needs MidaLor's manager to have a current activity whenever it gets this
                    // far.
                    Session.Builder builder = new Session.Builder(MidaLor.getManager().getCurrentActivity().getApplicationContext());
                    builder.setApplicationId(applicationId);
                    session = builder.build();
                }
                Session.setActiveSession(session);
            }
        }
    }
   
    @Override
    public boolean hasUnregisteredKeyHashError() {
        return hasUnregisteredKeyHash;
    }
   
    /**
     * Handles every state change of the sessions this provider is registered on. With an
     * exception, the session is torn down as needed and a CANCELED or ERROR result fires; without
     * one, the state decides the next step.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if(exception != null) {
            RaveLog.e(TAG, "Facebook Exception " + exception.getMessage() + " state " + state);
           
            // User either hit deny button or an issue with keyhash on
            // developer.facebook.com
            if(exception instanceof FacebookOperationCanceledException && exception.getMessage() != null &&
                 exception.getMessage().contains("ApiException:Key")) {
                // The key-hash case is detected only by the text "ApiException:Key" inside a
                // cancel exception. It reports ERROR rather than CANCELED and drops the active
                // session without clearing the cached token.
                hasUnregisteredKeyHash = true;
                fireActionResultCallback(LoginResult.ERROR);
                try {
                    session.close();
                } catch(Throwable t) {
                    RaveLog.w(TAG, t.getMessage(), t);
                }
                Session.setActiveSession(null);
                return;
            }
           
            // A session that is still OPENING when the error arrives is closed and dropped, so the
            // next doLogin starts from a fresh session through initSession.
            if(session.getState() == SessionState.OPENING) {
                try {
                    session.close();
                } catch(Throwable t) {
                    RaveLog.w(TAG, t.getMessage(), t);
                }
                Session.setActiveSession(null);
            }
           
            // Only a closed session loses the cached token; other failing states keep it, so
            // isLoggedIn may still return true afterwards.
            if(session.getState() == SessionState.CLOSED || session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
                cacheToken(null);
                Session.setActiveSession(null);
            }
           
            if(exception instanceof FacebookOperationCanceledException) {
                fireActionResultCallback(LoginResult.CANCELED);
            } else {
                fireActionResultCallback(LoginResult.ERROR);
            }
           
            return;
        }
       
        switch(state) {
            // A fresh open caches the token, then fetches and stores the Facebook user id. The
            // post-login action follows that fetch unless doLogin already started it for a session
            // that was open before the call.
            case OPENED:
                // Handle a successful login
                cacheToken(session.getAccessToken());
                // Need to get facebook user's facebook uid to validate rave
                // account connection
                requestFacebookUserId(!this.postLoginStarted);
                break;
            case OPENED_TOKEN_UPDATED:
                // Extend existing session
                cacheToken(session.getAccessToken());
               
                // A token update without a pending publish request, such as a refresh, only caches
                // the token again. The Runnable is cleared after it runs, so a later token update
                // cannot run it twice.
                if(pendingPublishReauthorization) {
                    pendingPublishReauthorization = false;
                    fireActionResultCallback(LoginResult.PUBLISH_PERMISSION_GRANTED);
                    if(runPendingPublishPermission != null) {
                        runPendingPublishPermission.run();
                        runPendingPublishPermission = null;
                    }
                }
                break;
            // CLOSED and CLOSED_LOGIN_FAILED both drop the active session and the token and differ
            // only in the result they report; all other states, such as OPENING, are ignored.
            case CLOSED:
                // Handle log out
                Session.setActiveSession(null);
                cacheToken(null);
                fireActionResultCallback(LoginResult.LOGGED_OUT);
                break;
            case CLOSED_LOGIN_FAILED:
                // User likely hit the cancel button on Facebook login dialog
                // screen
                Session.setActiveSession(null);
                cacheToken(null);
                fireActionResultCallback(LoginResult.CANCELED);
                break;
            default:
            break;
           
        }
    }
   
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }
   
    /**
     * Only the listed fields are requested. Email is read from the raw property map. cachedProfile
     * is replaced only while isProfileRetrieved is false. A failed request reports a null profile.
     */
    @Override
    public void requestProfile() {
        // Request the profile object properties
        Bundle params = new Bundle();
        params.putString("fields", "email,gender,first_name,last_name,birthday");
        Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
           
            @Override
            public void onCompleted(GraphUser user, Response response) {
                RaveLog.d(TAG, "fb profile:" + response);
                if(user == null) {
                    FacebookLoginProvider.this.fireProfileCallback(null);
                    return;
                }
                LoginProviderProfile profile = new LoginProviderProfile();
                profile.setId(user.getId());
                profile.setName(user.getName());
                profile.setFirstName(user.getFirstName());
                profile.setMiddleName(user.getMiddleName());
                profile.setLastName(user.getLastName());
                profile.setBirthday(user.getBirthday());
                profile.setRawProviderProfileObject(user);
                // The cast expects the email property, when present, to be a String; a user map
                // without an email entry gives a null email.
                Map<String, Object> props = user.asMap();
                profile.setEmail((String)props.get("email"));
               
                if(FacebookLoginProvider.this.isProfileRetrieved == false) {
                    FacebookLoginProvider.this.cachedProfile = profile;
                }
               
                FacebookLoginProvider.this.fireProfileCallback(profile);
            }
        });
        request.setParameters(params);
        request.executeAsync();
    }
   
    /**
     * Resets postLoginStarted and records the post-login action. It then either runs that action
     * at once on an already open session, or opens the session for read and leaves the rest to
     * call.
     */
    @Override
    protected void doLogin(PostLoginAction postLoginAction) {
        this.postLoginStarted = false;
       
        setPostLoginAction(postLoginAction);
        Session session = Session.getActiveSession();
           
        // Read permissions come from RaveSettings.Facebook.ReadPermissions, split on commas and
        // trimmed, so "email, user_friends" becomes [email, user_friends].
        List<String> permissions = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(RaveSettings.get(RaveSettings.Facebook.ReadPermissions), ",");
        while(st.hasMoreTokens()) {
            permissions.add(st.nextToken().trim());
        }
       
        // With no active session, initSession(null) supplies one before the open check below.
        if(session == null) {
            this.initSession(null);
            session = Session.getActiveSession();
        }
       
        if(session.isOpened()) {
            String token = session.getAccessToken();
            // An open session without a token is closed and reported as ERROR instead of starting
            // the post-login action.
            if(token == null) {
                session.close();
                fireActionResultCallback(LoginResult.ERROR);
                RaveLog.e(TAG, "Session is open but no access token is available");
            } else {
                cacheToken(token);
                // The flag is set before doPostLoginAction, so the OPENED handler in call skips a
                // second post-login action.
                this.postLoginStarted = true;
                doPostLoginAction();
            }
        } else{
            try {
                session.addCallback(FacebookLoginProvider.this);
                // The SDK login is started through a LoginProviderProxyActivity built on the
                // current activity. This provider is both added as a session callback and set on
                // the request, and the outcome is handled in call.
                session.openForRead(new Session.OpenRequest(new LoginProviderProxyActivity(FacebookLoginProvider.this,
                            MidaLor.getManager().getCurrentActivity())).setPermissions(permissions).setCallback(FacebookLoginProvider.this));
            } catch(UnsupportedOperationException e) {
                // An UnsupportedOperationException is handled by closing and dropping the session,
                // so the next attempt builds a fresh one; ERROR fires through finally even when
                // closing throws.
                RaveLog.w(TAG, e.getMessage(), e);
                try {
                    session.close();
                    Session.setActiveSession(null);
                } catch(Throwable t) {
                    RaveLog.e(TAG, t.getMessage(), t);
                } finally {
                    fireActionResultCallback(LoginResult.ERROR);
                }
            } catch(Throwable t) {
                RaveLog.e(TAG, t.getMessage(), t);
                fireActionResultCallback(LoginResult.ERROR);
            }
        }
    }
   
    @Override
    public void logOut() {
        // The cached token is cleared first, so isLoggedIn is already false while the session
        // closes. The scheduled action is removed as in removeScheduledTasks, and the SDK's stored
        // token information is cleared before the superclass logout runs.
        this.cacheToken(null);
        GGServiceManager.getInstance().removeScheduledAction(-100);
        setWasUidMismatchToastShown(false);
        Session session = Session.getActiveSession();
        if(session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        super.logOut();
    }
   
    @Override
    public void removeScheduledTasks() {
        GGServiceManager.getInstance().removeScheduledAction(-100);
    }
   
    /**
     * Returns false when there is no active session; otherwise it returns whatever the active
     * session's onActivityResult returns for the current activity.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Session.getActiveSession() == null) {
            return false;
        }
        return Session.getActiveSession().onActivityResult(MidaLor.getManager().getCurrentActivity(), requestCode, resultCode, data);
    }
   
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved without an active session, so pendingPublishReauthorization is then
        // lost on recreation and initSession reads false.
        if(Session.getActiveSession() == null) {
            return;
        }
       
        // save facebook session
        Session.saveSession(Session.getActiveSession(), outState);
       
        // save a boolean if writing publish permission has been fired
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }
   
    /**
     * The callback is installed before disconnectFacebook because the MeManager reports to the
     * callback set last.
     */
    @Override
    protected void doDisconnectFromExistingRaveAccount(RaveCompletionListener listener) {
        RaveMeManager mgr = MidaLor.getManager().getMeManager();
        mgr.setOperationCallback(createCompletionCallback(TAG, listener));
        mgr.disconnectFacebook();
    }
   
    /*
     * Use bundle with keys "message", "title", and
     * "data"(invitee select screen)
     */
    public void postInvite(Bundle bundle) {
        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(MidaLor.getManager().getCurrentActivity(), Session.getActiveSession(), bundle))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if(error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                // No toast. User canceled the dialog.
                            }
                        } else {
                            values.getString("request");
                        }
                    }
                }).build();
        requestsDialog.show();
    }
   
    /**
     * Needs an active session; every permission in PUBLISH_PERMISSIONS must be among the session's
     * granted permissions.
     */
    @Override
    public boolean hasPublishPermission() {
        return isSubsetOf(PUBLISH_PERMISSIONS, Session.getActiveSession().getPermissions());
    }
   
    /**
     * Returns true in both cases. If the permission is already held, the grant fires and the
     * Runnable runs at once. Otherwise the request is started and the grant is reported later from
     * the OPENED_TOKEN_UPDATED branch of call. A denied request reaches call as an exception or a
     * closed state, and that path does not run the stored Runnable.
     */
    @Override
    public boolean requestPublishPermission(Runnable runAfterPermissionGranted) {
        if(hasPublishPermission()) {
            // We already have the permission
            fireActionResultCallback(LoginResult.PUBLISH_PERMISSION_GRANTED);
            // If there is a Runnable, run it
            if(runAfterPermissionGranted != null) {
                runAfterPermissionGranted.run();
            }
            return true;
        }
       
        // Permission has been requested
        pendingPublishReauthorization = true;
        // Save the Runnable if there is one,
        // will be executed after permission has been granted
        if(runPendingPublishPermission != null) {
            RaveLog.w(TAG, "There is already a pending runnable for post-permissions!  Overwriting!");
        }
        runPendingPublishPermission = runAfterPermissionGranted;
       
        // Request for the permission
        Session session = Session.getActiveSession();
        final String PUBLISH_ACTIONS_STRING = "publish_actions";
        List<String> pubPermissions = new ArrayList<String>();
        pubPermissions.add(PUBLISH_ACTIONS_STRING);
        // The request goes through a proxy activity with this provider as its callback, so the new
        // token comes back through call.
        session.requestNewPublishPermissions(
                new Session.NewPermissionsRequest(new LoginProviderProxyActivity(this, MidaLor.getManager().getCurrentActivity()), pubPermissions)
                .setCallback(this));
       
        // Permission granted callback won't happen unless the user has granted
        // permission.
        return true;
    }
   
    /**
     * Returns true when every element of subset is in superset, and true for an empty subset. For
     * example, [publish_actions] checked against [email, publish_actions] gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for(String string : subset) {
            if(!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
   
    @Override
    public String getType() {
        return TYPE;
    }
   
    /**
     * Depends only on the cached token and not on the session's state, so a cached token counts
     * until cacheToken(null) runs.
     */
    @Override
    public boolean isLoggedIn() {
        return this.getToken() != null;
    }
    
    /**
     * Runs after the backend session is created and the account is updated, and posts the Facebook
     * friend list.
     */
    protected void onPostRaveSessionCreated() {
        addFriends();
    }
    
    /**
     * Flow: createSession. If CREATE_SESSION fails and no sign-up was tried in this flow, signUp
     * runs; a successful SIGN_UP calls signIn, which creates the session again. isRegistering,
     * cleared when the flow starts, stops a second CREATE_SESSION failure from signing up again,
     * and the fallback or UNABLE result is used instead.
     */
    @Override
    protected void createNewRaveSession() {
        // Resetting here lets each new flow try sign-up once.
        isRegistering = false;
        MidaLor.getManager().getAuthManager().setSessionCallbackListener(new RaveSessionManager.SessionsOperationCallback() {
            @Override
            public boolean actionSuccess(RaveSessionManager.SessionState state, Object result) {
                // After a successful sign-up, signIn requests CREATE_SESSION again, and its
                // success or failure comes back to this same listener.
                if(state == RaveSessionManager.SessionState.SIGN_UP) {
                    FacebookLoginProvider.this.signIn();
                }
                if(state == RaveSessionManager.SessionState.CREATE_SESSION) {
                    RaveLog.i(TAG, "Create Session Success");
                   
                    // Keeps the Facebook token when the new backend session is set up, then
                    // refreshes the account. Only after that update succeeds is the provider
                    // marked ready and LOGGED_IN with CREATED_NEW_RAVE_SESSION reported.
                    MidaLor.getManager().getLoginManager().setPreserveTokensOnNewSession(TOKEN_KEY);
                    MidaLor.getManager().getLoginManager().updateAccount(true, false, new IOperationManager.IOperationCallback() {
                       
                        @Override
                        public void error(int errorCode, String message) {
                            FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                        }
                       
                        @Override
                        public void publishResult(int operationCode, Object resultObj) {
                            FacebookLoginProvider.this.isReady = true;
                            FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CREATED_NEW_RAVE_SESSION);
                            FacebookLoginProvider.this.onPostRaveSessionCreated();
                        }
                    });
                }
                return false;
            }
           
            @Override
            public boolean actionFailed(RaveSessionManager.SessionState state, String message, int code) {
                if(state == RaveSessionManager.SessionState.SIGN_UP) {
                    RaveLog.i(TAG, "Sign Up Failed!");
                    // A failed sign-up ends this attempt: the fallback provider takes over if
                    // there is one, otherwise UNABLE_TO_CREATE_NEW_RAVE_SESSION is reported.
                    if(FacebookLoginProvider.this.hasFallback()) {
                        FacebookLoginProvider.this.attemptFallback();
                    } else {
                        FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                    }
                }
                if(state == RaveSessionManager.SessionState.CREATE_SESSION) {
                    RaveLog.i(TAG, "Create Session Failed");
                   
                    // The first failure tries to register. After signUp has set isRegistering, a
                    // further failure uses the fallback if one exists, otherwise it reports
                    // UNABLE_TO_CREATE_NEW_RAVE_SESSION. The login result stays LOGGED_IN and only
                    // the post-login result carries the failure.
                    if(!FacebookLoginProvider.this.isRegistering) {
                        FacebookLoginProvider.this.signUp();
                    } else {
                        RaveLog.i(TAG, "Can't register.");
                        if(FacebookLoginProvider.this.hasFallback()) {
                            FacebookLoginProvider.this.attemptFallback();
                        } else {
                            FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                        }
                    }
                }
                return false;
            }
        });
       
        MidaLor.getManager().getAuthManager().createSession(EnterType.FACEBOOK);
    }
   
    @Override
    public void connectToExistingRaveAccount(boolean force) {
        this.postLoginStarted = false;
        doConnect(force);
    }
   
    /**
     * Shows a cancellable progress dialog. With a cached token it connects the Facebook identity
     * to the current account. Without one, it logs in first with CONNECT_TO_EXISTING_RAVE_ACCOUNT,
     * so the connect runs as the post-login action.
     */
    @Override
    public void doConnect(final boolean force) {
        // Part of Connect with <service>
        isCanceled = false;
        MidaLor.getProgress().show(RaveAssetsContext.getInstance().getString(MidaLor.getManager().getMediator().getContext(), "Connecting with ") + getType(),
                getCancelHandler());
       
        if(this.isLoggedIn()) {
            isRegistering = false;
           
            boolean isLoggingIn = false;
            // fIsLoggingIn is true only for an anonymous account and is passed as the first
            // argument to updateAccount after a successful connect.
            if(MidaLor.getManager().getLoginManager().isAnonymous()) {
                isLoggingIn = true;
            }
            final boolean fIsLoggingIn = isLoggingIn;
            RaveMeManager mgr = MidaLor.getManager().getMeManager();
            IOperationManager.IOperationCallback callback = new IOperationManager.IOperationCallback() {
               
                @Override
                public void publishResult(int operationCode, Object resultObj) {
                    // Once connected to the facebook account, update facebook
                    // credentials
                    if(resultObj instanceof ContainerForPostFacebookResponseEntity) {
                       
                        RaveLog.i(TAG, "Successfuly connected rave account to facebook");
                       
                        // Only a ContainerForPostFacebookResponseEntity counts as a connect
                        // result. The account is refreshed before success is reported, and friends
                        // are posted only when RaveFBAutoUpdateContactsOnConnect is true.
                        MidaLor.getManager().getLoginManager().updateAccount(fIsLoggingIn, false, new IOperationManager.IOperationCallback() {
                           
                            @Override
                            public void error(int errorCode, String message) {
                                FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT);
                                MidaLor.getProgress().dismiss();
                            }
                           
                            @Override
                            public void publishResult(int operationCode, Object resultObj) {
                                FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT);
                                if(RaveSettings.getAsBoolean("RaveFBAutoUpdateContactsOnConnect")) {
                                    FacebookLoginProvider.this.addFriends();
                                }
                                MidaLor.getProgress().dismiss();
                            }
                        });
                    }
                }
               
                @Override
                public void error(int errorCode, String message) {
                    if(FacebookLoginProvider.this.hasFallback()) {
                        RaveLog.d(TAG, "Falling back from error " + message);
                        FacebookLoginProvider.this.attemptFallback();
                    } else {
                        RaveLog.e(TAG, "Error " + message);
                        LoginResult result = null;
                        PostLoginResult postLoginResult = null;
                        // Without a fallback, 442 and 445 map to the two already-associated
                        // results with LoginResult.ERROR. Any other code reports LOGGED_IN with
                        // UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT; for example, 500 gives that
                        // generic pair.
                        if(errorCode == 442) {
                            postLoginResult = PostLoginResult.UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED;
                        } else if(errorCode == 445) {
                            postLoginResult = PostLoginResult.UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED;
                        }
                       
                        if(postLoginResult == null) {
                            postLoginResult = PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT;
                            result = LoginResult.LOGGED_IN;
                        } else {
                            result = LoginResult.ERROR;
                        }
                        FacebookLoginProvider.this.fireActionResultCallback(result, postLoginResult);
                        MidaLor.getProgress().dismiss();
                    }
                }
            };
           
            // The callback goes in first because connectFacebook's reply is delivered to the
            // MeManager's current callback.
            mgr.setOperationCallback(callback);
            mgr.connectFacebook(force);
        } else {
            //Do login
            RaveLog.i(TAG, "Connect requested when not logged in");
            // Saved so the connect that runs after login keeps the caller's force choice.
            this.forceConnectPostLogin = force;
            doLogin(PostLoginAction.CONNECT_TO_EXISTING_RAVE_ACCOUNT);
        }
    }
   
    /**
     * Reuses the listener installed by createNewRaveSession, so its CREATE_SESSION handling
     * applies to this call too.
     */
    protected void signIn() {
        MidaLor.getManager().getAuthManager().createSession(EnterType.FACEBOOK);
    }
    
    /**
     * isRegistering is set before the Graph request, so a CREATE_SESSION failure after sign-up
     * goes to fallback. If no user comes back, no registration is sent and the sign-up counts as
     * failed.
     */
    protected void signUp() {
        isRegistering = true;
        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    // The Facebook display name is sent as the new user's name, and the SIGN_UP
                    // result arrives in createNewRaveSession's listener.
                    MidaLor.getManager().getAuthManager().registerNewUser(EnterType.FACEBOOK, user.getName());
                } else if(FacebookLoginProvider.this.hasFallback()) {
                    FacebookLoginProvider.this.attemptFallback();
                } else {
                    FacebookLoginProvider.this.fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                }
            }
        }).executeAsync();
    }
    
    @Override
    public void addFriends() {
        // The first post reports through this callback; on success the same source is posted again
        // on a schedule.
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int operationCode, Object resultObj) {
                RaveLog.i(TAG, "Added FB Friends");
                // No schedule once Facebook was logged out meanwhile: its posts would go out without a session.
                if (!isLoggedIn()) return;
                // The repeated posts report to no one, not to whichever request set the callback last.
                MidaLor.getManager().getMeManager().setOperationCallback(null);
                // The interval setting is multiplied by 1000L, so the product is a long; 3600
                // becomes 3600000 with no int overflow for large settings.
                MidaLor.getManager().getMeManager().postContactsOnSchedule(ContactsSource.FACEBOOK, null, null,
                        RaveSettings.getAsInteger("RaveFBContactsUpdateInterval") * 1000L);
            }
         
            @Override
            public void error(int errorCode, String message) {
                RaveLog.e(TAG, "Error adding FB Friends");
            }
        });
        MidaLor.getManager().getMeManager().postContacts(ContactsSource.FACEBOOK, null, null);
    }
   
    /**
     * Decides readiness in steps, and each failing step reports its own status: configuration, the
     * cached token, the cached Facebook user id, then the server's view in continueReadinessCheck.
     * A null RaveFBApplicationId gives NOT_READY_UNKNOWN.
     */
    @Override
    protected void startReadinessCheck(final RaveReadinessListener listener) {
        if(RaveSettings.get("RaveFBApplicationId") == null) {
            RaveLog.e(TAG, "Facebook is not configured properly. Missing Rave setting."
                    + " Please review Rave Social developer documentation for configuration instructions.");
            safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UNKNOWN);
            return;
        }
       
        // The cache attempt only supplies the session for the user-id fetch below; a token missing
        // from this provider's own cache still ends the check.
        Session session = Session.getActiveSession();
        if(session == null) {
            // try to restore from cache
            session = Session.openActiveSessionFromCache(this.context);
        }
       
        if(this.getToken() == null) {
            safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_MISSING_TOKEN);
            return;
        }
       
        // Builds and opens a session from the SDK's token cache when none is active yet.
        this.restoreSessionFromCache();
       
        String fbuid = this.getCachedFacebookUserId();
       
        if(fbuid == null) {
            if(session != null && session.isOpened()) {
                final Session fSession = session;
                final Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // Comparing against the active session drops a reply for a session that
                        // was replaced while the request ran. The fetched id is stored before the
                        // server check reads it.
                        if(fSession == Session.getActiveSession() && user != null) {
                            FacebookLoginProvider.this.onFacebookUserIdRetrieved(user.getId());
                            FacebookLoginProvider.this.continueReadinessCheck(listener);
                        } else {
                            FacebookLoginProvider.this.safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_INVALID_TOKEN);
                        }
                    }
                });
                Request.executeBatchAsync(meRequest);
            } else {
                // With no cached user id and no open session, the id can't be fetched, so the
                // token counts as invalid.
                safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_INVALID_TOKEN);
            }
            return;
        } else {
            // We already have the Facebook user ID cached
            continueReadinessCheck(listener);
        }
    }
   
    /**
     * Asks the server for the account's Facebook state using the cached user id and maps the reply
     * to a readiness status. A connected account whose stored id equals the cached one is READY, a
     * different id gives NOT_READY_UID_MISMATCH, an account that isn't connected gives
     * NOT_READY_NOT_RAVE_CONNECTED, and a server error gives NOT_READY_INVALID_TOKEN.
     */
    private void continueReadinessCheck(final RaveReadinessListener listener) {
        IOperationManager.IOperationCallback callback = new IOperationManager.IOperationCallback() {
         
            @Override
            public void publishResult(int operationCode, Object resultObj) {
                if(resultObj instanceof ContainerForMeFacebookEntity) {
                    FacebookEntity fbEntity = ((ContainerForMeFacebookEntity)resultObj).getFacebook();
                    User user = ((ContainerForMeFacebookEntity)resultObj).getUser();
                    if(fbEntity.isConnected() && user.getFbUid() == null) {
                        // When the server reports a connection but has no Facebook id for the
                        // user, it connects without force and sends no status yet. The callback
                        // set below stays installed for connectFacebook's reply, which doConnect
                        // expects as a ContainerForPostFacebookResponseEntity, the type the next
                        // branch handles.
                        MidaLor.getManager().getMeManager().connectFacebook(false);
                    } else if(fbEntity.isConnected() && user.getFbUid() != null){
                        String cachedFacebookUserId = FacebookLoginProvider.this.getCachedFacebookUserId();
                        if(cachedFacebookUserId == null) {
                            FacebookLoginProvider.this.onFacebookUserIdRetrieved(user.getFbUid());
                        }
                        // For example, cached id 100 and server id 100 give READY, while server id
                        // 200 gives NOT_READY_UID_MISMATCH.
                        if(user.getFbUid().equals(cachedFacebookUserId)) {
                            safelyCallReadinessListener(listener, RaveReadyStatus.READY);
                        } else {
                            safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UID_MISMATCH);
                        }
                    } else {
                        safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED);
                    }
                } else if(resultObj instanceof ContainerForPostFacebookResponseEntity) {
                    FacebookEntity fbEntity = ((ContainerForPostFacebookResponseEntity)resultObj).getFacebook();
                    User user = ((ContainerForPostFacebookResponseEntity)resultObj).getUser();
                    if(fbEntity.isConnected() && user.getFbUid() != null) {
                        String cachedFacebookUserId = FacebookLoginProvider.this.getCachedFacebookUserId();
                        if(cachedFacebookUserId == null) {
                            FacebookLoginProvider.this.onFacebookUserIdRetrieved(user.getFbUid());
                        }
                        if(user.getFbUid().equals(cachedFacebookUserId)) {
                            safelyCallReadinessListener(listener, RaveReadyStatus.READY);
                        } else {
                            safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UID_MISMATCH);
                        }
                    } else {
                        safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED);
                    }
                } else {
                    // Any other result type gives NOT_READY_UNKNOWN.
                    safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UNKNOWN);
                }
            }
         
            @Override
            public void error(int errorCode, String message) {
                FacebookLoginProvider.this.safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_INVALID_TOKEN);
            }
        };
     
        // The callback is installed before getMeFacebook and also receives the reply to
        // connectFacebook from the first branch.
        MidaLor.getManager().getMeManager().setOperationCallback(callback);
        MidaLor.getManager().getMeManager().getMeFacebook(this.getCachedFacebookUserId());
    }
   
    /**
     * Only a session built from a stored SDK token, in state CREATED_TOKEN_LOADED, becomes active
     * and is opened, with no open request. Without a stored token the built session is discarded.
     */
    private void restoreSessionFromCache() {
        Session session = Session.getActiveSession();
        if(null == session) {
            String applicationId = RaveSettings.get("RaveFBApplicationId");
            session = new Session.Builder(this.context).setApplicationId(applicationId).build();
            if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
                Session.setActiveSession(session);
                session.openForRead(null);
            }
        }
    }
   
    /**
     * Does anything only for an open active session; otherwise neither the id fetch nor the
     * post-login action happens. When requested, the post-login action runs even if no user came
     * back.
     */
    private void requestFacebookUserId(final boolean doPostLoginAction) {
        final Session session = Session.getActiveSession();
        if(session != null && session.isOpened()) {
            Request r = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // The id is stored only if this session is still the active one, so a reply
                    // for a replaced session cannot overwrite the cached id.
                    if(session == Session.getActiveSession() && user != null) {
                        FacebookLoginProvider.this.onFacebookUserIdRetrieved(user.getId());
                    }
                    if(doPostLoginAction) {
                        FacebookLoginProvider.this.doPostLoginAction();
                    }
                }
            });
            Request.executeBatchAsync(r);
        }
    }
   
    private void onFacebookUserIdRetrieved(String fbuid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the id can be read at once by the readiness check.
        prefs.edit().putString(SHARED_PREF_KEY_FBUID, fbuid).commit();
    }
   
    private String getCachedFacebookUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(SHARED_PREF_KEY_FBUID, null);
    }
   
    /**
     * Contacts without a Facebook id under TYPE are skipped, and a null contact list passes null
     * ids to the dialog. The listener gets null on success or a RaveException wrapping the dialog
     * error.
     */
    @Override
    public void inviteContactsToApp(List<RaveContact> contacts, String invitationMessage, RaveCompletionListener listener) {
        final RaveCompletionListener cb = listener;

        List<String> fbUids = null;
        if(contacts != null) {
            fbUids = new ArrayList<String>();
           
            for(RaveContact contact : contacts) {
                String fbuid = contact.getExternalIds().get(TYPE);
                if(fbuid != null) {
                    fbUids.add(fbuid);
                }
            }
        }
        WebDialog.OnCompleteListener fbCompleteListener = new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // The try keeps an exception thrown by the listener from propagating into the
                // dialog's completion call; it is logged instead.
                try {
                    if (error != null) {
                        cb.onComplete(new RaveException(error));
                    } else {
                        cb.onComplete(null);
                    }
                } catch(Throwable t) {
                    RaveLog.e(TAG, "An error occured in completion callback for " + cb.getClass().getName() + "", t);
                }
            }
        };
        FacebookRequestHelper.showFriendRequestDialog(MidaLor.getManager().getCurrentActivity(), fbUids, invitationMessage, fbCompleteListener);

    }
   
    @Override
    public void fetchContacts(final RaveContactsManager.RaveContactsListener listener) {
        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                // A Graph error goes to the listener as a RaveException with the error message and
                // no contacts. Otherwise a null user list yields an empty contact list.
                if(response.getError() != null) {
                    FacebookLoginProvider.this.callSafely(TAG, listener, null, new RaveException(response.getError().getErrorMessage()));
                } else {
                    List<RaveContact> contacts = new ArrayList<RaveContact>();
                    if(users != null) {
                        for(GraphUser user : users) {
                            // TODO Selection picture size maybe? height=50&width=50
                            String profilePicURL = "http://graph.facebook.com/" + user.getId() + "/picture";
                            // Each contact is keyed by getType and the Facebook id, with a picture
                            // URL built from that id.
                            contacts.add(new RaveContact(getType(), user.getId(), user.getName(), profilePicURL));
                        }
                    }
                   
                    FacebookLoginProvider.this.callSafely(TAG, listener, contacts, null);
                }
            }
        }).executeAsync();
    }
   
    /**
     * Reports the sent request id and the recipient ids, read from the dialog's result bundle. A
     * failed or cancelled dialog reports only the error, and a null bundle reports two empty
     * lists.
     */
    @Override
    public void shareWithContacts(List<String> contactIds, String subject, String message, final RaveProviderShareRequestsListener listener) {
        WebDialog.OnCompleteListener fbCompleteListener = new WebDialog.OnCompleteListener() {
           
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                if(error != null) {
                    listener.onComplete(null, null, new RaveException(error));
                } else {
                    if(values != null) {
                        String requestId = values.getString("request");
                       
                        List<String> sentTo = new ArrayList<String>();
                        int count = 0;
                        // Recipients are read as to[0], to[1] and so on, up to the first missing
                        // index. With to[0]=a and to[1]=b the list is [a, b], and the loop stops
                        // at to[2].
                        while(true) {
                            String sentToId = values.getString("to[" + count + "]");
                            if(sentToId == null) break;
                            sentTo.add(sentToId);
                            count++;
                        }
                       
                        try {
                            List<String> requestIds = new ArrayList<String>();
                            // The single request id is wrapped in a list, which holds null when
                            // the bundle has no request entry.
                            requestIds.add(requestId);
                            listener.onComplete(requestIds, sentTo, null);
                        } catch(Throwable t) {
                            RaveLog.e(TAG, "An error occured in completion callback for " + listener.getClass().getName() + "", t);
                        }
                    } else {
                        listener.onComplete(new ArrayList<String>(), new ArrayList<String>(), null);
                    }
                }
            }
        };
        FacebookRequestHelper.showFriendRequestDialog(MidaLor.getManager().getCurrentActivity(), contactIds, message, fbCompleteListener);
    }
   
    @Override
    public boolean supportsContactsQuery() {
        return true;
    }
   
    @Override
    public boolean supportsSharing() {
        return true;
    }
   
    /**
     * Fetches the Graph object for a request id and passes the callback either the JSON parsed
     * from its data property or an exception explaining why not.
     */
    public void getRequestData(Activity activity, final String inRequestId, final JSONObjectCallback callback) {
       
        Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject graphObject = response.getGraphObject();
                FacebookRequestError error = response.getError();
                // A data property that isn't valid JSON gives "Error getting request info", and so
                // does missing data with a Graph error. Missing data without an error gives
                // "Incoming request", and a missing Graph object gives "No graph object".
                String message = "Incoming request";
                if (error != null) {
                    message = error.getErrorMessage();
                }
               
                if (graphObject != null) {
                   if (graphObject.getProperty("data") != null) {
                        try {
                           JSONObject dataObject = new JSONObject((String)graphObject.getProperty("data"));
                           callback.callback(dataObject, null);
                        } catch (JSONException e) {
                           callback.callback(null, new Exception("Error getting request info"));
                        }
                    } else if (error != null) {
                       callback.callback(null, new Exception("Error getting request info"));
                    } else {
                       callback.callback(null, new Exception(message));
                    }
                } else {
                   callback.callback(null, new Exception("No graph object"));
                }
            }
        });
       
        Request.executeBatchAsync(request);
    }

    /**
     * Receives either a parsed JSONObject or an exception, with the other argument null.
     */
    public interface JSONObjectCallback {
        public void callback(JSONObject jsonObject, Exception exception);
    }
    
    /**
     * Failures are only logged; the caller is not told whether the delete succeeded.
     */
    public void deleteRequest(Context context, String inRequestId) {
        Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.DELETE, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response.getError() != null) {
                    RaveLog.w(TAG, "Facebook error deleting request - " + response.getError().getErrorMessage());
                }
            }
        });
       
        Request.executeBatchAsync(request);
    }
    
    @Override
    public String getExternalIdForShareInstall() {
        // Returns the request id saved from a launch intent, or null if there is none.
        return getFBRequestId(MidaLor.getManager().getApplicationContext());
    }
    
    @Override
    public void clearExternalIdForShareInstall() {
        Context context = MidaLor.getManager().getApplicationContext();
        String externalId = getFBRequestId(context);
       
        // The local copy is cleared before the Graph delete is sent, so the id is no longer
        // reported even if the delete fails.
        if(externalId != null) {
            saveFBRequestId(context, null);
            deleteRequest(context, externalId);
        }
    }
    
    /**
     * Saves the last id in request_ids, so "11,22,33" stores "33". An intent without data or
     * without that parameter leaves any previously saved id in place.
     */
    private void checkForRequestId(Activity activity) {
        RaveLog.d(TAG, "Checking for request ID");
        Intent intent = activity.getIntent();
        Uri intentUri = intent.getData();
        String requestId = null;
       
        if (intentUri != null) {
            String requestIdParam = intentUri.getQueryParameter("request_ids");
            if (requestIdParam != null) {
                String requestIds[] = requestIdParam.split(",");
                requestId = requestIds[requestIds.length-1]; //take the last one
                Log.i(TAG, "Request id: "+requestId);
               
                saveFBRequestId(activity, requestId);
            }
        }
    }
    
    private void saveFBRequestId(Context context, String requestId) {
        // Passing null to putString removes the key, so getFBRequestId then returns null.
        context.getSharedPreferences(SHARED_PREF_REQUEST, Context.MODE_PRIVATE)
            .edit()
            .putString(SHARED_PREF_REQUEST_KEY, requestId)
            .commit();
    }
    
    private String getFBRequestId(Context context) {
        return context.getSharedPreferences(SHARED_PREF_REQUEST, Context.MODE_PRIVATE)
            .getString(SHARED_PREF_REQUEST_KEY, null);
    }
   
    /**
     * Every token write and clear in this class goes through here under TOKEN_KEY; logout and
     * closed sessions pass null.
     */
    public void cacheToken(String token) {
        cacheToken(TOKEN_KEY, token);
    }
   
    /**
     * The same Facebook token is returned whatever TokenType is asked for.
     */
    @Override
    public String getToken(TokenType type) {
        return this.getCachedToken(TOKEN_KEY);
    }
   
    /**
     * The token is kept only when the Facebook app package is installed. Otherwise the call has no
     * effect, and auto-login keeps using the SDK cache.
     */
    public void useTokenForRaveUpgrade(String token) {
        if(isFBAppInstalled()) {
            this.upgradeToken = token;
        }
    }
   
    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which is turned into
     * false.
     */
    private boolean isFBAppInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }
    
    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, String> authDict = new HashMap<String, String>();
        authDict.put("ga_version", "2.0");
        // The map holds a fixed ga_version entry and the current token, which is null when no
        // token is cached.
        authDict.put("token", this.getToken());
        return authDict;
    }
    
    @Override
    public String getRaveAuthKey() {
        return "facebook";
    }
    
}
