package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.cache.RaveMeCache;
import co.midalor.sdk.system.dao.Leaderboard;
import co.midalor.sdk.system.dao.LeaderboardView;
import co.midalor.sdk.system.dao.Score;
import co.midalor.sdk.system.net.RaveServerGateway;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboard access for the current user. The update* methods ask the me manager to fetch from
 * the server and report to the listener. The get* methods only read the local cache, then merge in
 * the locally cached high score.
 */
public class RaveLeaderboardsManager extends RaveCoreManager {

	private static final String TAG = "RaveLeaderboardsManager";
	private static final String PATH_ME_APPLICATION_LEADERBOARDS_SCORES = "/me/application/leaderboards/%s/scores";

	public RaveLeaderboardsManager(Context context) {
		super(context);
	}

	/**
	 * The listener is set as the me manager's operation callback first, and then the request
	 * starts. Every update method keeps this order.
	 */
	public void updateLeaderboards(RaveCompletionListener listener) {
		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getMeManager().getLeaderboards();
	}

	/**
	 * Get a list of leaderboards for the current game.
	 * 
	 * @return List of RaveLeaderboard's
	 */
	public List<RaveLeaderboard> getLeaderboards() {
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		ArrayList<RaveLeaderboard> raveLeaderboards = new ArrayList<RaveLeaderboard>();
		List<Leaderboard> leaderboards = cache.loadLeaderboards();
		for (Leaderboard l : leaderboards) {
			raveLeaderboards.add(new RaveLeaderboard(l));
		}
		return raveLeaderboards;
	}

	public void updateLeaderboard(String key, RaveCompletionListener listener) {
		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getMeManager().getLeaderboard(key);
	}

	/**
	 * Get a leaderboard with a given key.
	 * 
	 * @param leaderboardKey
	 *            the key
	 * @return A RaveLeaderboard object if it exists for the current game.
	 */
	public RaveLeaderboard getLeaderboard(String leaderboardKey) {
		// getLeaderboards always returns a list. A key that matches no leaderboard, including
		// null, returns null.
		List<RaveLeaderboard> lbs = getLeaderboards();
		if (lbs == null) {
			return null;
		}
		for (RaveLeaderboard lb : lbs) {
			if (lb.getKey().equals(leaderboardKey)) {
				return lb;
			}
		}
		return null;
	}

	/**
	 * submit a score to a leaderboard. It is assumed that the leaderboard exists
	 * 
	 * @param leaderboardKey
	 *            the key of the leaderboard.
	 * @param score
	 *            the score
	 */
	public void submitScore(String leaderboardKey, int score,
			final RaveCompletionListener listener) {
		// Always add the score to the local LB regardless of network state
		if (!MidaLor.isLoggedIn()) {
			// When not logged in, nothing is saved and the listener is never called.
			return;
		}
		// The local save comes before the request is built, so it holds even when the JSON fails,
		// the user is a guest, or the app is offline.
		MidaLor.getManager().getMeManager().getCache()
				.saveScoreToLocalLB(leaderboardKey, score);
		JSONObject reqObj;
		try {
			reqObj = new JSONObject()
					.put("leaderboard",
							new JSONObject().put("score", score).put(
									"timestamp",
									RaveServerGateway.toServerDate(new Date())));
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		// Guests keep the score locally only. The listener gets success at once and no request is
		// sent.
		if (MidaLor.isLoggedInAsGuest()) {
			callSafely(TAG, listener, null);
			return;
		}
		// In offline mode the listener gets success now and the request is still queued. The
		// handler then stays silent, so the listener is called once either way.
		final boolean shouldCallback = !MidaLor.isOfflineMode();
		if (!shouldCallback) {
			callSafely(TAG, listener, null);
		}
		// Example: the key "level1" gives "/me/application/leaderboards/level1/scores".
		JsonObjectRequest req = getServerGateway().createJSONPOSTRequest(
				String.format(
						PATH_ME_APPLICATION_LEADERBOARDS_SCORES,
						leaderboardKey),
				reqObj,
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject data, RaveException error) {
						if (shouldCallback) {
							callSafely(TAG, listener, error);
						}
					}
				});
		MidaLor.getManager().getServerGateway().queueRequest(req);
	}

	/**
	 * Update the global scores locally.
	 */
	public void updateGlobalScores(String leaderboardKey, int page,
			int pageSize, RaveCompletionListener listener) {
		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
		// false selects global scores. updateFriendsScores passes true to the same call.
		MidaLor.getManager().getMeManager()
				.getLeaderboardScores(leaderboardKey, page, pageSize, false);
	}

	/**
	 * Get a list of global scores for the leaderboard. Scores are stored
	 * locally, call updateGlobalScores to update the local cache.
	 * 
	 * @param leaderboardKey
	 * @param page
	 * @param pageSize
	 * @return A list of scores. Empty list, if no scores
	 */
	public List<RaveScore> getGlobalScores(String leaderboardKey, int page,
			int pageSize) {
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		// The arguments are key, page, pageSize, user id, score, adjacent and friends. Here no
		// user id, score or adjacent count is passed.
		LeaderboardView view = cache.loadLeaderboardView(leaderboardKey, page,
				pageSize, null, -1, -1, false);
		return postProcess(leaderboardKey, view);
	}

	public void updateFriendsScores(String leaderboardKey, int page,
			int pageSize, RaveCompletionListener listener) {
		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getMeManager()
				.getLeaderboardScores(leaderboardKey, page, pageSize, true);
	}

	/**
	 * 
	 * @param leaderboardKey
	 * @param page
	 * @param pageSize
	 * @return A list of scores. Empty list, if no scores
	 */
	public List<RaveScore> getFriendsScores(String leaderboardKey, int page,
			int pageSize) {
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		LeaderboardView view = cache.loadLeaderboardView(leaderboardKey, page,
				pageSize, null, -1, -1, true);
		return postProcess(leaderboardKey, view);
	}

	public void updateMyGlobalScores(String leaderboardKey, int pageSize,
			RaveCompletionListener listener) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));

		// A guest with a cached high score is looked up by that score. Otherwise the lookup uses
		// the cached rave id. getMyGlobalScores must branch the same way to read what this stores.
		if (MidaLor.isLoggedInAsGuest()) {
			Integer highScore = MidaLor.getManager().getMeManager()
					.getCache().getHighScore(leaderboardKey);
			if (highScore != null) {
				MidaLor.getManager().getMeManager()
						.getLeaderboardScoresForScore(leaderboardKey,
								highScore, pageSize);
			} else {
				MidaLor.getManager().getMeManager()
						.getLeaderboardScoresForUser(leaderboardKey, uuid,
								pageSize, false);
			}
		} else {
			MidaLor.getManager().getMeManager()
					.getLeaderboardScoresForUser(leaderboardKey, uuid, pageSize,
							false);
		}
	}

	public List<RaveScore> getMyGlobalScores(String leaderboardKey, int pageSize) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		LeaderboardView view = null;
		if (MidaLor.isLoggedInAsGuest()) {
			Integer highScore = MidaLor.getManager().getMeManager()
					.getCache().getHighScore(leaderboardKey);
			if (highScore != null) {
				// The page is -1 because the score or the user picks the rows.
				view = cache.loadLeaderboardView(leaderboardKey,
						-1, pageSize, null,
						highScore, -1, false);
			} else {
				view = cache.loadLeaderboardView(leaderboardKey,
						-1, pageSize, uuid,
						-1,
						-1, false);
			}
		} else {
			view = cache.loadLeaderboardView(leaderboardKey,
					-1, pageSize, uuid,
					-1,
					-1, false);
		}
		return postProcess(leaderboardKey, view);
	}

	public void updateMyFriendsScores(String leaderboardKey, int pageSize,
			RaveCompletionListener listener) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();

		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getMeManager()
				.getLeaderboardScoresForUser(leaderboardKey, uuid, pageSize, true);
	}
	
	public List<RaveScore> getMyFriendsScores(String leaderboardKey, int pageSize) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		LeaderboardView view = cache.loadLeaderboardView(leaderboardKey,
				-1, pageSize, uuid,
				-1,
				-1, true);
		return postProcess(leaderboardKey, view);
	}

	public void updateMyGlobalScoresAdjacent(String leaderboardKey, int adjacent,
			RaveCompletionListener listener) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
		// Same guest branching as updateMyGlobalScores. Keep it in step with
		// getMyGlobalScoresAdjacent.
		if (MidaLor.isLoggedInAsGuest()) {
			Integer highScore = MidaLor.getManager().getMeManager()
					.getCache().getHighScore(leaderboardKey);
			if (highScore != null) {
				MidaLor
						.getManager()
						.getMeManager()
						.getLeaderboardScoresForScoreAdjacent(leaderboardKey,
								highScore, adjacent);
			} else {
				MidaLor
						.getManager()
						.getMeManager()
						.getLeaderboardScoresForUserAdjacent(leaderboardKey,
								uuid, adjacent, false);
			}
		} else {
			MidaLor
					.getManager()
					.getMeManager()
					.getLeaderboardScoresForUserAdjacent(leaderboardKey, uuid,
							adjacent, false);
		}
	}

	public List<RaveScore> getMyGlobalScoresAdjacent(String leaderboardKey, int adjacent) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		LeaderboardView view = null;

		if (MidaLor.isLoggedInAsGuest()) {
			Integer highScore = MidaLor.getManager().getMeManager()
					.getCache().getHighScore(leaderboardKey);
			if (highScore != null) {
				view = cache.loadLeaderboardView(leaderboardKey,
						-1,
						-1, null, highScore,
						adjacent, false);
			} else {
				view = cache.loadLeaderboardView(leaderboardKey,
						-1,
						-1, uuid,
						-1, adjacent, false);
			}
		} else {
			view = cache.loadLeaderboardView(leaderboardKey,
					-1,
					-1, uuid,
					-1, adjacent, false);
		}
		return postProcess(leaderboardKey, view);
	}

	public void updateMyFriendsScoresAdjacent(String leaderboardKey, int adjacent,
			RaveCompletionListener listener) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();

		MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));

		MidaLor
				.getManager()
				.getMeManager()
				.getLeaderboardScoresForUserAdjacent(leaderboardKey, uuid,
						adjacent, true);
	}

	public List<RaveScore> getMyFriendsScoresAdjacent(String leaderboardKey, int adjacent) {
		String uuid = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		LeaderboardView view = cache.loadLeaderboardView(leaderboardKey,
				-1,
				-1, uuid,
				-1, adjacent, true);
		return postProcess(leaderboardKey, view);
	}
	
	/**
	 * A null view gives an empty list. injectLocalGlobalScore still runs on whatever list results.
	 */
	private List<RaveScore> postProcess(String leaderboardKey, LeaderboardView view) {
		List<RaveScore> scores = null;
		if (view != null) {
			scores = convert(view.getScoreList());
		} else {
			scores = new ArrayList<RaveScore>();
		}
		injectLocalGlobalScore(leaderboardKey, view, scores);
		return scores;
	}

	private List<RaveScore> convert(List<Score> scores) {
		ArrayList<RaveScore> raveScores = new ArrayList<RaveScore>();
		if (scores != null) {
			for (Score s : scores) {
				raveScores.add(new RaveScore(s));
			}
		}
		return raveScores;
	}

	/**
	 * Ties count as better. Descending: 100 vs 100 is true. Ascending: left 5, right 7 is true.
	 */
	private boolean scoreIsBetter(boolean ascending, int left, int right) {
		if (ascending) {
			return right >= left;
		}
		return left >= right;
	}

	/**
	 * Puts the locally cached high score into a page of server scores, so a result not yet
	 * reflected by the server still shows. Positions of the other rows are shifted to make room.
	 * Guests always go through injection, even with no row of their own on the page.
	 */
	private void injectLocalGlobalScore(String leaderboardKey,
			LeaderboardView view, List<RaveScore> scores) {
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		Leaderboard lb = cache.loadLeaderboardByKey(leaderboardKey);
		String myRaveId = MidaLor.getManager().getLoginManager()
				.getCachedRaveID();
		if (MidaLor.isLoggedInAsGuest()) {
			// Guest rows carry SCORE_USER_RAVEID, the same id createFakeScore gives them, so the
			// lookup below can find an injected guest row.
			myRaveId = RaveScore.SCORE_USER_RAVEID;
		}
		if (lb != null) {
			Integer localScore = lb.getHighScore();
			if (localScore != null) {
				int highScore = 0; // The highest rank score on the page.
				int firstPosition = scores.isEmpty() ? 1 : scores.get(0).getPosition();
				Integer myScoreInView = null;
				int myScoreInViewIdx = -1;
				int idx = 0;
				boolean inject = false;
				boolean removedOnPage = false;
				// highScore tracks the best score on the page. Ascending boards start it at
				// Integer.MAX_VALUE so any row beats it.
				boolean isAscending = lb.getIsAsc();
				if (isAscending) {
					// For ascending sorted lbs, the lowest score is the first
					// place score
					highScore = Integer.MAX_VALUE;
				}
				for (RaveScore s : scores) {
					if (scoreIsBetter(isAscending, s.getScore(), highScore)) {
						highScore = s.getScore();
					}
					// If the user appears more than once, the last match wins.
					if (s.getUserRaveId().equals(myRaveId)) {
						myScoreInView = s.getScore();
						myScoreInViewIdx = idx;
					}
					idx++;
				}
				// See if my local score is better than the BE score.
				if (myScoreInView != null
						&& scoreIsBetter(isAscending, localScore, myScoreInView)) {
					// The scores returned from the server have the current
					// user's score on the page, but it
					// is not the highest score we have. Remove it to inject the
					// highest score.
					removeScore(myScoreInViewIdx, scores);
					inject = true;
					removedOnPage = true;
				}
				if (MidaLor.isLoggedInAsGuest() == true) {
					inject = true;
				}
				if (inject) {
					// Injection cases 1&2 occur on page 1 of the scores.
					// 1. Local score is better than all on page, but not first,
					// insert to
					// top
					// 2. Local score is better than all on the page including
					// first. Insert above first and prune a full page.
					if (view != null && view.getQPage() != null
							&& view.getQPage() == 1) {
						if (scoreIsBetter(isAscending, localScore, highScore)) {
							injectScore(localScore, 1, scores, 0,
									removedOnPage == false && scores.size() >= view.getQPageSize());
							return;
						}
					}
					// 3. This should insert between scores. Insert the score
					// after and prune the page if needed.
					int index = 0;
					int lastScore = 0;
					int position = 0;
					boolean injectBetween = false;
					// Finds the first row (never index 0) that the local score beats while not
					// beating the row before it. The local score takes that row's position.
					// Example, descending: 90 (pos 3), 80 (pos 4), 70 (pos 5), local 85. Then
					// index is 1 and position is 4, and 80 and 70 become 5 and 6. If the loop
					// finishes without a match, index equals the list size and position is the
					// last row's position.
					for (RaveScore s : scores) {
						position = s.getPosition();
						if (index > 0
								&& scoreIsBetter(isAscending, localScore,
										lastScore) == false
								&& scoreIsBetter(isAscending, localScore,
										s.getScore())) {
							injectBetween = true;
							break;
						}
						lastScore = s.getScore();
						index++;
					}
					if (injectBetween) {
						// view is non-null here, because a match needs a non-empty list and
						// postProcess builds one only from a view. The tail is dropped only when
						// the page is already full.
						boolean removeLast = scores.size() >= view
								.getQPageSize();
						injectScore(localScore, position, scores, index,
								removeLast);
						return;
					}
					// 4. Something was removed and it wasn't injected between.
					// Insert to the bottom of the list.
					if (removedOnPage) {
						// If the local score is better than everything in
						// view, insert it at the top of the page instead.
						if (scoreIsBetter(isAscending, localScore, highScore)) {
							injectScore(localScore, firstPosition, scores, 0, false);
							return;
						}
						injectScore(localScore, position + 1, scores, index,
								false);
					}
				}
			}
		}
	}

	/**
	 * Moves every later row up one place before removing. Example: removing index 1 from positions
	 * 3, 4, 5 leaves 3, 4.
	 */
	private void removeScore(int index, List<RaveScore> scores) {
		for (int i = index + 1; i < scores.size(); i++) {
			RaveScore s = scores.get(i);
			s.overridePosition(s.getPosition() - 1);
		}
		scores.remove(index);
	}

	/**
	 * Rows from index on move down one place. The new row gets exactly the position passed in, not
	 * one taken from its neighbours. removeLast drops the tail so the list does not grow.
	 */
	private void injectScore(Integer score, Integer position,
			List<RaveScore> scores, int index, boolean removeLast) {
		// Move the positions for all the scores below the injection.
		for (int i = index; i < scores.size(); i++) {
			RaveScore s = scores.get(i);
			s.overridePosition(s.getPosition() + 1);
		}

		scores.add(index, createFakeScore(score, position));
		if (removeLast) {
			scores.remove(scores.size() - 1);
		}
	}

	/**
	 * Builds a row with -1L ids. Rows built here are only added to the returned list.
	 */
	private RaveScore createFakeScore(int score, int position) {
		// Construct a user if logged in as guest.
		if (MidaLor.isLoggedInAsGuest() == true) {
			return new RaveScore(new Score(
					-1L,
					RaveScore.SCORE_USER_RAVEID, "Guest", "", score, position,
					-1L));			
		}

		RaveUser currentUser = MidaLor.getCurrentUser();
		if (currentUser != null) {
			return new RaveScore(new Score(
					-1L,
					currentUser.getRaveId(), currentUser.getDisplayName(),
					currentUser.getPictureURL(), score, position,
					-1L));			
		} else {
			// Without a current user, the cached rave id and display name are used, with an empty
			// picture URL.
			String myRaveId = MidaLor.getManager().getLoginManager()
					.getCachedRaveID();
			String myDisplayName = MidaLor.getManager().getLoginManager()
					.getCachedDisplayName();
			return new RaveScore(new Score(
					-1L, myRaveId, myDisplayName,
					"", score, position, -1L));
		}
	}
	

	/**
	 * Get the current score for a user for a leaderboard.
	 * 
	 * @param leaderboardKey
	 *            the key for the leaderboard
	 * @return the score or null if
	 *         The user hasn't submitted a score
	 *         The leaderboard doesn't exist
	 */
	public Integer getHighScore(String leaderboardKey) {
		// Reads only the cache. It returns null when no cached leaderboard has this key.
		RaveLeaderboard leaderboard = getLeaderboard(leaderboardKey);
		if (leaderboard != null) {
			return leaderboard.getHighScore();
		}
		return null;
	}

	/**
	 * Get the global position for a user for a leaderboard.
	 * 
	 * @param leaderboardKey
	 *            the key for the leaderboard
	 * @return the position or null if
	 *         The user hasn't submitted a score
	 *         The leaderboard doesn't exist
	 */
	public Integer getGlobalPosition(String leaderboardKey) {
		RaveLeaderboard leaderboard = getLeaderboard(leaderboardKey);
		if (leaderboard != null) {
			return leaderboard.getGlobalPosition();
		}
		return null;
	}

	/**
	 * Get the friends position for a user for a leaderboard.
	 * 
	 * @param leaderboardKey
	 *            the key for the leaderboard
	 * @return the position or null if
	 *         The user hasn't submitted a score
	 *         The leaderboard doesn't exist
	 */
	public Integer getFriendsPosition(String leaderboardKey) {
		RaveLeaderboard leaderboard = getLeaderboard(leaderboardKey);
		if (leaderboard != null) {
			return leaderboard.getFriendsPosition();
		}
		return null;
	}

}
