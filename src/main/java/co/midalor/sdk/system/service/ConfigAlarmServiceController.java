/*
 * Schedules a repeating config metadata fetch on the main thread's Handler, with the delay taken
 * from the ConfigUpdateInterval setting read as seconds. The singleton holds the one pending
 * Runnable, so each initService call cancels the earlier poll before deciding whether to start
 * another.
 */
package co.midalor.sdk.system.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.system.RaveConfigManager;
import co.midalor.sdk.system.RaveSessionMediator;

/**
 * Polls the config bundle metadata every ConfigUpdateInterval seconds (0 turns polling off).
 */
public class ConfigAlarmServiceController {

    private static final ConfigAlarmServiceController instance = new ConfigAlarmServiceController();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable poll;

    public static ConfigAlarmServiceController getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier schedule, so each init pass leaves one poll running.
     */
    public void initService(Context context, RaveSessionMediator mediator, final RaveConfigManager configManager) {
        // Runs before the interval check, so a setting of zero or less also stops a poll started
        // by an earlier call.
        handler.removeCallbacks(poll);
        // Example: a setting of 300 gives 300 × 1000 = 300000 ms between fetches.
        final long interval = RaveSettings.getAsInteger(RaveSettings.General.ConfigUpdateInterval) * DateUtils.SECOND_IN_MILLIS;
        if (interval <= 0) {
            return;
        }
        poll = new Runnable() {
            @Override
            public void run() {
                configManager.fetchConfigBundleMetadata(null);
                // Reposts itself after each fetch, so every delay is counted from the moment this
                // run posts.
                handler.postDelayed(this, interval);
            }
        };
        handler.postDelayed(poll, interval);
    }
}
