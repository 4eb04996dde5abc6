package co.midalor.sdk.login;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.util.logger.RaveLog;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.HashSet;
import java.util.List;

/**
 * This class maintains an internal cache of Facebook contacts to detect changes.  If the cache has changed, then we construct
 * a separate request to repost Facebook contacts to Rave before getting the friends list.
 */
public class FacebookLiveContactsManager extends RaveContactsManager {
	/**
	 * Static, so one friend-id cache is shared by every instance for the life of the process.
	 * fetchedFBFriendIds is a scratch set reused by cacheEquals.
	 */
	private static HashSet<String> cachedFBFriendIds, fetchedFBFriendIds;

	public FacebookLiveContactsManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Runs doAfterPossibleUpdate exactly once. It runs at once if there is no Facebook login.
	 * Otherwise it runs after the friends fetch, and after a contacts repost if the friend ids
	 * changed.
	 */
	private static synchronized void possiblyUpdateFacebookContacts(final Runnable doAfterPossibleUpdate) {
		if (alwaysUseLiveFacebookContacts()) {
			Request getFBFriendsRequest = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> graphUsers, Response response) {
					if (facebookCacheIsOutOfDate(graphUsers)) {
						// Both outcomes continue, so the friends list is still fetched when the
						// repost fails.
						MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
							@Override
							public void publishResult(int code, Object object) {
								doAfterPossibleUpdate.run();
							}

							@Override
							public void error(int errorCode, String errorMessage) {
								// The cache is dropped so the next call reposts the contacts.
								cachedFBFriendIds = null;
								doAfterPossibleUpdate.run();
							}
						});

						MidaLor.getManager().getMeManager().postFacebookContacts(MidaLor.authenticationManager.getToken("Facebook"));
					} else {
						doAfterPossibleUpdate.run();
					}
				}
			});
			getFBFriendsRequest.executeAsync();
		} else {
			doAfterPossibleUpdate.run();
		}
	}

	private static boolean alwaysUseLiveFacebookContacts() {
		LoginProvider fbProvider = MidaLor.getManager().getLoginProvider("Facebook");
		return fbProvider != null && fbProvider.isLoggedIn();
	}

	/**
	 * The first non-null list always counts as out of date, because the cache starts empty. A null
	 * list keeps the cache and reports it as current.
	 */
	private static boolean facebookCacheIsOutOfDate(List<GraphUser> graphUsers) {
		if (graphUsers == null) {
			// keep the same cache
			RaveLog.w(TAG, "Null list of users from FB when checking for live FB contacts");
			return false;
		}

		boolean cacheOutOfDate = false;
		if (cachedFBFriendIds == null) {
			cachedFBFriendIds = new HashSet<String>();
			cache(graphUsers);
			cacheOutOfDate = true;
		} else {
			// Compares the list length with the set size, so a list containing duplicate ids also
			// counts as changed.
			if (graphUsers.size() != cachedFBFriendIds.size()) {
				// new set does not match old one - cache needs to be updated
				cache(graphUsers);
				cacheOutOfDate = true;
			} else {
				if (!cacheEquals(graphUsers)) {
					cache(graphUsers);
					cacheOutOfDate = true;
				}
			}
		}

		return cacheOutOfDate;
	}

	private static void cache(List<GraphUser> graphUsers) {
		cachedFBFriendIds.clear();
		for (GraphUser u : graphUsers) {
			cachedFBFriendIds.add(u.getId());
		}
	}

	private static boolean cacheEquals(List<GraphUser> graphUsers) {
		if (cachedFBFriendIds == null && graphUsers == null) {
			return true;
		} else if (cachedFBFriendIds != null && graphUsers != null) {
			if (fetchedFBFriendIds == null) fetchedFBFriendIds = new HashSet<String>();
			fetchedFBFriendIds.clear();
			for (GraphUser u : graphUsers) {
				fetchedFBFriendIds.add(u.getId());
			}
			// Mutual containment gives set equality, so friend order does not matter.
			return cachedFBFriendIds.containsAll(fetchedFBFriendIds) && fetchedFBFriendIds.containsAll(cachedFBFriendIds);
		}

		return false;
	}

	/**
	 * The inherited update is deferred until any needed contacts repost has finished.
	 */
	@Override
	public void updateAll(final RaveCompletionListener listener) {
		possiblyUpdateFacebookContacts(new Runnable() {
			public void run() {
				FacebookLiveContactsManager.super.updateAll(listener);
			}
		});
	}

	@Override
	public void updateAllUsingThisApplication(final RaveCompletionListener listener) {
		possiblyUpdateFacebookContacts(new Runnable() {
			public void run() {
				FacebookLiveContactsManager.super.updateAllUsingThisApplication(listener);
			}
		});
	}

	@Override
	public void updateFacebook(final RaveCompletionListener listener) {
		possiblyUpdateFacebookContacts(new Runnable() {
			public void run() {
				FacebookLiveContactsManager.super.updateFacebook(listener);
			}
		});
	}
}
