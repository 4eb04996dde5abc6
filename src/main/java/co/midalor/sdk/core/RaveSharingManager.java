/*
 * Wraps the registered login providers so callers can post messages to Twitter, Facebook and
 * Google+ and send share requests to contacts. Each posting method looks up its provider by type
 * name and reports an unavailable provider to the listener at once. Otherwise it installs a
 * completion callback on the MeManager and then triggers the post. share fans one request out to
 * every provider and joins the asynchronous replies in a lock-guarded status map. shareVia targets
 * a single provider.
 */
package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.GplusPluginFeatures;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.login.RaveProviderShareRequestsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages sharing through the login providers.
 *
 */
public class RaveSharingManager extends RaveCoreManager {
	/**
	 * Log tag handed to callSafely when share and shareVia notify their listeners.
	 */
	private static final String TAG = "RaveSharingManager";

	public RaveSharingManager(Context context) {
		super(context);
	}


	/**
	 * Result from one provider: its type plus the request ids and user ids its shareWithContacts
	 * reported. share adds one of these for each provider that actually sent requests.
	 */
	public static class RaveShareRequest {
		private String providerType;
		private List<String> requestIds;
		private List<String> userIds;

		public RaveShareRequest(String providerType, List<String> requestIds, List<String> userIds) {
			this.providerType = providerType;
			this.requestIds = requestIds;
			this.userIds = userIds;
		}

		public String getProviderType() {
			return providerType;
		}

		public void setProviderType(String providerType) {
			this.providerType = providerType;
		}

		public List<String> getRequestIds() {
			return requestIds;
		}

		public void setRequestIds(List<String> requestIds) {
			this.requestIds = requestIds;
		}

		public List<String> getUserIds() {
			return userIds;
		}

		public void setUserIds(List<String> userIds) {
			this.userIds = userIds;
		}
	}

	/**
	 * share always calls this with a null exception. shareVia passes on the provider's exception.
	 */
	public interface RaveShareRequestsListener {
		public void onComplete(List<RaveShareRequest> raveShareRequests, RaveException exception);
	}



	/**
	 * A missing Twitter provider fails immediately. A ready one posts at once. Otherwise the post
	 * waits for the next login result and goes out only if that result is LOGGED_IN.
	 */
	public void tweet(final String message, final RaveCompletionListener listener) {
		// check if user is already logged in. otherwise, wait for the login result.
		final LoginProvider twitterLoginProvider = MidaLor.getManager().getLoginProvider("Twitter");
		if (twitterLoginProvider == null) {
			listener.onComplete(new RaveException("Provider [Twitter] not available"));
			return;
		}
		if (twitterLoginProvider.isReady()) {
			// user logged in. attempt to post tweet with callback.
			MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
			MidaLor.getManager().getMeManager().postTwitterMessage(message);
		} else {
			// user is not logged in. post once the login succeeds
			twitterLoginProvider.addListener(new LoginProviderCallbackListener() {
				@Override
				public void onLoginResult(LoginProvider plugin, LoginProvider.LoginResult result, LoginProvider.PostLoginResult postLoginResult) {
					// The listener removes itself first, so a later login result cannot post the
					// same message again.
					twitterLoginProvider.removeListener(this);
					if (result == LoginProvider.LoginResult.LOGGED_IN) {
						// successful twitter callback
						MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
						MidaLor.getManager().getMeManager().postTwitterMessage(message);
					}
				}

				@Override
				public void onProfileRetrieved(LoginProviderProfile result) {
				}
			});
		}
	}

	/**
	 * The provider must be registered and ready. If publish permission is already held, the post
	 * happens now; otherwise the post moves into the Runnable given to requestPublishPermission.
	 */
	public void postToFacebook(final String text, final RaveCompletionListener listener) {
		final LoginProvider fbProvider = MidaLor.getManager().getLoginProvider("Facebook");
		if (fbProvider == null || !fbProvider.isReady()) {
			listener.onComplete(new RaveException("Provider [Facebook] not available"));
		} else {
			// check for publish permissions
			if (fbProvider.hasPublishPermission()) {
				MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
				MidaLor.getManager().getMeManager().postFbBrag(text);
			} else {
				// ask for publish permissions and post message
				fbProvider.requestPublishPermission(new Runnable() {
					@Override
					public void run() {
						MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
						MidaLor.getManager().getMeManager().postFbBrag(text);
					}
				});
			}
		}
	}

	public void postToFacebookWithImage(final String text, final String imagePath, final RaveCompletionListener listener) {
		// A null or empty path falls back to the text-only postToFacebook with the same listener.
		if (imagePath == null || imagePath.equals("")) {
			postToFacebook(text, listener);
			return;
		}
		final LoginProvider fbProvider = MidaLor.getManager().getLoginProvider("Facebook");
		if (fbProvider == null || !fbProvider.isReady()) {
			listener.onComplete(new RaveException("Provider [Facebook] not available"));
		} else {
			// check for publish permissions
			if (fbProvider.hasPublishPermission()) {
				// post because we have access
				MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
				MidaLor.getManager().getMeManager().postFacebookMessageWithImage(text, imagePath);
			} else {
				// ask for publish permissions and post message
				fbProvider.requestPublishPermission(new Runnable() {
					@Override
					public void run() {
						MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
						MidaLor.getManager().getMeManager().postFacebookMessageWithImage(text, imagePath);
					}
				});
			}
		}
	}

	/**
	 * Unlike tweet, this does not wait for a login: a provider that is not ready fails right away.
	 */
	public void tweetWithImage(String text, final String imagePath, final RaveCompletionListener listener) {
		LoginProvider twitterLoginProvider = MidaLor.getManager().getLoginProvider("Twitter");
		if (twitterLoginProvider == null || !twitterLoginProvider.isReady()) {
			listener.onComplete(new RaveException("Provider [Twitter] not available"));
		} else {
			MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback("RaveSharingManager", listener));
			MidaLor.getManager().getMeManager().postTwitterMessageWithImage(text, imagePath);
		}
	}

	public void postToGooglePlusWithImage(final String text, final String imagePath, final RaveCompletionListener listener) {
		LoginProvider gplusProvider = MidaLor.getManager().getLoginProvider("Google+");
		if (gplusProvider == null || !gplusProvider.isReady()) {
			listener.onComplete(new RaveException("Provider [Google+] not available"));
		} else {
			// Only a provider that implements GplusPluginFeatures can post. The listener goes
			// straight to it, so that provider reports the completion itself.
			if (gplusProvider instanceof GplusPluginFeatures) {
				((GplusPluginFeatures)gplusProvider).postTextWithImage(text, imagePath, listener);
			} else {
				listener.onComplete(new RaveException("Provider [Google+] not available"));
			}
		}
	}

	/**
	 * Shares with the request contacts via all the available login providers.
	 * The listener is called once every login provider has been handled.
	 */
	public void share(final List<RaveContact> raveContacts, final String title, final String message,
		final RaveShareRequestsListener listener) {
		// go through the login providers and create one list of ids for each login provider
		final HashMap<String, Boolean> callbackStatus = new HashMap<String, Boolean>();
		// Each provider type starts as false (not yet answered). Providers that share a type
		// collapse into one entry.
		for (final LoginProvider lp: MidaLor.getManager().getLoginProviders()) {
			callbackStatus.put(lp.getType(), false);
		}
		final List<RaveShareRequest> combinedRequests = new ArrayList<RaveShareRequest>();
		// With no providers registered, the listener gets an empty list immediately.
		if (callbackStatus.isEmpty()) {
			callSafely(TAG, combinedRequests, listener, null);
			return;
		}
		for (final LoginProvider lp: MidaLor.getManager().getLoginProviders()) {
			// Providers that are not ready or cannot share are marked answered straight away, so
			// they never hold up the final callback.
			if (!lp.isReady() || !lp.supportsSharing()) {
				// All reads and writes of callbackStatus and combinedRequests happen under this
				// lock, so marking a type and checking for completion happen as one step.
				synchronized (callbackStatus) {
					boolean done = updateCallbackStatus(callbackStatus, lp.getType());
					if (done) {
						callSafely(TAG, combinedRequests, listener, null);
					}
				}
				continue;
			}
			List<String> ids = new ArrayList<String>();
			final String lpType = lp.getType();
			if (raveContacts != null) {
				for (final RaveContact contact: raveContacts) {
					// Contacts without an external id for this provider type are skipped.
					final String id = contact.getExternalIds().get(lpType);
					if (id != null) {
						ids.add(id);
					}
				}
			}
			// do not share if ids is empty.
			if (ids.size() > 0) {
				// When a provider replies, it appends its result. A failure adds empty id lists,
				// and the exception itself is not passed to the listener.
				lp.shareWithContacts(ids, title, message, new RaveProviderShareRequestsListener() {

					@Override
					public void onComplete(List<String> requestIds, List<String> userIds, RaveException exception) {
						synchronized (callbackStatus) {
							if (exception != null) {
								combinedRequests.add(new RaveShareRequest(lpType, new ArrayList<String>(), new ArrayList<String>()));
							} else {
								combinedRequests.add(new RaveShareRequest(lpType, requestIds, userIds));
							}
							boolean done = updateCallbackStatus(callbackStatus, lp.getType());
							if (!done) {
								return;
							}
							callSafely(TAG, combinedRequests, listener, null);
						}
					}
				});
			} else {
				// A provider with no matching contacts is still marked answered, otherwise the
				// listener would wait on it.
				synchronized (callbackStatus) {
					boolean done = updateCallbackStatus(callbackStatus, lp.getType());
					if (done) {
						callSafely(TAG, combinedRequests, listener, null);
					}
				}
			}
		}
	}

	// callers hold the lock on callbackStatus
	private boolean updateCallbackStatus(HashMap<String, Boolean> callbackStatus, String loginProviderType) {
		// Marks the type answered and returns true only when no false value remains. Example:
		// {Facebook=false, Twitter=true} updated with Facebook becomes all true, so it returns
		// true. A type not in the map is added as true.
		callbackStatus.put(loginProviderType, true);
		for (final String key: callbackStatus.keySet()) {
			if (callbackStatus.get(key).equals(false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shares with just one login provider.
	 */
	public void shareVia(final String providerType, final List<RaveContact> raveContacts, final String title, final String message,
		final RaveShareRequestsListener listener) {
		LoginProvider provider = MidaLor.getManager().getLoginProvider(providerType);
		// A missing or not-ready provider reports an error with a null request list.
		if (provider == null || !provider.isReady()) {
			callSafely(TAG, null, listener, new RaveException("Provider [" + providerType + "] not available"));
			return;
		}
		// Contacts lacking an id for this provider type are skipped. Unlike share, the provider is
		// called even when this list ends up empty.
		ArrayList<String> contactIds = new ArrayList<String>();
		if (raveContacts != null) {
			for (final RaveContact contact: raveContacts) {
				final String id = contact.getExternalIds().get(providerType);
				if (id != null) {
					contactIds.add(id);
				}
			}
		}
		provider.shareWithContacts(contactIds, title, message, new RaveProviderShareRequestsListener() {
			@Override
			public void onComplete(List<String> requestIds, List<String> userIds, RaveException exception) {
				// The list always holds one entry for the provider, even when the exception is
				// non-null.
				List<RaveShareRequest> requests = new ArrayList<RaveShareRequest>();
				requests.add(new RaveShareRequest(providerType, requestIds, userIds));
				callSafely(TAG, requests, listener, exception);
			}
		});
		return;
	}

	public String getExternalIdForShareInstall(final String providerType) {
		LoginProvider provider = MidaLor.getManager().getLoginProvider(providerType);
		// Returns null when no provider of that type is registered.
		if (provider == null) {
			return null;
		}
		return provider.getExternalIdForShareInstall();
	}

	public void clearExternalIdForShareInstall(final String providerType) {
		LoginProvider provider = MidaLor.getManager().getLoginProvider(providerType);
		// Does nothing when no provider of that type is registered.
		if (provider == null) {
			return;
		}
		provider.clearExternalIdForShareInstall();
	}
}
