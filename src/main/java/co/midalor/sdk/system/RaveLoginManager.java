/*
 * Manages who the SDK's current user is. It keeps the session ID, username, RaveID, display name,
 * anonymous flag and logged-out flag in one SharedPreferences file, and authentication tokens in a
 * second one. onRaveInit drives start-up: it waits until every login provider has finished its
 * auto-login attempt, then initLogin chooses between cross-app login data, an offline user, guest
 * registration, session creation or an account refresh. Server results come back through the
 * callback installed by setupSessionCallback. That callback chains sign-up into createSession, and
 * createSession into updateAccount, which fetches the user, rewrites the cache and reports
 * LOGGED_IN. Each call site installs that callback before issuing the auth request it should
 * observe. The flags isInitializing, isInitialized and isOfflinePending are shared by all these
 * callbacks.
 */
package co.midalor.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveCoreManager;
import co.midalor.sdk.core.RaveLeaderboards;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.sdk.system.IOperationManager.IOperationCallback;
import co.midalor.sdk.system.RaveSessionManager.SessionState;
import co.midalor.sdk.system.RaveSessionManager.SessionsOperationCallback;
import co.midalor.sdk.system.dao.Leaderboard;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.GGServiceManager;
import co.midalor.sdk.system.net.action.v2.auth.AuthApiController;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostRegisterResponseEntity;
import co.midalor.sdk.system.net.action.v2.enums.UserKind;
import co.midalor.sdk.system.net.action.v2.users.pojo.ContainerForUserEntity;
import co.midalor.sdk.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class RaveLoginManager {

    private static final String TAG = "RaveLoginManager";

    /**
     * The user fields and the tokens live in separate preference files. This lets clearSharedPrefs
     * wipe the user fields while optionally keeping the tokens.
     */
    private static final String SHARED_PREFERENCES_NAME = TAG;
    private static final String SHARED_PREFERENCES_TOKENS = TAG + ".Tokens";

    private static final String SHARED_PREF_KEY_DISPLAYNAME = "co.midalor.sdk.displayname";
    private static final String SHARED_PREF_KEY_USERNAME = "co.midalor.sdk.username";
    private static final String SHARED_PREF_KEY_SID = "co.midalor.sdk.sid";
    private static final String SHARED_PREF_KEY_RAVEID = "co.midalor.sdk.raveid";
    private static final String SHARED_PREF_KEY_IS_ANON = "co.midalor.sdk.isanon";
    /**
     * Under this exact key the token file stores the comma-joined list of token ids. Each token
     * itself is stored under this key plus "." plus its id.
     */
    private static final String SHARED_PREF_KEY_TOKEN_CACHE = "co.midalor.sdk.tokencache";
    private static final String SHARED_PREF_KEY_IS_LOGGED_OUT = "co.midalor.sdk.isloggedout";

    private Context context;
    /**
     * In-memory mirror of the token file. It is filled by loadCachedTokens on the first onRaveInit
     * and by cacheToken, and getCachedToken reads only this map.
     */
    private Map<String, String> tokens;
    /**
     * Ids of tokens that resetForNewUser carries over a user switch. It is emptied again each time
     * a session is created.
     */
    private String[] preserveTokenKeys;
    private boolean isInitialized;
    private boolean isInitializing;
    private boolean didRaveAttemptInitialization;
    /**
     * True while a user exists only locally, or is waiting for registration or a session. While it
     * is set, isSessionActive reports true even without a SID.
     */
    private boolean isOfflinePending;
    private RaveCrossAppLoginManager calManager;
    RaveLoginStatusListener loginStatusListener;
    private boolean wasWelcomeBackToastShown;
    /**
     * The last status passed to the listener, which safeLoginStatusChanged uses to drop repeated
     * reports.
     */
    private RaveLoginStatusListener.RaveLoginStatus currentLoginState;
    /**
     * Usernames the server rejected with 401. They are kept in memory only, so cross-app login
     * skips them for the lifetime of this object.
     */
    private HashSet<String> badUsernames;
    /**
     * A completion listener parked while offline. onNetworkAvailable or onInvalidSIDError hands it
     * on and clears the field, so it is delivered at most once through that path.
     */
    private RaveCompletionListener pendingCompletionListener;
    /**
     * Set once the login providers have run their onRaveInit. If the first init ran offline, the
     * already-initialized branch of onRaveInit runs them later.
     */
    private boolean loginProvidersInitialized;

    public void setLoginStatusListener(RaveLoginStatusListener loginListener) {
        this.loginStatusListener = loginListener;
    }

    /**
     * Restores a cached SID into the auth controller at construction. Requests sent before
     * onRaveInit therefore already carry the previous session.
     */
    public RaveLoginManager(Context context) {
        this.context = context;

        this.tokens = new HashMap<String, String>();
        this.preserveTokenKeys = new String[0];

        this.isInitialized = false;
        this.isInitializing = false;
        this.isOfflinePending = false;

        this.calManager = new RaveCrossAppLoginManager(context);
        this.badUsernames = new HashSet<String>();
        this.currentLoginState = RaveLoginStatus.NONE;

        String sid = getCachedSID();
        if (sid != null) {
            RaveLog.d(TAG, "SID is cached");
            MidaLor.getManager().getMediator().getApiController(AuthApiController.class).setSID(sid);
        }
    }

    /**
     * Replays init only after initLogin has run at least once, passing false so no welcome toast
     * is shown. The parked listener is detached before the call, so a second network event does
     * not deliver it again.
     */
    public void onNetworkAvailable() {
        if (didRaveAttemptInitialization) {
            RaveCompletionListener listener = pendingCompletionListener;
            pendingCompletionListener = null;
            onRaveInit(false, listener);
        } else {
            RaveLog.d(TAG, "Rave not yet initialized - ignoring");
        }
    }

    public void onRaveInit(RaveCompletionListener listener) {
        onRaveInit(true, listener);
    }

    /**
     * Synchronized so that concurrent callers see one consistent state of the flags. The method
     * has three cases. A call during a running init completes immediately with null and does not
     * wait. A call after init retries provider, cross-app or guest login. The first call loads
     * tokens and runs providers, then initLogin.
     */
    public synchronized void onRaveInit(boolean showWelcome, final RaveCompletionListener listener) {
        if (isInitializing) {
            RaveLog.d(TAG, "Already initializing.");
            safeListenerCallback(listener, null);
            return;
        } else if (isInitialized) {
            RaveLog.d(TAG, "Already initialized.");

            //will only allow login provider attempts if no sid cached, or if anonymous user is cached
            boolean shouldAttemptProviderAutoLogin = (getCachedSID() == null || (getCachedSID() != null && getCachedIsAnon())) && areLoginProviderAttemptsAvailable();
            // Nothing more happens when there is nothing to attempt and no offline user is
            // pending, or when the device is offline.
            if ((!shouldAttemptProviderAutoLogin && !isOfflinePending) || !MidaLor.isNetworkAvailable(context)) {
                // This case is reached when the first init ran offline, so the providers never had
                // their onRaveInit. They are run once now that the network is up.
                if (!loginProvidersInitialized && MidaLor.isNetworkAvailable(context)) {
                    attemptLoginProviderAutoLogin(new RaveCompletionListener() {

                        @Override
                        public void onComplete(RaveException exception) {
                            loginProvidersInitialized = true;
                            safeListenerCallback(listener, exception);
                        }
                    });
                } else {
                    safeListenerCallback(listener, null);
                }
                return;
            }

            attemptLoginProviderAutoLogin(new RaveCompletionListener() {

                @Override
                public void onComplete(RaveException exception) {
                    if (exception != null) {
                        safeListenerCallback(listener, exception);
                        return;
                    }

                    // Only when no provider produced a SID: a cross-app user gets a session unless
                    // the user logged out or the server rejected that username; otherwise a guest
                    // is registered. The username is cached so a 401 blocklists it.
                    if (getCachedSID() == null) {
                        RaveCrossAppLoginManager.CALResult calData = calManager.update(getCachedUserName(), getCachedRaveID(), getCachedIsAnon());
                        if (calData.username != null && !badUsernames.contains(calData.username) && !isLoggedOut()) {
                            cacheUserName(calData.username);
                            setupSessionCallback(listener);
                            MidaLor.getManager().getAuthManager().createSession(null, calData.username, calData.uuid, RaveSettings.get("RaveApplicationID"));
                        } else {
                            RaveLog.d(TAG, "Registering pending anonymous user");
                            registerPendingAnonUser(listener);
                        }
                    } else {
                        safeListenerCallback(listener, null);
                    }

                }
            });
            return;
        }

        RaveLog.d(TAG, "onRaveInit");
        // Tokens are loaded only on this first-init path; later calls reuse the in-memory map.
        loadCachedTokens();

        if (MidaLor.isNetworkAvailable(context)) {
            RaveLog.d(TAG, "Network is available");
            // initLogin runs only after every provider has reported back, so any SID or user a
            // provider cached is visible to it.
            attemptLoginProviderAutoLogin(new RaveCompletionListener() {

                @Override
                public void onComplete(RaveException exception) {
                    loginProvidersInitialized = true;
                    if (exception == null) {
                        initLogin(showWelcome, listener);
                    } else {
                        safeListenerCallback(listener, exception);
                    }
                }
            });
        } else {
            RaveLog.d(TAG, "Network is not available, performing offline init");
            initLogin(showWelcome, listener);
        }
    }

    /**
     * Returns true as soon as one provider will auto-login. It returns false for an empty provider
     * collection.
     */
    private boolean areLoginProviderAttemptsAvailable() {
        Collection<LoginProvider> loginProviders = MidaLor.authenticationManager.getLoginProviders();
        for (LoginProvider provider : loginProviders) {
            if (provider.willAttemptAutoLogin()) {
                return true; //at least one login provider will attempt to login automatically
            }
        }
        return false;
    }

    /**
     * Fans in the providers' callbacks. Each provider owns one slot of the done array, indexed in
     * iteration order. A slot is set when that provider calls back or when its onRaveInit throws.
     * The completion listener fires, always with null, once every slot is true. For example, with
     * three providers calling back in the order 2, 0, 1, the listener fires on provider 1. With no
     * providers it completes at once.
     */
    private void attemptLoginProviderAutoLogin(final RaveCompletionListener completionListener) {
        final Collection<LoginProvider> loginProviders = MidaLor.authenticationManager.getLoginProviders();
        if (loginProviders.size() > 0) {
            final Boolean[] done = new Boolean[loginProviders.size()];
            for (int i = 0; i < loginProviders.size(); i++) {
                done[i] = false;
            }

            int idx = -1;
            for (final LoginProvider lp : MidaLor.authenticationManager.getLoginProviders()) {
                idx++;
                final int lpIdx = idx;
                try {
                    lp.onRaveInit(new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException exception) {
                            //Only fire the listener when all providers have called back
                            synchronized (done) {
                                done[lpIdx] = true;
                                boolean allDone = true;
                                for (int i = 0; i < loginProviders.size(); i++) {
                                    if (!done[i]) {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone && completionListener != null) {
                                    completionListener.onComplete(null);
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Login Provider threw an exception " + t);
                    //count a failed provider as done
                    synchronized (done) {
                        done[lpIdx] = true;
                        boolean allDone = true;
                        for (int i = 0; i < loginProviders.size(); i++) {
                            if (!done[i]) {
                                allDone = false;
                                break;
                            }
                        }
                        if (allDone && completionListener != null) {
                            completionListener.onComplete(null);
                        }
                    }
                }
            }

            // The progress indicator is dismissed once every provider's onRaveInit has been
            // called, not when their callbacks arrive.
            MidaLor.getProgress().dismiss();
        } else if (completionListener != null) {
            completionListener.onComplete(null);
        }
    }

    /**
     * Decides how this device's user starts from the cached SID, username and RaveID plus the
     * network state. Offline, it either finishes from the cache, creates an offline user, or parks
     * the listener. Online, it sets isInitializing and issues exactly one auth or account request,
     * whose result reaches the listener through the session or account callbacks.
     */
    public void initLogin(boolean showWelcome, RaveCompletionListener listener) {
        String sid = getCachedSID();
        String username = getCachedUserName();
        String raveId = getCachedRaveID();
        // This counts as "not logged in" only when all three identifiers are missing and the user
        // did not explicitly log out. A logged-out user is not silently picked up from cross-app
        // data.
        boolean isNotLoggedIn = (sid == null) && (username == null) && (raveId == null) && !isLoggedOut();
        boolean isAnonymous = getCachedIsAnon() && !isLoggedOut();
        boolean skipCAL = false;
        // While offline, providers that will auto-login later take priority, so the cross-app data
        // is not consulted.
        if (!MidaLor.isNetworkAvailable(context) && areLoginProviderAttemptsAvailable()) {
            skipCAL = true;
        }

        // If nothing is cached or the user is anonymous, check cal for a user
        if (!skipCAL && (isNotLoggedIn || isAnonymous)) {
            RaveCrossAppLoginManager.CALResult calData = calManager.update(username, raveId, isAnonymous);
            // Cross-app data names another user who needs a session, and that username is not
            // blocklisted. That user is adopted, its display name is cleared, and the SID is
            // dropped so a session is created for it below.
            if (calData.needsNewSID && !badUsernames.contains(calData.username)) {
                raveId = calData.uuid;
                username = calData.username;
                cacheRaveID(raveId);
                cacheUserName(username);
                cacheIsAnon(calData.isAnonymous);
                cacheDisplayName(null);

                sid = null;
            }
        }

        String displayName = getCachedDisplayName();

        if (sid != null) {
            MidaLor.getManager().getMediator().getApiController(AuthApiController.class).setSID(sid);
        }

        // From here on, onNetworkAvailable replays init.
        didRaveAttemptInitialization = true;

        if (!MidaLor.isNetworkAvailable(context)) {
            //if we have a returning session we can used cached data
            boolean loggedIn = (sid != null && username != null && raveId != null && displayName != null && !isAnonymous);
            if (loggedIn) {
                if (showWelcome) showWelcomeBackMessage(displayName);
                onInitialized();
                safeListenerCallback(listener, null);
                return;
            }
            //otherwise use an anonymous user if auto guest login is enabled
            else if (sid == null && username == null && RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
                //if there is no cached UUID we need to create one and create a new Anonymous user
                if (raveId == null) {
                    // loginAsGuest checks MidaLor.isOfflineMode() to pick offline creation or
                    // server registration.
                    loginAsGuest(listener); //loginAsGuest will detect offline mode and generate a cacheable UUID
                    this.isInitializing = false;
                    return;
                } else {
                    createOfflineAnonUser(raveId, listener);
                    RaveLog.d(TAG, "Offline Anonymous user still pending reg/session");
                    isOfflinePending = true;
                    this.isInitializing = false;
                    return;
                }
            } else {
                // With a cached RaveID, a local user is built from the cached name and anonymous
                // flag. For example, RaveID "u1", username null and anonymous true give an offline
                // anonymous user "u1".
                if (raveId != null && !"".equals(raveId)) {
                    createOfflineCALUser(raveId, username, getCachedIsAnon(), listener);
                    this.isInitializing = false;
                    return;
                } else {
                    // Nothing usable is cached. isOfflinePending is set and the listener is
                    // parked, below, until the network returns.
                    RaveLog.d(TAG, "Offline user still pending session");
                    isOfflinePending = true;
                }
            }
            pendingCompletionListener = listener;
            this.isInitializing = false;
            return;
        }

        // This flag is cleared by onInitialized or by the error paths of the session and account
        // callbacks.
        isInitializing = true;

        // The callback is installed before any branch, so whichever request the branches issue
        // reports to this listener.
        setupSessionCallback(listener);
        // For example, if only a RaveID from an offline guest is cached, that guest is registered
        // with the same id.
        if (sid == null && username == null && raveId != null) {
            // Try to register the anon user.
            registerPendingAnonUser(listener);
        } else if (sid == null && username != null) {
            // Create a session for the cached username if we have no sid
            RaveLog.d(TAG, "Creating session for username " + username);
            MidaLor.getManager().getAuthManager().createSession(null, username, raveId, RaveSettings.get("RaveApplicationID"));
        } else if (sid != null && (username == null || displayName == null)) {
            RaveLog.d(TAG, "Have session but no username or displayName");
            updateAccount(true, true, null, showWelcome, listener);
        } else if (sid == null && username == null) {
            if (RaveSettings.getAsBoolean("RaveAutoGuestLogin")) {
                RaveLog.d(TAG, "Automatically signing in as guest");
                loginAsGuest(listener);
            } else {
                // Without auto guest login, init ends here with no user and no session, and the
                // listener gets null.
                safeListenerCallback(listener, null);
            }
        } else {
            RaveLog.d(TAG, "Updating account");
            updateAccount(true, true, null, showWelcome, listener);
        }
    }

    /**
     * Run only after init and while not logged out. It picks up a user that cross-app login data
     * now reports, when the cache holds no identity or an anonymous one.
     */
    public void recheckCrossAppLogin() {
        RaveLog.d(TAG, "Checking for changes to cross app login data");

        if (!isInitialized) {
            return;
        }

        // do nothing if we are logged out
        if (isLoggedOut()) {
            return;
        }

        String sid = getCachedSID();
        String username = getCachedUserName();
        String raveId = getCachedRaveID();
        boolean isAnonymous = getCachedIsAnon();
        boolean isNotLoggedIn = sid == null && username == null;

        // If neither the username nor the sid are cached, or the user is anonymous, check cal for a user
        if (isNotLoggedIn || isAnonymous) {
            RaveCrossAppLoginManager.CALResult calData = calManager.update(username, raveId, isAnonymous);
            // A non-blocklisted username from cross-app data replaces the local one, even when it
            // needs no new session.
            if ((calData.username != null) && (!badUsernames.contains(calData.username))) {
                username = calData.username;
            }
            if (calData.needsNewSID && !badUsernames.contains(calData.username)) {
                raveId = calData.uuid;
                // Cached so a 401 blocklists this username. No caller listener: the background
                // recheck reports only through login status.
                cacheUserName(username);
                setupSessionCallback(null);
                MidaLor.getManager().getAuthManager().createSession(null, username, raveId, RaveSettings.get("RaveApplicationID"));
            }
        }
    }

    /**
     * Each call makes a new UUID and marks the cache anonymous before any server reply. Offline
     * mode creates the user locally; otherwise the server registration result reaches the listener
     * through the session callback.
     */
    public void loginAsGuest(RaveCompletionListener listener) {
        RaveLog.d(TAG, "loginAsGuest()");
        setupSessionCallback(listener);
        cacheIsAnon(true);
        if (MidaLor.isOfflineMode()) {
            createOfflineAnonUser(RaveSessionManager.createUUID(), listener);
        } else {
            MidaLor.getManager().getAuthManager().registerNewAnonymousUser(RaveSessionManager.createUUID());
        }
    }

    /**
     * resetForNewUser(true) keeps the logged-out flag. A user who logged out and falls back to an
     * offline guest therefore stays logged out, and the cross-app data is not overwritten.
     */
    private void createOfflineAnonUser(String uuid, RaveCompletionListener listener) {
        // Reset the cache while preserving certain values
        resetForNewUser(true);

        // Cache the new uid
        User user = new User();
        user.setUuid(uuid);
        user.setUsernameState("anonymous");
        user.setState("anonymous");
        RaveLog.d(TAG, "Created Offline Anonymous User: " + user.getUuid());

        cacheIsAnon(true);
        cacheRaveID(uuid);
        cacheUserName(null);
        cacheDisplayName(null);

        if (!isLoggedOut()) calManager.save(user.getUsername(), user.getUuid(), true);

        // Let 'em know
        MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
        // The user exists only on this device until the network returns. This flag keeps
        // isSessionActive true meanwhile.
        isOfflinePending = true;
        safeListenerCallback(listener, null);
        onInitialized();
    }

    /**
     * resetForNewUser(false) leaves the logged-out flag at its default of false after the clear.
     * The display name is cached as an empty string rather than null; the offline returning-user
     * test in initLogin checks only for null.
     */
    private void createOfflineCALUser(String uuid, String username, boolean isAnonymous, RaveCompletionListener listener) {
        // Reset the cache while preserving certain values
        resetForNewUser(false);

        // Cache the new uid
        User user = new User();
        user.setUuid(uuid);
        if (isAnonymous) {
            user.setUsernameState("anonymous");
            user.setState("anonymous");
        } else {
            user.setUsernameState("unknown");
        }
        user.setDisplayName("");
        user.setUsername(username);

        cacheIsAnon(isAnonymous);
        cacheRaveID(uuid);
        cacheUserName(username);
        cacheDisplayName("");

        RaveLog.d(TAG, "Created Offline User: " + user.getUuid());

        // Let 'em know
        MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
        isOfflinePending = true;
        safeListenerCallback(listener, null);
        onInitialized();
    }

    /**
     * Reuses the cached RaveID, so the server record gets the id that was stored offline. A fresh
     * UUID is used only when none is cached.
     */
    private void registerPendingAnonUser(RaveCompletionListener listener) {
        setupSessionCallback(listener);
        String uuid = getCachedRaveID();
        if (uuid == null) uuid = RaveSessionManager.createUUID();
        MidaLor.getManager().getAuthManager().registerNewAnonymousUser(uuid);
    }

    /**
     * True with a SID in the auth controller, or while a locally created user awaits the server.
     */
    public boolean isSessionActive() {
        return MidaLor.getManager().getMediator().getApiController(AuthApiController.class).getSID() != null || isOfflinePending;
    }

    /**
     * Installs the handler for the auth manager's sign-up and session results. A successful
     * sign-up caches the user, saves it to cross-app data unless logged out, and requests a
     * session. A created session clears the preserved-token keys and fetches the account. Failures
     * branch on the state and the HTTP code.
     */
    protected void setupSessionCallback(final RaveCompletionListener listener) {
        RaveLog.d(TAG, "setupSessionCallback");
        MidaLor.getManager().getAuthManager().setSessionCallbackListener(new SessionsOperationCallback() {

            @Override
            public boolean actionSuccess(SessionState sessionState, Object result) {
                RaveLog.d(TAG, "SessionCallback.actionSuccess " + sessionState);
                isOfflinePending = false;

                if (sessionState == SessionState.SIGN_UP && result instanceof PostRegisterResponseEntity) {
                    PostRegisterResponseEntity response = (PostRegisterResponseEntity) result;
                    User user = response.getData();

                    RaveLog.d(TAG, "Created Rave User: " + user.getUsername());
                    // Now that the new user has been registered, cache them, save them to CAL
                    // and create a session
                    boolean isAnonymous = "anonymous".equals(user.getState());
                    cacheIsAnon(isAnonymous);
                    cacheUserName(user.getUsername());
                    cacheDisplayName(user.getDisplayName());
                    if (!isLoggedOut()) calManager.save(user.getUsername(), user.getUuid(), isAnonymous);
                    MidaLor.getManager().getAuthManager().createSession(null, user.getUsername(), user.getUuid(), RaveSettings.get("RaveApplicationID"));
                } else if (sessionState == SessionState.CREATE_SESSION) {
                    RaveLog.d(TAG, "Session created");
                    // Called with no arguments, this empties the key list, so preserved keys apply
                    // only up to the next session.
                    setPreserveTokensOnNewSession();
                    // isReturning is false here, so a registered user gets the first-welcome toast
                    // rather than the welcome-back one.
                    updateAccount(true, false, null, true, listener);
                }
                return false;
            }

            @Override
            public boolean actionFailed(SessionState sessionState, String error, int code) {
                RaveLog.d(TAG, "SessionCallback.actionFailed " + sessionState);
                // Registration of a user created offline failed. That id may already be
                // registered, so the user behind the cached RaveID is looked up and a session is
                // created for it.
                if (isOfflinePending && sessionState == SessionState.SIGN_UP) {
                    isOfflinePending = false;
                    // This was a new account creation try
                    String uuid = getCachedRaveID();

                    if (uuid != null) {
                        // There was an error registering the new account
                        // Try to log them in on the off chance that
                        // they exist
                        MidaLor.getManager().getUsersManager().setOperationCallback(new IOperationCallback() {

                            @Override
                            public void publishResult(int operationCode, Object result) {
                                isInitializing = false;

                                ContainerForUserEntity ue = (ContainerForUserEntity) result;
                                User user = ue.getUser();
                                cacheUserName(user.getUsername());
                                cacheDisplayName(user.getDisplayName());
                                boolean isAnonymous = "anonymous".equals(user.getState());
                                cacheIsAnon(isAnonymous);
                                MidaLor.getManager().getAuthManager().createSession(null, user.getUsername(), user.getUuid(), RaveSettings.get("RaveApplicationID"));
                            }

                            @Override
                            public void error(int errorCode, String error) {
                                isInitializing = false;
                                safeLoginStatusChanged(RaveLoginStatus.ERROR, false, RaveCoreManager.createException(errorCode, error));
                                safeListenerCallback(listener, RaveCoreManager.createException(errorCode, error));
                            }
                        });

                        // Ask for the user associated with this uuid
                        MidaLor.getManager().getUsersManager().getUsersByUuid(uuid);
                    }
                } else {
                    isOfflinePending = false;
                    isInitializing = false;
                    // 403 means the server does not know the device. All cross-app data is
                    // dropped, and the user is logged out with the cache cleared.
                    if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        RaveLog.e(TAG, "Device ID is unknown, unable to perform cross-app login. Resetting CAL data" + error);
                        calManager.clearCALData();
                        logOutAndClearCache(listener);
                    } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        RaveLog.v(TAG, "Bad username " + getCachedUserName() + ", ignoring");
                        badUsernames.add(getCachedUserName());
                        cacheUserName(null);
                        onRaveInit(listener);
                    } else {
                        RaveLog.e(TAG, "Error - " + error);
                        safeLoginStatusChanged(RaveLoginStatus.ERROR, false, RaveCoreManager.createException(code, error));
                        safeListenerCallback(listener, RaveCoreManager.createException(code, error));
                    }
                }
                // Both flags end false whichever branch ran.
                isOfflinePending = false;
                isInitializing = false;
                return false;
            }

        });
    }

    /**
     * Reports a status only when it differs from the last one, unless stateChanged forces it. For
     * example, a second LOGGED_IN is dropped unless the user changed. Cache policy hooks run
     * before the listener, and exceptions from the listener are logged, not thrown.
     */
    protected void safeLoginStatusChanged(RaveLoginStatus status, boolean stateChanged, RaveException exception) {
        if (!stateChanged && currentLoginState == status) return;
        currentLoginState = status;

        if (status == RaveLoginStatus.LOGGED_IN) {
            MidaLor.getManager().getCachePolicy().onLogin();
        } else if (status == RaveLoginStatus.LOGGED_OUT) {
            MidaLor.getManager().getCachePolicy().onLogout();
        }

        if (loginStatusListener != null) {
            try {
                loginStatusListener.onLoginStatusChanged(status, exception);
            } catch (Throwable t) {
                RaveLog.e(TAG, "Error calling onLoginStatus for listener " + loginStatusListener.getClass().getName(), t);
            }
        }
    }

    /**
     * Clears the offline-pending state and refreshes the account with welcome toasts allowed and
     * no completion listener.
     */
    public void updateAccount(boolean isLoggedIn, boolean isReturning, final IOperationCallback listener) {
        isOfflinePending = false;
        updateAccount(isLoggedIn, isReturning, listener, true, null);
    }

    /**
     * Installs the account callback, then requests the current user; without that order getMe's
     * reply would miss this callback. Only a User result is handled. It updates the cache,
     * cross-app data, toasts and login status, then calls the callers' listeners and marks init
     * done.
     */
    public void updateAccount(final boolean isLoggedIn, final boolean isReturning, final IOperationCallback listener, final boolean showWelcomeToast, final RaveCompletionListener compListener) {
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationCallback() {

            @Override
            public void publishResult(int operationCode, Object result) {
                if (result instanceof User) {
                    User user = (User) result;

                    // The previous id and anonymous flag are read before anything is cached. That
                    // is what lets the anonymous-to-registered and user-switch cases be detected.
                    String prevUUID = getCachedRaveID();
                    boolean wasAnonymous = getCachedIsAnon();
                    boolean isAnonymous = "anonymous".equals(user.getState());
                    cacheIsAnon(isAnonymous);

                    // We were anonymous and now we are not
                    if (!isAnonymous && wasAnonymous) {
                        handleAnonymousToLoggedInUserTransition(user.getUuid(), prevUUID);
                    }

                    // We switched users, reset the cache
                    boolean uuidChanged = !user.getUuid().equals(prevUUID) && prevUUID != null;
                    if (uuidChanged) {
                        resetForNewUser(false);
                        MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
                    }

                    cacheUserName(user.getUsername());
                    cacheDisplayName(user.getDisplayName());
                    cacheRaveID(user.getUuid());

                    // only update the CAL data if not logged out or no longer anonymous
                    if (!isLoggedOut() || !isAnonymous) calManager.save(user.getUsername(), user.getUuid(), isAnonymous);

                    // At most one welcome toast is shown until clearCache resets the flag. A
                    // returning login gets welcome back; any other login gets welcome. Anonymous
                    // users get neither.
                    if (!isAnonymous && isLoggedIn && isReturning && !wasWelcomeBackToastShown() && showWelcomeToast) {
                        showWelcomeBackMessage(user.getDisplayName());
                        setWasWelcomeBackToastShown(true);
                    } else if (!isAnonymous && isLoggedIn && !wasWelcomeBackToastShown() && showWelcomeToast) {
                        showWelcomeMessage(user.getDisplayName());
                        setWasWelcomeBackToastShown(true);
                    }

                    // Callback to caller
                    if (isLoggedIn) {
                        // Looks like if the UUID changes we want to alert as a login/refresh
                        safeLoginStatusChanged(RaveLoginStatus.LOGGED_IN, (wasAnonymous && !isAnonymous) || uuidChanged, null);

                        if (PhoneBookContactsHelper.isPhoneBookConnected(user.getUuid())) {
                            PhoneBookContactsHelper.sendPhoneBookContacts();
                        }
                    }

                    // We are logged in so clear the logged out flag
                    if (!isAnonymous) setLoggedOut(false);

                    // The operation listener goes first, then the completion listener, then init
                    // is marked done.
                    if (null != listener) listener.publishResult(operationCode, result);
                    safeListenerCallback(compListener, null);
                    onInitialized();
                }
            }

            @Override
            public void error(int code, String error) {
                isInitializing = false;
                RaveLog.e(TAG, "Error getting Me - " + error);

                // A request queued while offline parks the completion listener for
                // onNetworkAvailable. The operation listener is not told in this case; any other
                // error goes to both listeners.
                if (code == GGServiceManager.ERROR_QUEUED_OFFLINE) {
                    //offline: keep the completion listener for when the network becomes available
                    if (compListener != null) {
                        pendingCompletionListener = compListener;
                    }
                    isOfflinePending = false;
                } else {
                    if (null != listener) listener.error(code, error);
                    if (null != compListener) {
                        try {
                            compListener.onComplete(RaveCoreManager.createException(code, error));
                        } catch (Throwable t) {
                            RaveLog.e(TAG, "Error calling onComplete for listener " + compListener.getClass().getName(), t);
                        }
                    }
                }
            }
        });

        MidaLor.getManager().getMeManager().getMe();
    }

    /**
     * The toast is shown only when the cached user is not anonymous. This method passes true to
     * it, and the welcome-back variant passes false.
     */
    protected void showWelcomeMessage(String name) {
        if (!getCachedIsAnon()) {
            RaveToast.showWelcomeToast(context, true);
        }
    }

    protected void showWelcomeBackMessage(String name) {
        if (!getCachedIsAnon()) {
            RaveToast.showWelcomeToast(context, false);
        }
    }

    /**
     * Logs only on the first transition. It also ends any running init.
     */
    private void onInitialized() {
        if (!isInitialized) RaveLog.d(TAG, "Initialized.");
        this.isInitialized = true;
        this.isInitializing = false;
    }

    public boolean isAnonymous() {
        return getCachedIsAnon();
    }

    /**
     * Reads false when never written or after the preferences were cleared.
     */
    public boolean isLoggedOut() {
        return getSharedPrefs().getBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, false);
    }

    public void setLoggedOut(boolean isLoggedOut) {
        getSharedPrefs().edit().putBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, isLoggedOut).commit();
    }

    // Note: These cached values are not unique to each new user creation.
    // We have to override them on user account switch (switching accounts on
    // the devices,
    // cross platform login, etc). These should be cleared when a user logs out
    // so that
    // a logged-OUT user will always default to the anonymous experience.
    //
    // As these apply to user specific data, they should all be cleared in
    // clearCache(true)

    /**
     * Gets the cached display name for the current user
     */
    public String getCachedDisplayName() {
        return getSharedPrefs().getString(SHARED_PREF_KEY_DISPLAYNAME, null);
    }

    /**
     * Gets the cached username the current user
     */
    public String getCachedUserName() {
        return getSharedPrefs().getString(SHARED_PREF_KEY_USERNAME, null);
    }

    /**
     * Gets the cached session ID for the current user
     */
    public String getCachedSID() {
        return getSharedPrefs().getString(SHARED_PREF_KEY_SID, null);
    }

    /**
     * Gets the cached RaveID for the current user
     */
    public String getCachedRaveID() {
        return getSharedPrefs().getString(SHARED_PREF_KEY_RAVEID, null);
    }

    /**
     * Gets whether or not the user is anonymous
     */
    public boolean getCachedIsAnon() {
        // Defaults to true, so an empty or cleared cache reads as an anonymous user.
        return getSharedPrefs().getBoolean(SHARED_PREF_KEY_IS_ANON, true);
    }

    /**
     * Caches the display name for the current user
     */
    public void cacheDisplayName(String displayName) {
        // commit writes synchronously. Caching null removes the key, so the getter returns null
        // afterwards.
        getSharedPrefs().edit().putString(SHARED_PREF_KEY_DISPLAYNAME, displayName).commit();
    }

    /**
     * Caches the username for the current user
     */
    public void cacheUserName(String userName) {
        RaveLog.d(TAG, "Caching Username " + userName);
        getSharedPrefs().edit().putString(SHARED_PREF_KEY_USERNAME, userName).commit();
    }

    /**
     * Caches the session ID for the current user
     */
    protected void cacheSID(String sid) {
        getSharedPrefs().edit().putString(SHARED_PREF_KEY_SID, sid).commit();
    }

    /**
     * Caches the RaveID for the current user
     */
    public void cacheRaveID(String raveId) {
        RaveLog.d(TAG, "Caching RaveID " + raveId);
        getSharedPrefs().edit().putString(SHARED_PREF_KEY_RAVEID, raveId).commit();
    }

    /**
     * Caches whether or not the user is anonymous
     */
    protected void cacheIsAnon(boolean isAnon) {
        getSharedPrefs().edit().putBoolean(SHARED_PREF_KEY_IS_ANON, isAnon).commit();
    }

    /**
     * Caches an authentication token
     */
    public void cacheToken(String id, String token) {
        // The token and the rewritten id list go into the same commit, so the list on disk always
        // matches the map. For example, after caching "a" and then "b", the list holds both ids,
        // in HashMap iteration order.
        RaveLog.d(TAG, "Caching token " + id);
        tokens.put(id, token);
        Set<String> keys = tokens.keySet();
        getTokenSharedPrefs().edit().putString(SHARED_PREF_KEY_TOKEN_CACHE + "." + id, token).putString(SHARED_PREF_KEY_TOKEN_CACHE, getTokenKeyString(keys)).commit();
    }

    /**
     * Gets the cached token associated with the provided id
     */
    public String getCachedToken(String id) {
        return tokens.get(id);
    }

    /**
     * Rebuilds the map from the id list. Ids must not contain commas, since the list is split on
     * them. An id whose token entry is missing maps to null, and an empty list loads nothing.
     */
    protected void loadCachedTokens() {
        SharedPreferences prefs = getTokenSharedPrefs();
        Set<String> keys = getKeysFromString(prefs.getString(SHARED_PREF_KEY_TOKEN_CACHE, ""));
        for (String key : keys) {
            String token = prefs.getString(SHARED_PREF_KEY_TOKEN_CACHE + "." + key, null);
            tokens.put(key, token);
        }
    }

    /**
     * For example, ids {x, y} become "x,y", with no trailing comma. An empty set becomes an empty
     * string.
     */
    private String getTokenKeyString(Set<String> keys) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String s : keys) {
            sb.append(s);
            if (++count < keys.size()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * StringTokenizer skips empty pieces, so ",,a," yields only "a".
     */
    private Set<String> getKeysFromString(String s) {
        StringTokenizer tok = new StringTokenizer(s, ",");
        HashSet<String> set = new HashSet<String>();
        while (tok.hasMoreTokens()) {
            set.add(tok.nextToken());
        }
        return set;
    }

    public void setPreserveTokensOnNewSession(String... keys) {
        preserveTokenKeys = keys;
    }

    /**
     * Snapshots the SID, the anonymous flag, the preserved tokens and the logged-out flag, wipes
     * everything with clearCache(false), then restores them. For example, with preserve keys {"x"}
     * and token x = "t", the map afterwards holds only x = "t". When preserveLoggedOutFlag is
     * false, the flag reads false after the clear.
     */
    protected void resetForNewUser(boolean preserveLoggedOutFlag) {
        // Cache the sid and guest settings, but nuke the rest
        RaveLog.d(TAG, "Resetting cache for user switch");
        String sid = getCachedSID();
        boolean wasAnon = getCachedIsAnon();
        String[] preservedTokens = new String[preserveTokenKeys.length];
        for (int i = 0; i < preservedTokens.length; i++) {
            preservedTokens[i] = getCachedToken(preserveTokenKeys[i]);
        }
        boolean wasLoggedOut = isLoggedOut();

        // Nuke it
        clearCache(false);

        // Put the sid back
        cacheSID(sid);
        cacheIsAnon(wasAnon);
        if (preserveLoggedOutFlag) setLoggedOut(wasLoggedOut);
        for (int i = 0; i < preservedTokens.length; i++) {
            cacheToken(preserveTokenKeys[i], preservedTokens[i]);
        }

        MidaLor.getManager().getCachePolicy().resetForNewUser();
    }

    /**
     * Clears the cache, tokens included, before logging out, so no identity of the previous user
     * survives.
     */
    public void logOutAndClearCache(RaveCompletionListener listener) {
        clearCache(false);
        logOut(listener);
    }

    /**
     * Logs out of cross-app login and of each provider, logging any provider's failure and
     * continuing. It then sets the logged-out flag and reports LOGGED_OUT. With auto guest login
     * the listener is answered only after the new guest's session callback; otherwise it is
     * answered at once.
     */
    public void logOut(RaveCompletionListener listener) {
        calManager.logOut();
        Collection<LoginProvider> providers = MidaLor.getManager().getLoginProviders();
        for (LoginProvider lp : providers) {
            try {
                lp.logOut();
            } catch (Throwable t) {
                RaveLog.e(TAG, "There was an error logging out of " + lp.getType(), t);
            }
        }
        setLoggedOut(true);
        safeLoginStatusChanged(RaveLoginStatus.LOGGED_OUT, false, null);

        if (RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
            loginAsGuest(listener);
        } else if (listener != null) {
            try {
                listener.onComplete(null);
            } catch (Throwable t) {
                RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Clears the user preferences and the settings cache, and the tokens unless preserveTokens is
     * true. It also cancels scheduled provider work and resets the toast flags, then writes
     * anonymous = true so the empty cache reads as a guest.
     */
    public void clearCache(boolean preserveTokens) {
        clearSharedPrefs(preserveTokens);
        removeScheduledTasks();
        resetUidMismatchToastsState();
        setWasWelcomeBackToastShown(false);
        if (!preserveTokens) tokens.clear();
        cacheIsAnon(true);
    }

    private SharedPreferences getSharedPrefs() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences getTokenSharedPrefs() {
        return context.getSharedPreferences(SHARED_PREFERENCES_TOKENS, Context.MODE_PRIVATE);
    }

    /**
     * A third preferences file, "settings_cache", is cleared in every case.
     */
    private void clearSharedPrefs(boolean preserveTokens) {
        getSharedPrefs().edit().clear().commit();
        if (!preserveTokens) getTokenSharedPrefs().edit().clear().commit();
        context.getSharedPreferences("settings_cache", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Cancels each provider's scheduled tasks and one scheduled action held by GGServiceManager.
     */
    private void removeScheduledTasks() {
        Collection<LoginProvider> providers = MidaLor.getManager().getLoginProviders();
        for (LoginProvider lp : providers) {
            lp.removeScheduledTasks();
        }

        GGServiceManager.getInstance().removeScheduledAction(-102);
    }

    private void resetUidMismatchToastsState() {
        Collection<LoginProvider> providers = MidaLor.getManager().getLoginProviders();
        for (LoginProvider lp : providers) {
            lp.setWasUidMismatchToastShown(false);
        }
    }

    public boolean wasWelcomeBackToastShown() {
        return wasWelcomeBackToastShown;
    }

    public void setWasWelcomeBackToastShown(boolean wasWelcomeBackToastShown) {
        this.wasWelcomeBackToastShown = wasWelcomeBackToastShown;
    }

    /**
     * Drops the SID from both the controller and the cache. If a username or RaveID is still
     * cached, a new session is requested, and the parked listener is handed to that session
     * callback.
     */
    public void onInvalidSIDError() {
        MidaLor.getManager().getMediator().getApiController(AuthApiController.class).setSID(null);
        cacheSID(null);
        String username = getCachedUserName();
        String uuid = getCachedRaveID();
        if (username != null || uuid != null) {
            setupSessionCallback(pendingCompletionListener);
            pendingCompletionListener = null;
            MidaLor.getManager().getAuthManager().createSession(null, username, uuid, RaveSettings.get("RaveApplicationID"));
        }
    }

    private void safeListenerCallback(RaveCompletionListener listener, RaveException e) {
        if (null != listener) {
            try {
                listener.onComplete(e);
            } catch (Throwable t) {
                RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /*
     * Called when an anonymous user logs in to a registered Rave account. the preUUID/newUUID are passed in here in case an app wants to use them
     */
    private void handleAnonymousToLoggedInUserTransition(String newUuid, String prevUuid) {
        transferAnonScoresToLoggedInUser();
    }

    /**
     * Resubmits every cached leaderboard high score for the now-registered user. The submissions
     * run independently; failures are only logged and do not affect the login flow.
     */
    private void transferAnonScoresToLoggedInUser() {
        List<Leaderboard> lbs = MidaLor.getManager().getMeManager().getCache().loadLeaderboards();
        for (final Leaderboard lb : lbs) {
            if (lb.getHighScore() != null) {
                RaveLeaderboards.submitScore(lb.getKey(), lb.getHighScore(), new RaveCompletionListener() {

                    @Override
                    public void onComplete(RaveException exception) {
                        if (exception != null) {
                            RaveLog.w(TAG, "Error transferring anonymous score ", exception);
                        } else {
                            RaveLog.d(TAG, "Successfully transferred anonymous score for Leaderboard " + lb.getKey());
                        }
                    }

                });
            }
        }
    }

}
