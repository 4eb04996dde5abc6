package co.midalor.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveActivity;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveFragmentActivity;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveCoreManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.net.NetworkUtils;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *   All login providers should subclass this class to provide login and share
 *   capabilities in the Rave SDK.
 */
public abstract class LoginProvider {

	private static final String TAG = "LoginProvider";
	
	public enum LoginResult {
		/**
		 * The user logged in. Explicit action was required by the user.
		 */
		LOGGED_IN,
		/**
		 * Login failed
		 */
		LOGIN_FAILED,
		/**
		 * The user logged out. Explicit action was required by the user.
		 */
		LOGGED_OUT,
		/**
		 * The user is connected but signup is required.
		 */
		RAVE_SIGNUP_REQUIRED,
		/**
		 * The publish permission was granted
		 */
		PUBLISH_PERMISSION_GRANTED,
		/**
		 * The publish permission was previously granted but is no longer active
		 */
		PUBLISH_PERMISSION_REVOKED,
		/**
		 * There is no network connection available so we cannot log in
		 */
		NO_NETWORK,
		/**
		 * Login was canceled by the user
		 */
		CANCELED, 
		/**
		 * An unknown error occurred during login process
		 */
		ERROR
	}
	
	public enum TokenType {
		/**
		 * Standard Oauth two token access token
		 */
		TOKEN_ACCESS,
		
		/**
		 * Standard Oauth two token secret token
		 */
		TOKEN_SECRET
	}
	
	public enum PostLoginAction {
		/**
		 * User is informed about successful login, but nothing more happens 
		 */
		NONE,

		/**
		 * User is informed about successful login, and user profile is used to find and connect to an exist RaveUser 
		 */
		CONNECT_TO_EXISTING_RAVE_ACCOUNT,

		/**
		 * User is informed about successful login, and user profile is used to create and connect to a new RaveUser 
		 */
		CREATE_NEW_RAVE_SESSION,

		/**
		 * CONNECT_TO_EXISTING_RAVE_ACCOUNT, followed by CREATE_NEW_RAVE_SESSION if CONNECT_TO_EXISTING_RAVE_ACCOUNT fails
		 */
		CONNECT_FALLBACK_CREATE,

		/**
		 * CREATE_NEW_RAVE_SESSION, followed by CONNECT_TO_EXISTING_RAVE_ACCOUNT if CREATE_NEW_RAVE_SESSION fails
		 */
		CREATE_FALLBACK_CONNECT
	}
	
	public enum PostLoginResult {
		/**
		 * User is informed about successful login, but nothing more happens 
		 */
		NONE,

		/**
		 * User has successfully connected to existing RaveUser 
		 */
		CONNECTED_TO_EXISTING_RAVE_ACCOUNT,
		
		/**
		 * User Profile had data but connection failed
		 */
		UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT,

		/**
		 * User has created and connected to a new RaveUser 
		 */
		CREATED_NEW_RAVE_SESSION,

		/**
		 * User could not create a new RaveUser because the provider UID is already associated with a RaveUser 
		 */
		UNABLE_TO_CREATE_NEW_RAVE_SESSION,

		/**
		 * User Profile had data but connection failed because the provider UID is already connected to a different RaveUser
		 */
		UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED,
		
		/**
		 * User Profile had data but connection failed because the RaveUser is already connected to a different provider UID
		 */
		UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED
	}
	
	public static enum RaveReadyStatus {
		
		/**
		 * Login provider is ready to send social share activity and access social APIs
		 */
		READY,
		
		/**
		 * User is not linked to a Social Network account
		 */
		NOT_READY_MISSING_TOKEN,
		
		/**
		 * User may be linked to a Social Network account, but token is not valid
		 */
		NOT_READY_INVALID_TOKEN,
		
		/**
		 * The linked provider UID does not match the current user
		 */
		NOT_READY_UID_MISMATCH,
		
		/**
		 * User is not connected to a RaveUser
		 */
		NOT_READY_NOT_RAVE_CONNECTED,
		
		/**
		 * Not connected to a network
		 */
		NOT_READY_NO_NETWORK,
		
		/**
		 * Unknown error occurred
		 */
		NOT_READY_UNKNOWN,
		
	}
	
	protected PostLoginAction postLoginAction;

    public PostLoginAction getPostLoginAction() {
		return postLoginAction;
	}
    
	public void setPostLoginAction(PostLoginAction postLoginAction) {
		this.postLoginAction = postLoginAction;
	}

	protected Runnable fallbackRunnable = null;
	
	/**
	 * Guarded by its own monitor in every access below.
	 */
	protected ArrayList<LoginProviderCallbackListener> listeners = new ArrayList<LoginProviderCallbackListener>();
	
	/**
	 * Duplicates are ignored, so each listener gets one callback per event.
	 */
	public void addListener(LoginProviderCallbackListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void removeListener(LoginProviderCallbackListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
    /**
     * Auto-login and the readiness check are started together with no ordering between them. The
     * completion listener goes only to attemptAutoLogin. Friends are added only when readiness
     * reports READY.
     */
    public void onRaveInit(final RaveCompletionListener listener) {
    	attemptAutoLogin(listener);
    	checkReadiness(new RaveReadinessListener() {

			@Override
			public void onComplete(RaveReadyStatus readyStatus) {
				RaveLog.i(TAG, getType() + " " + readyStatus);
				if (readyStatus == RaveReadyStatus.READY) {
					RaveLog.i(TAG, "Updating " + getType() + " friends");
					addFriends();
				}
			}
    		
    	});
    }

	public abstract void addFriends();

    public abstract String getDisplayName();
    
    public abstract boolean isLoggedIn();
    
    protected boolean isReady = false;
    
    protected boolean isServiceAvailable = false;
    
    /**
     * @return The login state. True if the login provider should be able to message or post for the current user.
     */
    public boolean isReady() {
        return isReady;
    }
    
    /**
     * @return True if the user is logged into the underlying service provider (ex - the user is logged into Facebook.com)
     */
    public boolean isServiceAvailable() {
    	return isServiceAvailable;
    }
    
    /**
     * Logs the user into this provider's service using the default post-login action
     */
    public void login() {
    	// The default action tries to connect to an existing RaveUser and creates a new one if
    	// that fails.
    	login(PostLoginAction.CONNECT_FALLBACK_CREATE);
    }
    
    /**
     * Logs the user into this provider's service
     * @param postLoginAction determines any additional actions that occur, or don't occur, after this action completes
     */
    public void login(PostLoginAction postLoginAction) {
    	// Reset per login so a cancel from an earlier attempt does not abort this one.
    	isCanceled = false;
    	if (NetworkUtils.isNetworkConnected()) {
    		// Progress with a cancel handler is shown only when not already ready. Cancelling just
    		// sets isCanceled, which the post-login steps check.
    		if (!isReady()) {
    			String signInMessage = RaveAssetsContext.getInstance().getString(MidaLor.getManager().getMediator().getContext(), "Signing in with ") + getType();

    			MidaLor.getProgress().show(signInMessage, getCancelHandler());
    		}
    		doLogin(postLoginAction);
    	} else {
    		// Without a network, doLogin is never called and listeners get NO_NETWORK with
    		// PostLoginResult.NONE.
    		fireActionResultCallback(LoginResult.NO_NETWORK);
    	}
    }
    
    protected abstract void doLogin(PostLoginAction postLoginAction);
    
    public void logOut() {
    	isReady = false;
    }
    
    public void connectToExistingRaveAccount(boolean force) {

    	doConnect(force);
    }
    
    public abstract void doConnect(boolean force);
    
    /**
     * isReady is cleared only when the disconnect succeeds. The listener is called directly, so it
     * must be non-null.
     */
    public final void disconnectFromExistingRaveAccount(final RaveCompletionListener listener) {
    	RaveCompletionListener disconnectListener = new RaveCompletionListener() {
			
			@Override
			public void onComplete(RaveException error) {
				if (error == null) {
					isReady = false;
				}
				listener.onComplete(error);
			}
    	};
    	doDisconnectFromExistingRaveAccount(disconnectListener);
    }
    
    protected abstract void doDisconnectFromExistingRaveAccount(RaveCompletionListener listener);
    
    public boolean willAttemptAutoLogin() {
    	return false;
    }
    
    public abstract void attemptAutoLogin(RaveCompletionListener completionCallback);
    
    public abstract void initSession(Bundle savedInstanceState);
    
    public abstract void onStart(Activity activity);
    
    public abstract void onStop();
    
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    
    public abstract void onSaveInstanceState(Bundle outState);
    
    public abstract void requestProfile();
    
    /**
     * Default for providers without contacts support: fails at once with an unsupported-operation
     * error. Exceptions from the listener are logged.
     */
    public void fetchContacts(RaveContactsManager.RaveContactsListener listener) {
    	try {
    		listener.onComplete(null, RaveException.exception("Unsupported Operation for this login provider"));
    	} catch(Throwable t) {
    		RaveLog.e(TAG, "An error occured in completion callback for " + listener.getClass().getName() + "", t);
    	}
    }
    
    /**
     * Invite contacts to the app by sending Email or SMS
     * @param contacts The contacts to invite
     * @param invitationMessage The message being sent
     * @param listener Called when the invitation completes or fails
     */
    public void inviteContactsToApp(List<RaveContact> contacts, String invitationMessage, RaveCompletionListener listener) {
    	// Default: fails at once with an unsupported-operation error. Exceptions from the listener
    	// are logged.
    	try {
    		listener.onComplete(RaveException.exception("Unsupported Operation for this login provider"));
    	} catch(Throwable t) {
    		RaveLog.e(TAG, "An error occured in completion callback for " + listener.getClass().getName() + "", t);
    	}
    }
    
    public void shareWithContacts(List<String> ids, String subject, String message, RaveProviderShareRequestsListener listener) {
    	// Default: fails at once with null results and an unsupported-operation error.
    	try {
    		listener.onComplete(null, null, RaveException.exception("Unsupported Operation for this login provider"));
    	} catch(Throwable t) {
    		RaveLog.e(TAG, "An error occured in completion callback for " + listener.getClass().getName() + "", t);
    	}
    }    
    
    public boolean supportsContactsQuery() {
    	return false;
    }
    
    public boolean supportsSharing() {
    	return false;
    }
    
    public String getExternalIdForShareInstall() { return null; }
    
    public void clearExternalIdForShareInstall() {
    	
    }
    
    protected void fireActionResultCallback(LoginResult loginResult) {
    	fireActionResultCallback(loginResult, PostLoginResult.NONE);
    }
    
    protected void fireActionResultCallback(LoginResult loginResult, PostLoginResult postLoginResult){
    	
    	// Only a login that created or connected a RaveUser marks the provider ready and detaches
    	// any share-install gift key. Other results leave isReady as it was.
    	if (loginResult == LoginResult.LOGGED_IN && 
    			(postLoginResult == PostLoginResult.CREATED_NEW_RAVE_SESSION ||
    			postLoginResult == PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT
    			)) {
        	onSuccessfulConnection();
        }
    	
        // Dismissed for every result, including NO_NETWORK and CANCELED, even when no progress was
        // shown.
        MidaLor.getProgress().dismiss();
        ArrayList<LoginProviderCallbackListener> listenersCopy;
        // Listeners are called while the monitor is held. A listener that removes itself on this
        // thread changes the list, not the copy being iterated. Other threads' add/remove calls
        // wait until all callbacks return.
        synchronized (listeners) {
        	listenersCopy = new ArrayList<LoginProviderCallbackListener>(listeners);
        	for (LoginProviderCallbackListener listener : listenersCopy) {
        		listener.onLoginResult(this, loginResult, postLoginResult);
        	}
        }

    }
    
    protected void fireProfileCallback(LoginProviderProfile profile) {
        ArrayList<LoginProviderCallbackListener> listenersCopy;
        synchronized (listeners) {
        	listenersCopy = new ArrayList<LoginProviderCallbackListener>(listeners);
        	for (LoginProviderCallbackListener listener : listenersCopy) {
        		listener.onProfileRetrieved(profile);
        	}
        }
    }
    
    protected String generateUserName(EnterType type) {
		// Enum constant name followed by the current epoch milliseconds, e.g. constant A at 1234
		// ms gives "A1234". Two calls in the same millisecond give the same name.
		return type.name() + System.currentTimeMillis();
	}
    
    /**
     * A method to indicate if this login provider type would support requesting publish permission
     * @return true by default if this provider is not requesting any type of permission, override if it is
     */
    public boolean hasPublishPermission() {
    	// Providers that never request permissions report true. Those that do must override this.
    	return true;
    }
    
    public boolean requestPublishPermission() {
		return requestPublishPermission(null);
	}
    
    public boolean requestPublishPermission(Runnable thenRun) {
    	// Default does nothing and ignores thenRun.
    	return false;
    }
    
    public abstract String getType();
    
    /**
     * Runs the step chosen by getPostLoginAction(). For the two fallback modes, the second step is
     * stored in fallbackRunnable before the first step starts, so a subclass can call
     * attemptFallback() when that first step fails. Each branch is expected to end in one
     * fireActionResultCallback. A null action reaches the final else and reports LOGGED_IN with no
     * post-login result.
     */
    protected void doPostLoginAction() {

    	final PostLoginAction postLoginAction = getPostLoginAction();
    	
    	// Cleared first so a second step left over from an earlier login can never run after this
    	// one.
    	fallbackRunnable = null;
    	
    	if (postLoginAction == PostLoginAction.CREATE_NEW_RAVE_SESSION) {
    		createNewRaveSession(); // this will fireActionResultCallback 
    		
    	} else if (postLoginAction == PostLoginAction.CONNECT_TO_EXISTING_RAVE_ACCOUNT) {
    		connectToExistingRaveAccount(forceConnectPostLogin); // this will fireActionResultCallback 
    		
    	} else if (postLoginAction == PostLoginAction.CONNECT_FALLBACK_CREATE) {
    		fallbackRunnable = new Runnable() {
				
				@Override
				public void run() {
					// The runnable clears itself before acting, so a failure inside the second
					// step finds no fallback and reports instead of retrying.
					fallbackRunnable = null;
		    		// Checked again because the user may cancel the progress dialog while the
		    		// first step is still running.
		    		if (isCanceled()) {
						fireActionResultCallback(LoginResult.CANCELED);
		    		} else {
		    			createNewRaveSession(); // this will fireActionResultCallback 
		    		}
					
				}
			};
			if (isCanceled()) {
				fireActionResultCallback(LoginResult.CANCELED);
			} else {
				// The first connect attempt here is never forced. Only the fallback in
				// CREATE_FALLBACK_CONNECT passes forceConnectPostLogin.
				doConnect(false); // this will fireActionResultCallback 
			}
    		
    	} else if (postLoginAction == PostLoginAction.CREATE_FALLBACK_CONNECT) {
    		fallbackRunnable = new Runnable() {
				
				@Override
				public void run() {
					fallbackRunnable = null;
		    		if (isCanceled()) {
						fireActionResultCallback(LoginResult.CANCELED);
		    		} else {
		    			doConnect(forceConnectPostLogin); // this will fireActionResultCallback 
		    		}
				}
			};
			if (isCanceled()) {
				fireActionResultCallback(LoginResult.CANCELED);
			} else {
				createNewRaveSession(); // this will fireActionResultCallback 
			}
    		
    	} else {
    		fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.NONE);
    	}
    	
    }
    abstract protected void createNewRaveSession();
    
    protected boolean forceConnectPostLogin = false;
    
	protected boolean hasFallback() {
		return fallbackRunnable != null;
	}
	
	/**
	 * Runs the stored second step at most once. The field is nulled before run(), so a re-entrant
	 * call from inside the runnable does nothing.
	 */
	protected void attemptFallback() {
		if (fallbackRunnable != null) {
			Runnable r = fallbackRunnable;
			fallbackRunnable = null;
			r.run();
		}
	}
	
	public String getToken() {
		// Defaults to the access token. Providers that do not override getToken(TokenType) return
		// null.
		return getToken(TokenType.TOKEN_ACCESS);
	}
	
	public String getToken(TokenType tokenType) {
		return null;
	}
	
	public void useExistingToken(TokenType tokenType, String token) {
		
	}
	
	protected void cacheToken(String type, String token) {
		MidaLor.getManager().getLoginManager().cacheToken(type, token);
	}
	
	protected String getCachedToken(String type) {
		return MidaLor.getManager().getLoginManager().getCachedToken(type);
	}
	
	public String getThirdPartySource() {
		return null;
	}
	
	public Map<String, ?> getRaveAuthDictionary() {
		return null;
	}
	
	public String getRaveAuthKey() {
		return null;
	}
	
	public interface RaveReadinessListener {
		public void onComplete(RaveReadyStatus status);
	}
	
	/**
	 * Wraps the subclass check so isReady always tracks the last reported status. An exception
	 * from the listener is logged, not propagated.
	 */
	public void checkReadiness(final RaveReadinessListener listener) {
		startReadinessCheck(new RaveReadinessListener() {
			
			@Override
			public void onComplete(RaveReadyStatus readyStatus) {
				// Every status other than READY clears isReady, and this happens before the
				// caller's listener runs so it sees the new state.
				isReady = readyStatus == RaveReadyStatus.READY;
				try {
					listener.onComplete(readyStatus);
				} catch(Throwable t) {
					RaveLog.e(TAG, "An error occured inside the onReadyStatus() callback of " + listener.getClass().getName(), t);
				}
			}
		});
	}
	
	/**
	 * Each call returns a new handler. Cancelling only sets isCanceled and does not stop work
	 * already in flight.
	 */
	public RaveProgressDisplay.CancelHandler getCancelHandler() {
		return new RaveProgressDisplay.CancelHandler() {
			
			@Override
			public void onCancel() {
				cancel();
			}
			
		};
	}
	
	protected void safelyCallReadinessListener(RaveReadinessListener listener, RaveReadyStatus status) {
		try {
			listener.onComplete(status);
		} catch (Throwable t) {
			RaveLog.e(TAG, "Error calling onComplete callback for check" + getType() + "Readiness for callback " + listener.getClass().getName(), t);
		}
	}
	
	protected abstract void startReadinessCheck(RaveReadinessListener listener);

	protected boolean isCanceled;
	
	protected void cancel() {
		isCanceled = true;
	}
	
	protected boolean isCanceled() {
		return isCanceled;
	}
	
	protected boolean wasUidMismatchPopupShown;
	
	/**
	 * Setter and getter names say toast, but both use the wasUidMismatchPopupShown flag.
	 */
	public void setWasUidMismatchToastShown(boolean wasUidMismatchToastShown) {
		this.wasUidMismatchPopupShown = wasUidMismatchToastShown;
	}
	
	public boolean wasUidMismatchToastShown() {
		return wasUidMismatchPopupShown;
	}
	
	public void removeScheduledTasks() {
		// does nothing by default
	}
	
	protected void startActivityForResult(Intent intent, final int requestCode) {
		// Results are routed through the first available host: the top non-dialog scene view, then
		// a Rave activity, then a proxy activity over any other current activity. With no current
		// activity and no scene view this throws.
		Activity topActivity = MidaLor.getManager().getCurrentActivity();
		SceneContextView v = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
		if (v != null) {
			v.getSceneContext().startActivityForResult(intent, requestCode);
		} else if (topActivity != null && (topActivity instanceof RaveActivity || topActivity instanceof RaveFragmentActivity)) {
			topActivity.startActivityForResult(intent, requestCode);
		} else if (topActivity != null) {
			// The proxy listener forwards every result it receives, whatever its code. It removes
			// itself only when the result for this requestCode arrives.
			RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
				
				@Override
				public void onActivityResult(int idCode, int resultCode, Intent data) {
					LoginProvider.this.onActivityResult(idCode, resultCode, data);
					if (requestCode == idCode) {
						RaveSceneContext.removeProxyResultListener(this);
					}
				}
			});
			RaveSceneContext.startProxyActivityForResult(topActivity, intent, requestCode);
		} else {
			throw new RuntimeException("No context available!");
		}
	}
	
	public void startIntentSenderForResult (IntentSender intent, final int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		// Same routing order as startActivityForResult, for IntentSender requests.
		Activity topActivity = MidaLor.getManager().getCurrentActivity();
		SceneContextView v = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
		if (v != null) {
			v.getSceneContext().startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		} else if (topActivity != null && (topActivity instanceof RaveActivity || topActivity instanceof RaveFragmentActivity)) {
			topActivity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		} else if (topActivity != null) {
			// Forwards every result and removes itself only once the result for this requestCode
			// arrives.
			RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
				
				@Override
				public void onActivityResult(int idCode, int resultCode, Intent data) {
					LoginProvider.this.onActivityResult(idCode, resultCode, data);
					if (requestCode == idCode) {
						RaveSceneContext.removeProxyResultListener(this);
					}
				}
			});
			RaveSceneContext.startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(), intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		} else {
			throw new RuntimeException("No context available!");
		}
	}
	
	protected IOperationManager.IOperationCallback createCompletionCallback(final String tag, 
			final RaveCompletionListener listener) {
		// The result object is ignored. Success is reported as a null exception, and errors are
		// turned into a RaveException from the code and message.
		return new IOperationManager.IOperationCallback() {

			@Override
			public void publishResult(int resultCode, Object object) {
				callSafely(tag, listener, null);
			}

			@Override
			public void error(int resultCode, String message) {
				callSafely(tag, listener, RaveCoreManager.createException(resultCode, message));
			}
		};
	}
	
	protected void callSafely(String tag, RaveCompletionListener listener, RaveException ex) {
		// A null listener makes this a no-op. Exceptions thrown by the listener are logged under
		// the caller's tag.
		if (listener == null) {
			return;
		}
		try {
			listener.onComplete(ex);
		} catch (Throwable t) {
			RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
		}
	}
	
	protected void callSafely(String tag, RaveUsersManager.RaveUsersListener listener, List<RaveUser> users, RaveException ex) {
		if (listener == null) {
			return;
		}
		try {
			listener.onComplete(users, ex);
		} catch (Throwable t) {
			RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
		}
	}
	
	protected void callSafely(String tag, RaveContactsManager.RaveContactsListener listener, List<RaveContact> contacts, RaveException ex) {
		if (listener == null) {
			return;
		}
		try {
			listener.onComplete(contacts, ex);
		} catch (Throwable t) {
			RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
		}
	}

	/**
	 * Marks the provider ready. If a share-install external id exists, its gift key is detached
	 * and the id cleared, so this happens once per id.
	 */
	protected void onSuccessfulConnection() {
    	isReady = true;
    	String externalServiceId = getExternalIdForShareInstall();
    	if (externalServiceId != null) {
    		MidaLor.giftsManager.detachGiftKeyForExternalId(externalServiceId, getType(), null);
    		clearExternalIdForShareInstall();
    	}
    }

}
