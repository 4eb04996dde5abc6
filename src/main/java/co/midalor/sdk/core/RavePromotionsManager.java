package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.dao.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended apps use the me cache when logged in and the common cache otherwise. Get and update
 * choose the same way, so logging in or out between them reads a different cache.
 */
public class RavePromotionsManager extends RaveCoreManager {

	private static final String TAG = "RavePromotionsManager";
	
	public RavePromotionsManager(Context context) {
		super(context);
	}

	
	/**
	 * Get a list of recommended games from this rave application.
	 * @return the apps. This will be empty if the cache has not been updated.
	 * 			See updateRecommendedApps to update the apps.
	 */
	public List<RaveApplication> getRecommendedApps() {
		List<Application> apps = null;
		if (MidaLor.isLoggedIn() == true) {
			// loadApps(0, 100) matches the getGameRecommendations(0, 100) calls in
			// updateRecommendedApps. Change both together.
			apps		= MidaLor.getManager().getMeManager().getCache().loadApps(0, 100);
		} else {
			apps        = MidaLor.getManager().getCommonManager().getCache().loadApps(0, 100);
		}
		List<RaveApplication> raveApps = new ArrayList<RaveApplication>();
		if (apps != null) {
			for(Application app: apps) {
				raveApps.add(new RaveApplication(app));
			}
		}
		return raveApps;
	}

	/**
	 * Update the list of recommended games.
	 * @param listener
	 */
	public void updateRecommendedApps(RaveCompletionListener listener) {

		// Sets the callback on the same manager that then runs the request.
		if (MidaLor.isLoggedIn() == true) {
			MidaLor.getManager().getMeManager()
				.setOperationCallback(createCompletionCallback(TAG, listener));
			MidaLor.getManager().getMeManager().getGameRecommendations(0, 100);
		} else {
			MidaLor.getManager().getCommonManager()
			.setOperationCallback(createCompletionCallback(TAG, listener));
			MidaLor.getManager().getCommonManager().getGameRecommendations(0, 100);
		}
	}
}
