/*
 * Links, signs in or registers a MidaLor account using a cached "susi" token plus an email, which
 * come from a pluggable Authenticator or, when none is set, from a ConnectThirdPartyScene.
 * doConnect links the current account when a token is cached. Without one, it defers to
 * resolveAuthentication, which caches the new token and runs the base class's post-login action.
 * createNewRaveSession tries sign-in first and falls back to registerRaveAccount once, with the
 * registered flag stopping a loop. Outcomes go to the base class through fireActionResultCallback.
 * A "BFIDMatches" flag in private preferences records whether the last link or sign-in succeeded,
 * and startReadinessCheck reads it.
 */
package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.Map;

public class BigFishLoginProvider extends LoginProvider {

    /**
     * resolveAuthentication hands an implementation a handler. onAuthenticated caches the token
     * and keeps the email and user name before running the post-login action; onFailed dismisses
     * progress and reports LOGIN_FAILED.
     */
    public interface Authenticator {

        public interface ResultHandler {
            public void onAuthenticated(String susiToken, String email, String userName);
            public void onFailed(String error);
        };

        public void authenticate(ResultHandler handler);
    }

    /**
     * Also names the private SharedPreferences file opened by getPrefs, so changing it loses the
     * stored BFIDMatches flag.
     */
    protected static final String TAG = "BigFishLoginProvider";
    private static final String DISPLAY_NAME = "BigFish";

    public static final String TYPE = "BigFish";
    /**
     * Source key passed to every third-party SDK call in this class and returned as both the auth
     * key and the third-party source.
     */
    private static final String THIRD_PARTY_SOURCE = "bigfishgames";

    private Context context;
    private Authenticator authenticator;
    /**
     * Set true when registration starts and cleared when a connect or sign-in starts.
     */
    private boolean isRegistering;
    private String userName;
    private String userEmail;
    /**
     * Set once registration succeeds, so a later sign-in failure reports an error instead of
     * registering again; only logOut clears it.
     */
    private boolean registered;

    public BigFishLoginProvider(Context context){
        this.context = context;
    }

    public void setAuthenticator(Authenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    /**
     * With a cached token this links the current account directly. Otherwise it stores
     * CONNECT_TO_EXISTING_RAVE_ACCOUNT as the post-login action so that the action runs once
     * credentials arrive.
     */
    @Override
    public void doConnect(boolean force) {
        // Reset at the start of every attempt.
        isCanceled = false;

        String susiToken = getCachedToken();

        if (susiToken != null) {
            isRegistering = false;
            BigfishEntity bfe = new BigfishEntity();
            // An email kept from an earlier authenticate wins; otherwise the last one saved in
            // default preferences is used, which may be null.
            if (userEmail == null) {
                userEmail = getLastUsedEmailAddress();
            }
            bfe.setEmail(userEmail);
            bfe.setUsertoken(susiToken);

            MidaLor.authenticationManager.connectWithThirdPartyCredentials(THIRD_PARTY_SOURCE, bfe, force, new RaveAuthenticationManager.RaveThirdPartyListener() {

                @Override
                public void onComplete(boolean success, final String raveId, final String token, RaveException re) {
                    if (re != null) {
                        MidaLor.getProgress().dismiss();

                        // Clearing the match flag here makes startReadinessCheck report
                        // NOT_READY_UID_MISMATCH while the token stays cached.
                        setBFIDMatches(false);

                        int errorCode = re.getErrorCode();
                        String errorMessage = re.getMessage();

                        RaveLog.e(TAG, "Error " + errorMessage);

                        if (hasFallback()) {
                            attemptFallback();
                        } else {
                            // Code 445 maps to RAVE_ALREADY_ASSOCIATED, and 442 or 443 map to
                            // USER_ALREADY_ASSOCIATED, both reported with LoginResult.ERROR. Any
                            // other code leaves loginResult null, so code 500, for example, is
                            // reported as LOGGED_IN with
                            // UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT.
                            PostLoginResult loginResult = null;
                            switch (errorCode) {
                                case 445: {
                                    loginResult = PostLoginResult.UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED;
                                }
                                break;
                                case 442:
                                case 443: {
                                    loginResult = PostLoginResult.UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED;
                                }
                                break;
                            }

                            LoginResult result = LoginResult.ERROR;
                            if (loginResult == null) {
                                loginResult = PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT;
                                result = LoginResult.LOGGED_IN;
                            }

                            fireActionResultCallback(result, loginResult);
                        }

                    } else {
                        RaveLog.i(TAG, "Successfuly connected rave account to BFID");

                        setBFIDMatches(true);

                        boolean connect = false;

                        if (MidaLor.isLoggedInAsGuest()) {
                            // We were logged in as a guest when doing the resync -- we want to
                            // save to the db our latest stuff in that case
                            connect = true;
                        }

                        // Whatever the connect flag, a failure reports LOGGED_IN with
                        // UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT. A success first saves the
                        // returned id and token in the me cache, then reports
                        // CONNECTED_TO_EXISTING_RAVE_ACCOUNT.
                        MidaLor.getManager().getLoginManager().updateAccount(connect, false,
                                new IOperationManager.IOperationCallback() {
                                    @Override
                                    public void error(int operation, String message) {
                                        fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT);
                                    }

                                    @Override
                                    public void publishResult(int operation, Object result) {
                                        MidaLor.getManager().getMeManager().getCache().saveUserThirdPartyToken(raveId, token);
                                        fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT);
                                    }
                                }
                        );
                    }
                }

            });
        } else {
            setPostLoginAction(PostLoginAction.CONNECT_TO_EXISTING_RAVE_ACCOUNT);
            resolveAuthentication();
        }
    }

    /**
     * When no authenticator is set, the scene is shown and this method fires no callback on that
     * path.
     */
    private void resolveAuthentication() {

        if (this.authenticator != null) {
            this.authenticator.authenticate(new Authenticator.ResultHandler() {
                @Override
                public void onFailed(String error) {
                    MidaLor.getProgress().dismiss();
                    fireActionResultCallback(LoginResult.LOGIN_FAILED);
                }

                @Override
                public void onAuthenticated(String susiToken, String email, String userName) {
                    // The token is cached before doPostLoginAction so that the action's
                    // getCachedToken calls see it.
                    BigFishLoginProvider.this.cacheToken(susiToken);
                    BigFishLoginProvider.this.userEmail = email;
                    BigFishLoginProvider.this.userName = userName;
                    doPostLoginAction();
                }
            });
        } else {
            ConnectThirdPartyScene scene = new ConnectThirdPartyScene(MidaLor.getManager().getCurrentActivity());
            scene.show();
        }
    }

    /**
     * Called only after a failed sign-in in createNewRaveSession. On success it sets registered
     * and signs in again; on failure it tries the fallback or reports
     * UNABLE_TO_CREATE_NEW_RAVE_SESSION.
     */
    private void registerRaveAccount() {
        isRegistering = true;
        BigfishEntity bfe = new BigfishEntity();
        bfe.setEmail(userEmail);
        bfe.setUsertoken(getCachedToken());

        MidaLor.authenticationManager.registerWithThirdPartyCredentials(THIRD_PARTY_SOURCE, bfe, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException re) {
                if (re != null) {
                    if (hasFallback()) {
                        attemptFallback();
                    } else {
                        fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                    }
                } else {
                    registered = true;
                    createNewRaveSession();
                }
            }
        });
    }

    /**
     * Trace: the first sign-in fails with registered false, so registerRaveAccount runs.
     * Registration succeeds, registered becomes true, and sign-in runs again. If that fails too,
     * registered is true, so the fallback or an error follows instead of another registration.
     */
    protected void createNewRaveSession() {
        isRegistering = false;

        BigfishEntity bfe = new BigfishEntity();
        bfe.setEmail(userEmail);
        bfe.setUsertoken(getCachedToken());

        MidaLor.authenticationManager.signInWithThirdPartyCredentials(THIRD_PARTY_SOURCE, bfe, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException re) {
                if (re != null) {
                    if (registered) {
                        if (hasFallback()) {
                            attemptFallback();
                        } else {
                            fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                        }
                    } else {
                        registerRaveAccount();
                    }
                } else {
                    setBFIDMatches(true);
                    // Passes "susi", the key getCachedToken reads, as a token to keep when the
                    // login manager starts a new session.
                    MidaLor.getManager().getLoginManager().setPreserveTokensOnNewSession(new String[]{"susi"});
                    // Unlike doConnect, which passes true only for guests, the first argument is
                    // always true here.
                    MidaLor.getManager().getLoginManager().updateAccount(true, false,
                            new IOperationManager.IOperationCallback() {
                                @Override
                                public void error(int operation, String message) {
                                    fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT);
                                }

                                @Override
                                public void publishResult(int operation, Object result) {
                                    fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT);
                                }
                            }
                    );
                }
            }
        });
    }

    @Override
    protected void doDisconnectFromExistingRaveAccount(RaveCompletionListener listener) {
        MidaLor.authenticationManager.disconnectThirdParty(THIRD_PARTY_SOURCE, listener);
    }

    @Override
    public void addFriends() {
    }

    /**
     * Completes at once with a null exception, leaving tokens untouched.
     */
    @Override
    public void attemptAutoLogin(RaveCompletionListener listener) {
        // BigFish does not support auto login
        listener.onComplete(null);
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void initSession(Bundle savedInstanceState) {
    }

    /**
     * Depends only on the cached token, not on the SDK session or the match flag.
     */
    @Override
    public boolean isLoggedIn() {
        String token = getCachedToken();
        if (token != null) {
            return true;
        }

        return false;
    }

    /**
     * Local fields and the cached token are cleared before the base logOut runs. LastUsedEmail and
     * BFIDMatches keep their stored values.
     */
    @Override
    public void logOut() {
        userName = null;
        userEmail = null;
        registered = false;
        cacheToken(null);
        super.logOut();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void requestProfile() {
        MidaLor.getManager().getMeManager().getMeThirdParty(THIRD_PARTY_SOURCE, null);
    }

    /**
     * A cached token with a false match flag yields NOT_READY_UID_MISMATCH before any network
     * call. When logged in, the server answers: connected gives READY, adopting the server token
     * if none is cached; not connected gives MISSING_TOKEN without a local token and
     * NOT_RAVE_CONNECTED with one; a fetch error gives MISSING_TOKEN. When not logged in, the same
     * local-token rule applies without a server call.
     */
    @Override
    protected void startReadinessCheck(final RaveReadinessListener listener) {
        if (getBFIDMatches() == false && getCachedToken() != null) {
            safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UID_MISMATCH);
            return;
        }
        if (MidaLor.isLoggedIn()) {
            final String checkedRaveId = MidaLor.getManager().getLoginManager().getCachedRaveID();
            MidaLor.authenticationManager.fetchThirdPartyInfo(THIRD_PARTY_SOURCE,
                    new RaveAuthenticationManager.RaveThirdPartyListener() {

                        @Override
                        public void onComplete(boolean isConnected, String raveId, String bigfishToken, RaveException re) {
                            // A reply for a player who has logged out meanwhile would hand that
                            // player's token to the next one: check again for the current player.
                            if (!TextUtils.equals(checkedRaveId, MidaLor.getManager().getLoginManager().getCachedRaveID())) {
                                startReadinessCheck(listener);
                            } else if (re == null) {
                                if (isConnected) {
                                    // The server token only fills an empty cache; an existing
                                    // local token is kept even if it differs.
                                    if (getCachedToken() == null) {
                                        RaveLog.i(TAG, "Got BF Token from server, using it locally and setting match to true");
                                        setBFIDMatches(true);
                                        cacheToken(bigfishToken);
                                    }

                                    safelyCallReadinessListener(listener, RaveReadyStatus.READY);
                                } else {
                                    if (getCachedToken() == null) {
                                        safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_MISSING_TOKEN);
                                    } else {
                                        safelyCallReadinessListener(listener,
                                                RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED);
                                    }
                                }
                            } else {
                                // A failed fetch is reported as a missing token, whether or not
                                // one is cached locally.
                                safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_MISSING_TOKEN);
                            }
                        }


                    });
        } else {
            safelyCallReadinessListener(listener, getCachedToken() == null ? RaveReadyStatus.NOT_READY_MISSING_TOKEN : RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED);
        }
    }

    /**
     * Stores the action, then runs it now when a token is cached, or after credentials arrive
     * otherwise.
     */
    protected void doLogin(PostLoginAction postLoginAction) {
        setPostLoginAction(postLoginAction);

        String susiToken = getCachedToken();

        if (susiToken != null) {
            doPostLoginAction();
        } else {
            resolveAuthentication();
        }
    }

    /**
     * Read from the app's default preferences under "LastUsedEmail", so it survives logOut;
     * returns null if never set.
     */
    public static String getLastUsedEmailAddress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext());
        return prefs.getString("LastUsedEmail", null);
    }

    public static void setLastUsedEmailAddress(String address) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext());
        // commit() writes synchronously before returning.
        prefs.edit().putString("LastUsedEmail", address).commit();
    }

    /**
     * Null or empty input returns false before the pattern runs; otherwise Android's EMAIL_ADDRESS
     * pattern must match the whole text.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private String getCachedToken() {
        return MidaLor.getManager().getLoginManager().getCachedToken("susi");
    }

    /**
     * logOut passes null through here to clear the token.
     */
    public void cacheToken(String susiToken) {
        MidaLor.getManager().getLoginManager().cacheToken("susi", susiToken);
    }


    /**
     * Uses the Context given to the constructor, unlike the static email helpers, which use the
     * mediator's context.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false when never written. A token cached before any successful link or sign-in
     * therefore makes startReadinessCheck report NOT_READY_UID_MISMATCH.
     */
    private boolean getBFIDMatches() {
        return getPrefs().getBoolean("BFIDMatches", false);
    }

    private void setBFIDMatches(boolean matches) {
        getPrefs().edit().putBoolean("BFIDMatches", matches).commit();
    }

    @Override
    public void setWasUidMismatchToastShown(boolean value) {   }

    @Override
    public boolean wasUidMismatchToastShown() {
        return true;
    }

    /**
     * The type is ignored; every type returns the cached "susi" token.
     */
    @Override
    public String getToken(TokenType type) {return getCachedToken();}

    /**
     * The email comes from default preferences rather than the userEmail field, and the usertoken
     * comes from the no-argument getToken.
     */
    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("email", getLastUsedEmailAddress());
        dict.put("usertoken", getToken());
        return dict;
    }

    @Override
    public String getRaveAuthKey() { return THIRD_PARTY_SOURCE;  }

    @Override
    public String getThirdPartySource() { return THIRD_PARTY_SOURCE; }

}
