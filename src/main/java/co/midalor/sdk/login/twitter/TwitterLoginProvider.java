/*
 * Logs a user in with Twitter and ties that login to a Rave session or account through the SDK's
 * manager objects. doLogin builds a TwitterWrapper and runs its OAuth authorize dialog; on success
 * it stores the access token and secret in the base token cache and in a private preferences file,
 * saves the Twitter user id in default preferences, then hands off to the post-login action.
 * createNewRaveSession tries to create a session, registers the user once through signUp if that
 * fails, then retries. doConnect links the Twitter account when already logged in, or logs in
 * first. Outcomes reach callers through fireActionResultCallback, and startReadinessCheck compares
 * the server's Twitter uid with the cached one.
 */
package co.midalor.sdk.login.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import co.midalor.sdk.R;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.system.IOperationManager.IOperationCallback;
import co.midalor.sdk.system.RaveMeManager;
import co.midalor.sdk.system.RaveSessionManager.SessionState;
import co.midalor.sdk.system.RaveSessionManager.SessionsOperationCallback;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.system.net.action.v2.me.pojo.ContainerForMeTwitterEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.ContainerForPostTwitterResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.TwitterEntity;
import co.midalor.util.logger.RaveLog;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginProvider extends LoginProvider {

    public static final String TYPE = "Twitter";
    private static final String TAG = TwitterLoginProvider.class.getSimpleName();

    public static final String DISPLAY_NAME = "Twitter";

    /**
     * Cache keys passed to the inherited cacheToken/getCachedToken; createNewRaveSession also
     * hands them to setPreserveTokensOnNewSession.
     */
    public static final String TOKEN_KEY_ACCESS_KEY = "TwitterKey";
    public static final String TOKEN_KEY_SECRET = "TwitterSecret";

    private LoginProviderProfile cachedProfile;

    /**
     * Key for the Twitter user id in the app's default preferences, which clearCache does not
     * touch, so logOut leaves this value in place.
     */
    private static final String SHARED_PREF_KEY_TWUID = "co.midalor.login.TwitterLoginProvider.twuid";
    private TwitterWrapper wrapper;
    private RequestToken requestToken;

    private String twitterUrl;
    private String twitterKey;
    private String twitterSecret;

    /**
     * Set by signUp and cleared when a session flow starts, so a second CREATE_SESSION failure
     * stops instead of registering again.
     */
    private boolean isRegistering = false;
    /**
     * Guards the CONNECT_FALLBACK_CREATE path in doLogin so a login already in progress is not
     * logged out and restarted; every authorize callback except a TwitterException in onComplete
     * clears it.
     */
    private boolean isLoggingIn = false;

    private Context context;

    /**
     * Keys in the private "TwitterLoginProvider" preferences file; isConnected needs both present
     * and doLogin restores them into a new wrapper.
     */
    private static final String TWITTER_ACCESS_KEY = "TWITTER_ACCESS_KEY";
    private static final String TWITTER_ACCESS_SECRET = "TWITTER_ACCESS_SECRET";

    /**
     * Opened lazily in doLogin from the current activity, so isConnected and clearCache do nothing
     * useful before the first login attempt.
     */
    private SharedPreferences mTwitterPreferences;

    public TwitterLoginProvider(Context context) {
        this(context, null, null, null);
    }

    /**
     * Each null argument is replaced by its RaveSettings entry, so the one-argument constructor
     * uses the configured callback URL and consumer key and secret. The context is kept for
     * reading and writing the cached Twitter user id.
     */
    public TwitterLoginProvider(Context context, String twitterUrl, String twitterKey, String twitterSecret) {
        this.context = context;
        cachedProfile = null;
        isRegistering = false;

        if (twitterUrl == null) {
        	twitterUrl = RaveSettings.get("RaveTWCallbackURL");
        }

        if (twitterKey == null) {
        	twitterKey = RaveSettings.get("RaveTWConsumerKey");
        }

        if (twitterSecret == null) {
        	twitterSecret = RaveSettings.get("RaveTWConsumerSecret");
        }

        initTwitter(twitterKey, twitterSecret);
        this.twitterUrl = twitterUrl;
    }

    @Override
    public void attemptAutoLogin(RaveCompletionListener listener) {
        // stubbed out
        listener.onComplete(null);
    }

    @Override
    public String getDisplayName() {
    	return DISPLAY_NAME;
    }

    private void signUp() {
        isRegistering = true;
        // verifyCredentials is a blocking network call, so it runs on its own thread. A
        // TwitterException counts as a failed sign-up, reported on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    User user = wrapper.getTwitter().verifyCredentials();
                    RaveLog.i(TAG, "Twitter Screen Name is " + user.getScreenName());
                    // Registration reports back through the session callback installed by
                    // createNewRaveSession, whose SIGN_UP success then retries createSession.
                    MidaLor.getManager().getAuthManager().registerNewUser(EnterType.TWITTER, user.getName());
                } catch (TwitterException e) {
                	RaveLog.e(TAG, "Error Verifying Twitter credentials", e);
                	new Handler(Looper.getMainLooper()).post(new Runnable() {
                		@Override
                		public void run() {
                			if (hasFallback()) {
                				attemptFallback();
                			} else {
                				fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
                			}
                		}
                	});
                }
            }
        }.start();
    }

    @Override
    public void doConnect(final boolean force) {
    	// Reset before the progress dialog opens, so a cancel from an earlier attempt does not
    	// affect this one.
    	isCanceled = false;
		MidaLor.getProgress().show(RaveAssetsContext.getInstance().getString(MidaLor.getManager().getMediator().getContext(), "Connecting with ") + getType(), getCancelHandler());
    	if (isLoggedIn()) {
    		isRegistering = false;
            // Computed per call and copied into a final local so the callback can read it: an
            // anonymous Rave user gets updateAccount's first flag set to true.
            boolean isLoggingIn = false;
    		if (MidaLor.getManager().getLoginManager().isAnonymous()) {
    			isLoggingIn = true;
    		}
            final boolean fIsLoggingIn = isLoggingIn;
    		RaveMeManager mgr = MidaLor.getManager().getMeManager();
    		mgr.setOperationCallback(new IOperationCallback(){
    			@Override
    			public void publishResult(int operationCode, Object resultObj) {
    				// Only this result type goes on to updateAccount; any other result fires no
    				// callback from here.
    				if (resultObj instanceof ContainerForPostTwitterResponseEntity) {
    					RaveLog.i(TAG, "Successfuly connected rave account to twitter");
	    				MidaLor.getManager().getLoginManager().updateAccount(fIsLoggingIn, false, new IOperationCallback(){
		    	    		@Override
		    	    		public void publishResult(int operationCode, Object resultObj) {
		    	    			fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT);
		    	    		}
		    	
		    	    		@Override
		    	    		public void error(int errorCode, String message) {
		    	    			fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT);
		    	    		}
		    	    	});
    				}
    			}
    	
    			@Override
    			public void error(int errorCode, String message) {
					RaveLog.e(TAG, "Error " + message);
    				// A fallback, when one exists, takes priority over every error code.
    				if (hasFallback()) {
    					attemptFallback();
    				} else {
		    			LoginResult result = LoginResult.LOGGED_IN;
		    			PostLoginResult postLoginResult = null;
		    			// Two codes become LoginResult.ERROR with a specific reason; any other
		    			// code keeps LOGGED_IN with UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT.
		    			// For example, 445 gives ERROR with
		    			// UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED, and 500 gives LOGGED_IN with
		    			// the generic reason.
		    			if (errorCode == 442) {
		    				postLoginResult = PostLoginResult.UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED;
		    			} else if (errorCode == 445) {
		    				postLoginResult = PostLoginResult.UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED;
		    			}
		    			if (postLoginResult == null) {
		    				postLoginResult = PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT;
		    			} else {
		    				result = LoginResult.ERROR;
		    			}
		    			fireActionResultCallback(result, postLoginResult);
    				}
    			}
            });
    		// The callback must be installed before this call, since connectTwitter reports
    		// through the manager's current operation callback.
    		mgr.connectTwitter(force);
    	} else {
			RaveLog.i(TAG, "Connect requested when not logged in");
    		// doLogin takes no force argument, so the flag is stored before login runs with
    		// CONNECT_TO_EXISTING_RAVE_ACCOUNT as its follow-up action.
    		forceConnectPostLogin = force;
    		doLogin(PostLoginAction.CONNECT_TO_EXISTING_RAVE_ACCOUNT);
    	}
    }

	@Override
	protected void doDisconnectFromExistingRaveAccount(RaveCompletionListener listener) {
		RaveMeManager mgr = MidaLor.getManager().getMeManager();
		// The operation callback is set before disconnectTwitter so the result goes to this
		// listener.
		mgr.setOperationCallback(createCompletionCallback(TAG, listener));
		mgr.disconnectTwitter();
	}

    @Override
    protected void doLogin(PostLoginAction postLoginAction) {
    	// Stored first so doPostLoginAction, run from onComplete, knows what to do once
    	// authorization succeeds.
    	setPostLoginAction(postLoginAction);
        Context curContext = MidaLor.getManager().getCurrentActivity();
        
    	if (mTwitterPreferences == null){
        	mTwitterPreferences = curContext.getSharedPreferences("TwitterLoginProvider", Context.MODE_PRIVATE);
        }
    	
    	if (wrapper == null) {
			RaveLog.i(TAG, "Created new twitter wrapper");
            wrapper = new TwitterWrapper(curContext, R.drawable.ic_launcher, twitterKey, twitterSecret);
            // Tokens saved by an earlier login are put back into the new wrapper, so authorize can
            // start from them.
            if (isConnected()){
        		wrapper.setOAuthAccessToken(mTwitterPreferences.getString(TWITTER_ACCESS_KEY,null), mTwitterPreferences.getString(TWITTER_ACCESS_SECRET,null));

            }
    	} else {
    		if (postLoginAction == PostLoginAction.CONNECT_FALLBACK_CREATE && !isLoggingIn) {
    			isLoggingIn = true;
    			// logOut clears both token caches and nulls the wrapper, which is why a new
    			// wrapper is built right after it.
    			logOut();
    			wrapper = new TwitterWrapper(curContext, R.drawable.ic_launcher, twitterKey, twitterSecret);
    		}
    	}
    	
    	wrapper.authorize(MidaLor.getManager().getCurrentActivity(), twitterUrl, new TwitterWrapper.DialogListener() {
        	
            public void onComplete(Bundle values) {
				RaveLog.i(TAG, "Twitter Login Complete!");
            	isLoggingIn = false;
                try {
                    AccessToken token = wrapper.getTwitter().getOAuthAccessToken();
                    cacheAccessToken(token.getToken());
                    cacheSecretToken(token.getTokenSecret());
                    // Tokens go to two stores: the base cache read by getToken and
                    // startReadinessCheck, and the private preferences read by isConnected. commit
                    // writes synchronously before the post-login action runs.
                    mTwitterPreferences.edit().putString(TWITTER_ACCESS_KEY, token.getToken()).putString(TWITTER_ACCESS_SECRET, token.getTokenSecret()).commit();

                    // The numeric Twitter id is turned into a string and cached for
                    // startReadinessCheck to compare against the server's record.
                    onTwitterUserIdRetrieved("" + wrapper.getTwitter().getId());

                    doPostLoginAction();
                } catch (TwitterException e) {
                	RaveLog.e(TAG, "Unable to get Twitter Access Token", e);
                    fireActionResultCallback(LoginResult.LOGIN_FAILED);
                }
            }

            public void onTwitterError(TwitterError e) {
				RaveLog.e(TAG, "Twitter Error", e);
            	// Errors wipe the stored tokens and log the wrapper out, while onCancel below
            	// leaves both in place.
            	clearCache();
                isLoggingIn = false;
                if (wrapper != null){
                	wrapper.logout();
                }
                fireActionResultCallback(LoginResult.ERROR);
            }

            public void onError(DialogError e) {
				RaveLog.e(TAG, "Dialog Error", e);
            	clearCache();
            	isLoggingIn = false;
                if (wrapper != null){
                	wrapper.logout();
                }
                fireActionResultCallback(LoginResult.ERROR);
            }

            public void onCancel() {
				RaveLog.i(TAG, "Twitter Login Canceled");
            	isLoggingIn = false;
                fireActionResultCallback(LoginResult.CANCELED);
            }
        });

    }
    
    @Override
    public void logOut(){
    	// Both stores are emptied: the base token cache here and the private preferences through
    	// clearCache.
    	cacheAccessToken(null);
        cacheSecretToken(null);
        setWasUidMismatchToastShown(false);
        clearCache();
        if (wrapper == null){
        	// A wrapper is built only so its logout can run; it is set to null afterwards either
        	// way, so the next doLogin creates a new one.
        	wrapper = new TwitterWrapper(MidaLor.getManager().getCurrentActivity(), R.drawable.ic_launcher, twitterKey, twitterSecret);
        }
        try {
        	// Failures here are logged and swallowed, so super.logOut always runs.
        	wrapper.logout();
        } catch (Exception e){
			RaveLog.e(TAG, "Error logging out of twitter", e);
        }
        wrapper = null;
        super.logOut();
    }
    
	private void clearCache() {
		if (mTwitterPreferences != null) mTwitterPreferences.edit().clear().commit();
	}
    
    @Override
	public void initSession(Bundle savedInstanceState) {
	}

	@Override
	public void onStart(Activity activity) {
		// Marks the service available whenever an activity starts; nothing in this class sets it
		// back.
		isServiceAvailable = true;
	}

	@Override
	public void onStop() {
		RaveLog.d(TAG, "Twitter lp, onStop");
		// An authorize dialog still open when the activity stops is dismissed along with the SDK
		// progress indicator.
		if (wrapper != null && wrapper.getTwitterAccessDialog() != null) {
            RaveLog.d(TAG, "Twitter lp, dismissing dialog");
            wrapper.getTwitterAccessDialog().dismiss();
            MidaLor.getProgress().dismiss();
        }
    }

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
    
    @Override
    public void requestProfile() {
    	try {
    		// Blocks the calling thread on a network call; the returned user is discarded and
    		// failures are only logged.
    		wrapper.getTwitter().verifyCredentials();
    	} catch (TwitterException e){
			RaveLog.e(TAG, "Error Verifying Twitter credentials", e);
    	}
    }
    
    public void initTwitter(String twitterKey, String twitterSecret) {

    	this.twitterKey = twitterKey;
    	this.twitterSecret = twitterSecret;

    }

    public boolean isConnected(){
    	// True only after doLogin has opened the preferences and both the key and the secret are
    	// saved; an empty string still counts as present.
    	return (mTwitterPreferences != null && (mTwitterPreferences.getString(TWITTER_ACCESS_KEY, null) != null) &&
    			 mTwitterPreferences.getString(TWITTER_ACCESS_SECRET, null) != null);
    }

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean isLoggedIn() {
		return getToken() != null;
	}

	/**
	 * Empty hook called after a session is created and the account update succeeds.
	 */
	protected void onPostRaveSessionCreated() {
	}


	@Override
	protected void createNewRaveSession() {
		// Session flow: createSession runs first. On the first CREATE_SESSION failure, signUp
		// registers the user, and SIGN_UP success retries createSession. A second CREATE_SESSION
		// failure sees isRegistering true and goes to fallback or reports failure instead of
		// looping. Each flow starts with isRegistering cleared.
		isRegistering = false;
		MidaLor.getManager().getAuthManager().setSessionCallbackListener(new SessionsOperationCallback() {
			@Override
			public boolean actionSuccess(SessionState state, Object result) {
				if (state == SessionState.SIGN_UP) {
					// Registration succeeded, so session creation is tried again with
					// isRegistering still true.
					MidaLor.getManager().getAuthManager().createSession(EnterType.TWITTER);
				}
				if (state == SessionState.CREATE_SESSION) {
			        RaveLog.i(TAG, "Create Session Success");
			        MidaLor.getManager().getLoginManager().setPreserveTokensOnNewSession(TOKEN_KEY_ACCESS_KEY, TOKEN_KEY_SECRET);
					MidaLor.getManager().getLoginManager().updateAccount(true, false, new IOperationCallback() {
				    	@Override
				    	public void publishResult(int operationCode, Object resultObj) {
				    		fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CREATED_NEW_RAVE_SESSION);
				    		onPostRaveSessionCreated();
				    	}
		
				    	@Override
				    	public void error(int errorCode, String message) {
				    		fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
				    	}
				    });
				}
				// Both callback methods return false for every state.
				return false;
			}
	
			@Override
			public boolean actionFailed(SessionState state, String message, int code) {
				// A failed registration ends in fallback or UNABLE_TO_CREATE_NEW_RAVE_SESSION with
				// no further retry.
				if (state == SessionState.SIGN_UP) {
			        RaveLog.i(TAG, "Sign Up Failed!");
	    			if (hasFallback()) {
	    				attemptFallback();
	    			} else {
	    				fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
	    			}
				}
				if (state == SessionState.CREATE_SESSION) {
			        RaveLog.i(TAG, "Create Session Failed");
					// isRegistering is reset when a session flow starts, in the constructor and
					// in the logged-in branch of doConnect.
					if (!isRegistering) {
				        signUp();
					} else {
				        RaveLog.i(TAG, "Can't register.");
		    			if (hasFallback()) {
		    				attemptFallback();
		    			} else {
		    				fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
		    			}
					}
				}
				return false;
			}
		});
		// Starts the flow after the listener is in place; the first outcome arrives as a
		// CREATE_SESSION success or failure.
		MidaLor.getManager().getAuthManager().createSession(EnterType.TWITTER);
	}

    @Override
	protected void startReadinessCheck(final RaveReadinessListener listener) {
    	// Status ladder: no access token or secret gives MISSING_TOKEN; no cached uid gives
    	// INVALID_TOKEN; otherwise the server record decides. A request error also gives
    	// INVALID_TOKEN, and an unexpected result type gives UNKNOWN.
    	if (getToken(TokenType.TOKEN_ACCESS) != null && getToken(TokenType.TOKEN_SECRET) != null) {
    		if (getCachedTwitterUserId() == null) {
    			safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_INVALID_TOKEN);
    			return;
    		}
    		MidaLor.getManager().getMeManager().setOperationCallback(new IOperationCallback() {
	            @Override
	            public void publishResult(int operationCode, Object result) {
	                if (result instanceof ContainerForMeTwitterEntity) {
	                	TwitterEntity twEntity = ((ContainerForMeTwitterEntity)result).getTwitter();
	                	co.midalor.sdk.system.dao.User user = ((ContainerForMeTwitterEntity)result).getUser();
	                	if (!twEntity.isConnected()) {
	                		safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED);
	                	} else {
	                		// If no uid is cached by this point, the server's uid is stored, so
	                		// the comparison below then matches and reports READY.
	                		if (getCachedTwitterUserId() == null) {
	                			onTwitterUserIdRetrieved(user.getTwUid());
	                		}
	                		// A cached uid of 12345 against a server uid of 67890 gives
	                		// NOT_READY_UID_MISMATCH; equal strings give READY.
	                		if (user.getTwUid().equals(getCachedTwitterUserId())) {
	                			safelyCallReadinessListener(listener, RaveReadyStatus.READY);
	                		} else {
	                    		safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UID_MISMATCH);
	                		}
	                	}
	                } else {
	        			safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_UNKNOWN);
	                }
	            }
	
	            @Override
	            public void error(int code, String errorMessage) {
	            	safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_INVALID_TOKEN);
	            }
	        });
    		// The request carries the cached uid, and the callback above must already be set to
    		// receive its result.
    		MidaLor.getManager().getMeManager().getMeTwitter(getCachedTwitterUserId());
    	} else {
    		safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_MISSING_TOKEN);
    	}
	}
    
    private void onTwitterUserIdRetrieved(String twuid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so a readiness check right after login sees the new id.
        prefs.edit().putString(SHARED_PREF_KEY_TWUID, twuid).commit();
    }
    
    private String getCachedTwitterUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(SHARED_PREF_KEY_TWUID, null);
    }

	@Override
	public void addFriends() {
	}

	public void cacheAccessToken(String token) {
		cacheToken(TOKEN_KEY_ACCESS_KEY, token);
	}

	public void cacheSecretToken(String token) {
		cacheToken(TOKEN_KEY_SECRET, token);
	}

	@Override
	public String getToken(TokenType type) {
		if (type == TokenType.TOKEN_ACCESS) {
			return getCachedToken(TOKEN_KEY_ACCESS_KEY);
		} else if (type == TokenType.TOKEN_SECRET) {
			return getCachedToken(TOKEN_KEY_SECRET);
		}
		return null;
	}

}
