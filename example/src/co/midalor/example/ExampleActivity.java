/*
 * Starts the SDK from an Activity. onCreate registers a login listener, then rewrites the bundled
 * settings plist so its ServerURL is the backend address from the Intent, and initializes the SDK
 * from the rewritten bytes. onStart and onStop pass the lifecycle on to the SDK.
 */
package co.midalor.example;

import android.app.Activity;
import android.os.Bundle;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;

/**
 * A game's host Activity: starts the SDK with its RaveSettings.plist asset, whose ServerURL it sets
 * to the backend named in the Intent, and prints the login status and the current user.
 */
public class ExampleActivity extends Activity {
	public static final String EXTRA_SERVER_URL = "serverUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is set before initialization starts, so status changes raised by the
		// initialization can reach it.
		MidaLor.setLoginListener(new RaveLoginStatusListener() {
			@Override
			public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception) {
				RaveUser user = MidaLor.getCurrentUser();
				// With no current user only the status is printed; otherwise a "guest " or "user "
				// prefix comes from isLoggedInAsGuest.
				System.out.println("Login status " + status + (user == null ? "" : ": " + (MidaLor.isLoggedInAsGuest() ? "guest " : "user ")
						+ user.getRaveId() + " (" + user.getUsername() + ")"));
			}
		});
		try {
			NSDictionary settings = (NSDictionary) PropertyListParser.parse(getAssets().open("RaveSettings.plist"));
			// Replaces whatever ServerURL the asset holds, so the SDK talks to the backend named
			// in the Intent.
			settings.put(RaveSettings.General.ServerURL, getIntent().getStringExtra(EXTRA_SERVER_URL));
			System.out.println("Settings: " + settings.toJavaObject());
			// The edited dictionary goes back to XML as UTF-8 bytes because initialization reads
			// its config from a stream.
			MidaLor.initializeRaveWithConfig(getApplicationContext(), new ByteArrayInputStream(settings.toXMLPropertyList().getBytes("UTF-8")),
					new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException exception) {
							System.out.println("MidaLor initialized" + (exception == null ? "" : ", error: " + exception.getMessage()));
						}
					});
		} catch (Exception e) {
			// Any read, parse or init failure becomes unchecked, so onCreate and the Activity's
			// creation fail.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MidaLor.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MidaLor.onStop();
	}
}
