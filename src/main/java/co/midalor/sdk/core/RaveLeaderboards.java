/*
 * Submits a leaderboard score through one static call that forwards to the shared leaderboards
 * manager.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

/**
 * Static shortcut to MidaLor.leaderboardsManager.
 */
public class RaveLeaderboards {
	public static void submitScore(String leaderboardKey, int score, RaveCompletionListener listener) {
		MidaLor.leaderboardsManager.submitScore(leaderboardKey, score, listener);
	}
}
