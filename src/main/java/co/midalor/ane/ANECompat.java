/*
 * Entry point for an Adobe AIR native extension: createContext builds and initializes a context
 * and keeps it in a static field that dispose clears. Static helpers write to the Android log
 * under one tag and turn maps into JSON strings.
 */
package co.midalor.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.util.Map;

import org.json.JSONObject;

public class ANECompat implements FREExtension {
	// Properties:
	public static String TAG = "RaveANE";
	private static Boolean PRINT_LOG = true;
	public static ANECompatContext context;
	
	public ANECompat() {}

	@Override
	public FREContext createContext(String extId) {
		// Each call replaces the stored context.
		ANECompat.context = new ANECompatContext();
		ANECompat.context.initContext();
		return ANECompat.context;
	}
	
	@Override
	public void dispose() 
	{
		ANECompat.context = null;
	}
	
	@Override
	public void initialize() {}
	
	public static void log(String message) {
		// Exception logging below ignores this flag.
		if (ANECompat.PRINT_LOG) {
			Log.d(ANECompat.TAG, message);
		}
	}
	
	public static void log(Exception ex) {
		if (ex != null) {
			Log.e(ANECompat.TAG, "Exception " + Log.getStackTraceString(ex));
		}
	}
	
	public static String toJson(Map<String,Object> map) {
		String result = null;
		JSONObject jsonObj = new JSONObject(map);
		result = jsonObj.toString();
		ANECompat.log("JSON RESULT: " + result);
		return result;
	}
}
