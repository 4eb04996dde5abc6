package co.midalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import co.midalor.ane.ANECompat;

/**
 * Runs the example as an Adobe AIR game under Robolectric (not a test; see README): plays the AIR
 * host, which makes the extension's context on its Activity, calls init with a callback code, then
 * calls functions by name and prints the status events it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostRun {
	private final List<String> codes = new ArrayList<String>();
	private FREContext context;

	@Test
	public void run() throws Exception {
		BackendServer server = new BackendServer();
		server.start();
		System.out.println("Backend stand-in at " + server.getUrl());
		// The player's Facebook account, at the Facebook stand-in
		Session.signIn("100", "Cat Fish", "fb-token", "101", "Dan Fish", "102", "Eve Fish");
		server.addProviderToken("facebook", "fb-token", "100");

		context = new ANECompat().createContext(null);
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		context.setStatusEventListener((code, level) -> {
			System.out.println("  event " + code + ": " + level);
			synchronized (codes) {
				codes.add(code);
			}
		});
		call("setSettingString", "RaveSettings.General.ApplicationID", "0123456789abcdef0123456789abcdef");
		call("setSettingString", "RaveSettings.General.ServerURL", server.getUrl());
		call("setSettingString", "RaveSettings.Facebook.ApplicationId", "123");
		call("setSettingString", "RaveSettings.Facebook.ReadPermissions", "email,user_friends");
		call("init", "onInit");
		await("onInit");
		call("getCurrentUser");
		call("isLoggedInAsGuest");
		call("connectToProvider", "Facebook", "onConnect");
		await("onConnect");
		call("getFacebookFriends", "onFriends");
		await("onFriends");
		call("getAccessToken", "onToken");
		await("onToken");
		call("logout", "onLogout");
		await("onLogout");
		await("loginStatus");
		call("getCurrentUser");
		server.stop();
	}

	/** Calls an extension function by name with String arguments and prints what it returns. */
	private void call(String name, String... args) {
		FREObject[] as3 = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			as3[i] = FREObject.newObject(args[i]);
		}
		System.out.println("call " + name + "(" + String.join(", ", args) + ")");
		FREObject result = context.getFunctions().get(name).call(context, as3);
		if (result != null) {
			System.out.println("  returned " + result);
		}
	}

	/** Runs the main looper until an event with the code has come (10 s at most). */
	private void await(String code) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (codes) {
				if (codes.remove(code)) {
					return;
				}
			}
		}
		System.out.println("  no " + code + " event");
	}
}
