package co.midalor.sdk.system.net.action.v2.pending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.system.net.GGServiceManager;
import co.midalor.sdk.system.net.NetworkUtils;

/**
 * On a connectivity change with the network up, sends the actions kept while offline.
 */
public class PendingActionSendingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkConnected()) {
            GGServiceManager.getInstance().sendPendingActions();
        }
    }
}
