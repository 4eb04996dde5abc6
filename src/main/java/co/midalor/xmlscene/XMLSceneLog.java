/*
 * Passes scene engine messages straight to Android's Log, turning a null message into the text
 * "null" through String.valueOf.
 */
package co.midalor.xmlscene;

import android.util.Log;

/**
 * Logging for the scene engine.
 */
public class XMLSceneLog {
	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, String.valueOf(message), throwable);
	}
}
