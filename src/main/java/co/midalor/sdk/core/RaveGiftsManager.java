package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.system.net.RaveServerGateway;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gifts of the current user.
 */
public class RaveGiftsManager extends RaveCoreManager {
	private static final String TAG = "RaveGiftsManager";
	private static final String PATH_ME_GIFTS_DETACH = "/me/gifts/detach";

	public RaveGiftsManager(Context context) {
		super(context);
	}

	/**
	 * Claims for the current user the gift that was sent through an external request (e.g. the
	 * Facebook app request the app was installed from), so the request's key no longer holds it.
	 * The listener may be null.
	 */
	public void detachGiftKeyForExternalId(String externalServiceId, String providerType,
			final RaveCompletionListener listener) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("external_id", externalServiceId);
		body.put("source", providerType);
		getServerGateway().queueRequest(getServerGateway().createJSONPOSTRequest(PATH_ME_GIFTS_DETACH,
				new JSONObject(body), new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject data, RaveException error) {
						callSafely(TAG, listener, error);
					}
				}));
	}
}
