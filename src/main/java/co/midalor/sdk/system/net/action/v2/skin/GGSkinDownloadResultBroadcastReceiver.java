package co.midalor.sdk.system.net.action.v2.skin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.midalor.util.logger.RaveLog;

/**
 * Hears that a skin or config bundle download finished. Nothing in the SDK starts such a download
 * yet, so it only logs the download id.
 */
public class GGSkinDownloadResultBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GGSkinDownloadResultBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        RaveLog.d(TAG, "Download finished: " + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
    }
}
