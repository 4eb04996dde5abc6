// Stand-in for the Adobe AIR runtime's Java API: an extension context. The host (the example or a test)
// gives it the Activity and listens to the status events it dispatches.
package com.adobe.fre;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Map;

public abstract class FREContext {
	/** What the host hears of each status event (the AS3 StatusEvent's code and level). */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusEventListener listener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setStatusEventListener(StatusEventListener listener) {
		this.listener = listener;
	}

	/** Hands the event to the host's listener on the calling thread; any thread may call it. */
	public void dispatchStatusEventAsync(String code, String level) {
		if (code == null || level == null) throw new IllegalArgumentException("code and level must not be null");
		if (listener != null) listener.onStatusEvent(code, level);
	}

	/** Resolves "type.name" (e.g. "id.logout") against the app's resources. */
	public int getResourceId(String resourceName) {
		int dot = resourceName.indexOf('.');
		int id = activity.getResources().getIdentifier(resourceName.substring(dot + 1),
				resourceName.substring(0, dot), activity.getPackageName());
		if (id == 0) throw new Resources.NotFoundException(resourceName);
		return id;
	}
}
