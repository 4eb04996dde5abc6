package co.midalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import co.midalor.sdk.MidaLor;

/**
 * Runs the example under Robolectric (not a test; see README): starts the backend stand-in, opens
 * ExampleActivity against it and runs the main looper until the SDK has logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		BackendServer server = new BackendServer();
		server.start();
		System.out.println("Backend stand-in at " + server.getUrl());
		Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra(ExampleActivity.EXTRA_SERVER_URL, server.getUrl())).setup();
		for (long end = System.currentTimeMillis() + 10000; !(MidaLor.isInitialized() && MidaLor.isLoggedIn()) && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Backend users: " + server.getUsers() + ", sessions (SID=user): " + server.getSessions());
		server.stop();
	}
}
