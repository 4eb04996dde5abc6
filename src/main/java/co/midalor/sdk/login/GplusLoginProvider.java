/*
 * Logs in with a Google OAuth token taken from the device's first Google account through
 * AccountManager, then uses that token to open a backend session or link the Google+ identity to
 * the current account. doLogin stores the post-login action, fetches the token asynchronously,
 * caches it under TOKEN_KEY and runs doPostLoginAction. doConnect,
 * doDisconnectFromExistingRaveAccount, createNewRaveSession and startReadinessCheck each set a
 * callback on a shared manager before starting its request, because a manager reports each request
 * to the callback set just before it. Each login or connect outcome ends in
 * fireActionResultCallback with a LoginResult and usually a PostLoginResult. accountName and
 * isRegistering are state shared by the login, the session callbacks and requestProfile.
 */
package co.midalor.sdk.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveMeManager;
import co.midalor.sdk.system.RaveSessionManager;
import co.midalor.sdk.system.RaveSessionManager.SessionState;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.util.logger.RaveLog;

import java.io.File;

/**
 * Google+ login without Play Services: the Google token comes from the device's first Google account
 * through Android's AccountManager. Sessions, registration and the account link use the backend's
 * gplus endpoints; posts go through the Google+ app.
 */
public class GplusLoginProvider extends LoginProvider implements GplusPluginFeatures {

	private static final String TAG = "GplusLoginProvider";

	public static final String TYPE = "Google+";
	/**
	 * RaveMeManager.connectGplus reads the login manager's token cache under the same string
	 * "Google+", so this key and that one must stay equal.
	 */
	public static final String TOKEN_KEY = "Google+";

	private static final String ACCOUNT_TYPE = "com.google";
	/**
	 * The "oauth2:" prefix makes AccountManager issue an OAuth2 access token for the listed scope
	 * rather than a legacy token.
	 */
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	/**
	 * postTextWithImage targets only this package, so the share fails with
	 * ActivityNotFoundException when that app is not installed.
	 */
	private static final String GPLUS_PACKAGE = "com.google.android.apps.plus";

	private Context context;
	/**
	 * Set only by doLogin from the first account. It stays null until a login has run on this
	 * instance, so requestProfile then reports null and createNewRaveSession generates a user name
	 * instead.
	 */
	private String accountName;
	/**
	 * Lets a CREATE_SESSION failure trigger registration only once per createNewRaveSession run,
	 * which stops a create, register, create loop.
	 */
	private boolean isRegistering;
	private boolean hasPlayServicesError;

	public GplusLoginProvider(Context context) {
		this.context = context;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getDisplayName() {
		return TYPE;
	}

	/**
	 * Checks only that a token is cached, not that it is still valid. startReadinessCheck asks the
	 * backend for that.
	 */
	@Override
	public boolean isLoggedIn() {
		return getToken() != null;
	}

	@Override
	public String getToken(TokenType tokenType) {
		// The tokenType argument is ignored: only one Google token is kept.
		return getCachedToken(TOKEN_KEY);
	}

	@Override
	public boolean hasUnregisteredKeyHashError() {
		return false;
	}

	/**
	 * True when the last login found no Google account service on the device.
	 */
	@Override
	public boolean hasPlayServicesError() {
		return hasPlayServicesError;
	}

	@Override
	protected void doLogin(PostLoginAction postLoginAction) {
		// Stored before the token request starts, so doPostLoginAction knows what to do when the
		// asynchronous callback reaches it.
		setPostLoginAction(postLoginAction);
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		// Recomputed on every login, so a later login that finds an account clears the flag.
		hasPlayServicesError = accounts.length == 0;
		if (hasPlayServicesError) {
			fireActionResultCallback(LoginResult.ERROR);
			return;
		}
		// With several Google accounts, the first one is used and the user is not asked to choose.
		accountName = accounts[0].name;
		// With an activity, the account manager asks the user for consent itself when needed.
		accountManager.getAuthToken(accounts[0], AUTH_TOKEN_TYPE, null, MidaLor.getManager().getCurrentActivity(), new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				// The final null handler means AccountManager runs this callback on the main
				// thread once the request has finished, so getResult does not wait here.
				try {
					String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					if (token == null) {
						fireActionResultCallback(LoginResult.ERROR);
						return;
					}
					// The token is cached before doPostLoginAction because doConnect's isLoggedIn
					// test and RaveMeManager.connectGplus both read it from this cache.
					cacheToken(TOKEN_KEY, token);
					doPostLoginAction();
				} catch (OperationCanceledException e) {
					// Reached when the user turns down the consent prompt.
					fireActionResultCallback(LoginResult.CANCELED);
				} catch (Exception e) {
					RaveLog.e(TAG, "Unable to get a Google token", e);
					fireActionResultCallback(LoginResult.ERROR);
				}
			}
		}, null);
	}

	@Override
	public void logOut() {
		// Read before the cache is cleared so that the old token can still be invalidated.
		String token = getToken();
		cacheToken(TOKEN_KEY, null);
		if (token != null) {
			// Without this, AccountManager could hand the same cached token back on the next
			// getAuthToken.
			AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
		}
		super.logOut();
	}

	@Override
	public void doConnect(final boolean force) {
		// Clears a cancel left from an earlier attempt before a new connect starts.
		isCanceled = false;
		if (!isLoggedIn()) {
			// Kept in a field because the login path calls no method that takes this argument.
			forceConnectPostLogin = force;
			doLogin(PostLoginAction.CONNECT_TO_EXISTING_RAVE_ACCOUNT);
			return;
		}
		MidaLor.getProgress().show(RaveAssetsContext.getInstance().getString(MidaLor.getManager().getMediator().getContext(), "Connecting with ") + getType(), getCancelHandler());
		// Read before the connect request, so updateAccount learns whether the user was anonymous
		// when the connect began.
		final boolean isLoggingIn = MidaLor.getManager().getLoginManager().isAnonymous();
		RaveMeManager mgr = MidaLor.getManager().getMeManager();
		mgr.setOperationCallback(new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int operationCode, Object resultObj) {
				// A successful link is followed by an account refresh. Whether or not that refresh
				// works, the user ends LOGGED_IN, and only the PostLoginResult differs.
				MidaLor.getManager().getLoginManager().updateAccount(isLoggingIn, false, new IOperationManager.IOperationCallback() {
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

			@Override
			public void error(int errorCode, String message) {
				RaveLog.e(TAG, "Error " + message);
				// A fallback, when there is one, takes precedence over mapping the error code.
				if (hasFallback()) {
					attemptFallback();
				} else if (errorCode == 442) {
					fireActionResultCallback(LoginResult.ERROR, PostLoginResult.UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED);
				} else if (errorCode == 445) {
					fireActionResultCallback(LoginResult.ERROR, PostLoginResult.UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED);
				} else {
					fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT);
				}
			}
		});
		mgr.connectGplus(force);
	}

	@Override
	protected void doDisconnectFromExistingRaveAccount(RaveCompletionListener listener) {
		RaveMeManager mgr = MidaLor.getManager().getMeManager();
		// Set before disconnectGplus starts the request, so the listener hears that request's
		// outcome.
		mgr.setOperationCallback(createCompletionCallback(TAG, listener));
		mgr.disconnectGplus();
	}

	/**
	 * Creates a session with the Google token; when that fails the first time, registers a user
	 * named after the account and creates the session again.
	 */
	@Override
	protected void createNewRaveSession() {
		final RaveSessionManager mgr = MidaLor.getManager().getAuthManager();
		// Reset so that each new session attempt may register once.
		isRegistering = false;
		mgr.setSessionCallbackListener(new RaveSessionManager.SessionsOperationCallback() {
			@Override
			public boolean actionSuccess(SessionState state, Object result) {
				// The usual path for a new Google user is: createSession fails, registerNewUser
				// runs, SIGN_UP succeeds, createSession runs again, and CREATE_SESSION succeeds
				// and leads to updateAccount.
				if (state == SessionState.SIGN_UP) {
					mgr.createSession(EnterType.GPLUS);
				} else if (state == SessionState.CREATE_SESSION) {
					MidaLor.getManager().getLoginManager().setPreserveTokensOnNewSession(TOKEN_KEY);
					MidaLor.getManager().getLoginManager().updateAccount(true, false, new IOperationManager.IOperationCallback() {
						@Override
						public void publishResult(int operationCode, Object resultObj) {
							fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.CREATED_NEW_RAVE_SESSION);
						}

						@Override
						public void error(int errorCode, String message) {
							fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
						}
					});
				}
				return false;
			}

			@Override
			public boolean actionFailed(SessionState state, String message, int code) {
				// Only the first CREATE_SESSION failure registers. A second one, which follows
				// registration, or any SIGN_UP failure goes to the fallback or ends with
				// UNABLE_TO_CREATE_NEW_RAVE_SESSION.
				if (state == SessionState.CREATE_SESSION && !isRegistering) {
					isRegistering = true;
					mgr.registerNewUser(EnterType.GPLUS, accountName == null ? generateUserName(EnterType.GPLUS) : accountName.split("@")[0]);
				} else if (hasFallback()) {
					attemptFallback();
				} else {
					fireActionResultCallback(LoginResult.LOGGED_IN, PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION);
				}
				return false;
			}
		});
		mgr.createSession(EnterType.GPLUS);
	}

	/**
	 * Ready when a Google token is held and the backend's current user has a Google+ link.
	 */
	@Override
	protected void startReadinessCheck(final RaveReadinessListener listener) {
		// Answers at once, with no network call, when no token is held.
		if (getToken() == null) {
			safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_MISSING_TOKEN);
			return;
		}
		MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int operationCode, Object result) {
				// READY only for a User with a Google+ uid. Any other result means not connected,
				// and a failed request means the token is invalid.
				safelyCallReadinessListener(listener, result instanceof User && ((User) result).getGplusUid() != null
						? RaveReadyStatus.READY : RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED);
			}

			@Override
			public void error(int errorCode, String message) {
				safelyCallReadinessListener(listener, RaveReadyStatus.NOT_READY_INVALID_TOKEN);
			}
		});
		MidaLor.getManager().getMeManager().getMe();
	}

	/**
	 * Hands the text and image to the Google+ app's share screen.
	 */
	@Override
	public void postTextWithImage(String text, String imagePath, RaveCompletionListener listener) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(GPLUS_PACKAGE).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		if (imagePath != null) {
			intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		}
		try {
			MidaLor.getManager().getCurrentActivity().startActivity(intent);
			// Completes as soon as the share screen opens, without waiting for the user to post.
			callSafely(TAG, listener, null);
		} catch (ActivityNotFoundException e) {
			callSafely(TAG, listener, new RaveException(e));
		}
	}

	@Override
	public void requestProfile() {
		LoginProviderProfile profile = new LoginProviderProfile();
		// The account name is an email address, so it fills both fields.
		profile.setName(accountName);
		profile.setEmail(accountName);
		fireProfileCallback(profile);
	}

	@Override
	public void attemptAutoLogin(RaveCompletionListener completionCallback) {
		// No automatic login is attempted; the callback gets no error at once.
		completionCallback.onComplete(null);
	}

	@Override
	public void addFriends() {
	}

	@Override
	public void initSession(Bundle savedInstanceState) {
	}

	@Override
	public void onStart(Activity activity) {
		isServiceAvailable = true;
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
