package co.midalor.util.logger;

import android.util.Log;

import java.util.Locale;

/**
 * Logging for the SDK, filtered by the level set through the LogLevel setting
 * (quiet, error, warn, info, verbose, debug).
 */
public class RaveLog {
	private static final String[] LEVELS = {"quiet", "error", "warn", "info", "verbose", "debug"};
	private static int level = 1;

	public static void setLogLevel(String name) {
		if (name == null) {
			return;
		}
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(name.toLowerCase(Locale.US))) {
				level = i;
			}
		}
	}

	public static void e(String tag, String message) {
		e(tag, message, null);
	}

	public static void e(String tag, String message, Throwable throwable) {
		if (level >= 1) {
			Log.e(tag, String.valueOf(message), throwable);
		}
	}

	public static void w(String tag, String message) {
		w(tag, message, null);
	}

	public static void w(String tag, String message, Throwable throwable) {
		if (level >= 2) {
			Log.w(tag, String.valueOf(message), throwable);
		}
	}

	public static void i(String tag, String message) {
		if (level >= 3) {
			Log.i(tag, String.valueOf(message));
		}
	}

	public static void v(String tag, String message) {
		if (level >= 4) {
			Log.v(tag, String.valueOf(message));
		}
	}

	public static void d(String tag, String message) {
		if (level >= 5) {
			Log.d(tag, String.valueOf(message));
		}
	}
}
