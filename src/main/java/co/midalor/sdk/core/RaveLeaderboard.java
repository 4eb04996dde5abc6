package co.midalor.sdk.core;

import co.midalor.sdk.system.dao.Leaderboard;

/**
 * A leaderboard of the current game with the current user's standing, as last cached. The
 * standing values are null while unknown.
 */
public class RaveLeaderboard {
	private final Leaderboard leaderboard;

	public RaveLeaderboard(Leaderboard leaderboard) {
		this.leaderboard = leaderboard;
	}

	public String getKey() {
		return leaderboard.getKey();
	}

	public Integer getHighScore() {
		return leaderboard.getHighScore();
	}

	public Integer getGlobalPosition() {
		return leaderboard.getGlobalPosition();
	}

	public Integer getFriendsPosition() {
		return leaderboard.getFriendsPosition();
	}
}
