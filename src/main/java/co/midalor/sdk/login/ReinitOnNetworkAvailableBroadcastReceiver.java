package co.midalor.sdk.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;

/**
 * Resumes an init that stopped for lack of network once a connection is back.
 */
public class ReinitOnNetworkAvailableBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ReinitOnNetworkAvailableBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return;
		}
		try {
			MidaLor.getManager().getLoginManager().onNetworkAvailable();
		} catch (RuntimeException e) {
			// The SDK is not initialized (or was destroyed), so there is nothing to resume.
			RaveLog.w(TAG, "Network available but Rave is not initialized", e);
		}
	}
}
