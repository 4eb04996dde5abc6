/*
 * Gives access to achievements held in the me-manager cache, wrapped as RaveAchievement objects,
 * and changes them in two ways: a refresh through the me-manager, and an unlock that marks the
 * cached copy and then sends a PUT for that key. Refreshing depends on shared state, because the
 * completion callback is stored on the single me-manager and has to be installed before the
 * request that will use it starts.
 */
package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.cache.RaveMeCache;
import co.midalor.sdk.system.dao.Achievement;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

public class RaveAchievementsManager extends RaveCoreManager {
	private static final String TAG = "RaveAchievementsManager";
	
	public RaveAchievementsManager(Context context) {
		super(context);
	}
	
	/**
	 * Returns null when the cache holds no achievement for the key; otherwise a new wrapper around
	 * the cached record is built on every call.
	 */
	public RaveAchievement getAchievementByKey(String key) {		
		Achievement a = MidaLor.getManager()
				.getMeManager().getCache().loadAchievementByKey(key);
		
		if(a != null)
			return new RaveAchievement(a);
		else
			return null;
	}
	
	/**
	 * Builds a fresh list on each call, with one wrapper per cached achievement in the cache's
	 * order, so an empty cache gives an empty list.
	 */
	public List<RaveAchievement> getAchievements() {
		RaveMeCache cache = MidaLor.getManager()
				.getMeManager().getCache();
		List<Achievement> achievements =
				cache.loadAchievements();
		
		List<RaveAchievement> raveAchievements = new ArrayList<RaveAchievement>();
		for(Achievement a : achievements)
			raveAchievements.add(new RaveAchievement(a));
		
		return raveAchievements;
	}
	
	public void updateAchievements(final RaveCompletionListener listener) {
		
		// The callback replaces whatever the shared me-manager held, so it must be set before
		// getAchievements runs.
		MidaLor.getManager().getMeManager().setOperationCallback(
				createCompletionCallback(
						TAG, listener));
		
		MidaLor.getManager().getMeManager().getAchievements();		
	}
	
	public void unlockAchievement(final String achievementKey, RaveCompletionListener listener) {
		
		//First mark the achievement unlocked
		Achievement achievement = MidaLor.getManager().getMeManager().getCache().loadAchievementByKey(achievementKey);
		// The cache is changed before the request is sent, so the cached flag reads unlocked
		// whatever the PUT returns; an unknown key skips the cache step but the PUT is still sent.
		if(achievement != null) {
			achievement.setUnlocked(true);
			MidaLor.getManager().getMeManager().getCache().updateAchievement(achievement);
		}
		
		//Then send off the network call
		sendSimpleJSONRequest(
				Request.Method.PUT, String.format(
						PATH_ME_APPLICATION_ACHIEVEMENTS, 
						achievementKey), 
				null, TAG, listener);
	}
	
	/**
	 * The %s takes the achievement key; for example, key "k1" gives
	 * /me/application/achievements/k1.
	 */
	private static final String PATH_ME_APPLICATION_ACHIEVEMENTS = "/me/application/achievements/%s";
}
