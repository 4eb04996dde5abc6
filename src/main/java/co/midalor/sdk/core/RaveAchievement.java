package co.midalor.sdk.core;

import co.midalor.sdk.system.dao.Achievement;

/**
 * An achievement of the current game, as last cached.
 */
public class RaveAchievement {
	private final Achievement achievement;

	public RaveAchievement(Achievement achievement) {
		this.achievement = achievement;
	}

	public String getDescription() {
		return achievement.getDescription();
	}

	public boolean isUnlocked() {
		return achievement.isUnlocked();
	}
}
