package co.midalor.util.logger;

import android.util.Log;

/**
 * Logging for the SDK, filtered by the level set through the LogLevel setting
 * (quiet, error, warn, info, verbose, debug).
 */
public class RaveLog {
	/** The levels of the LogLevel setting, from the quietest. */
	public enum LogLevel {
		QUIET, ERROR, WARN, INFO, VERBOSE, DEBUG
	}

	private static int level = LogLevel.ERROR.ordinal();

	public static void setLogLevel(String name) {
		for (LogLevel logLevel : LogLevel.values()) {
			if (logLevel.name().equalsIgnoreCase(name)) {
				level = logLevel.ordinal();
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
