package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import backend.BackendServer;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

/**
 * The SDK started as a game starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MidaLorStartTest {
	static final String APP = "0123456789abcdef0123456789abcdef";

	BackendServer server;
	Application app = RuntimeEnvironment.getApplication();
	final List<RaveException> inits = new ArrayList<RaveException>();
	final List<RaveLoginStatus> statuses = new ArrayList<RaveLoginStatus>();

	/** Runs the main looper until the condition holds; Volley answers on its own threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new BackendServer();
		server.start();
	}

	@After
	public void tearDown() {
		MidaLor.destroy();
		server.stop();
	}

	/** Starts the SDK with a plist of the given keys and values and waits for the init listener. */
	RaveException start(String... settings) throws InterruptedException {
		StringBuilder plist = new StringBuilder("<plist version=\"1.0\"><dict>");
		for (int i = 0; i < settings.length; i += 2) {
			plist.append("<key>").append(settings[i]).append("</key><string>").append(settings[i + 1]).append("</string>");
		}
		inits.clear();
		MidaLor.setLoginListener(new RaveLoginStatusListener() {
			@Override
			public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception) {
				statuses.add(status);
			}
		});
		MidaLor.initializeRaveWithConfig(app, new ByteArrayInputStream(plist.append("</dict></plist>").toString().getBytes()),
				new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException exception) {
						inits.add(exception);
					}
				});
		idleUntil(() -> !inits.isEmpty());
		return inits.get(0);
	}

	RaveException start() throws InterruptedException {
		return start("RaveSettings.General.ApplicationID", APP, "RaveServerURL", server.getUrl());
	}

	@Test
	public void freshInstallRegistersAGuestAndASecondStartReusesTheSession() throws Exception {
		assertNull(start());
		assertEquals("[LOGGED_IN]", statuses.toString());
		assertTrue(MidaLor.isLoggedIn());
		String uuid = (String) server.getUsers().get(0).get("uuid");
		assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
		assertEquals(uuid, server.getSessions().values().iterator().next());

		MidaLor.destroy();
		statuses.clear();
		assertNull(start());
		assertEquals("[LOGGED_IN]", statuses.toString());
		assertTrue(MidaLor.isLoggedIn());
		assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
		assertEquals(1, server.getUsers().size());
		assertEquals(1, server.getSessions().size());
	}

	@Test
	public void offlineStartMakesACachedGuestWhoLogsInWhenTheNetworkReturns() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		network.setActiveNetworkInfo(null);
		assertNull(start());
		assertTrue(MidaLor.isLoggedInAsGuest());
		String uuid = MidaLor.getCurrentUser().getRaveId();
		assertTrue(server.getUsers().isEmpty());

		network.setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleUntil(() -> statuses.contains(RaveLoginStatus.LOGGED_IN));
		assertEquals(uuid, server.getUsers().get(0).get("uuid"));
		assertEquals(uuid, server.getSessions().values().iterator().next());
	}

	@Test
	public void initWithoutApplicationIdFailsAndTheErrorIsShownOnNextStart() throws Exception {
		RaveException error = start("RaveServerURL", server.getUrl());
		assertTrue(error.getMessage(), error.getMessage().contains("ApplicationID"));
		assertEquals(server.getUrl(), RaveSettings.get(RaveSettings.General.ServerURL));

		MidaLor.onStart(Robolectric.buildActivity(Activity.class).create().start().get());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(error.getCause().getLocalizedMessage(), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void serverErrorCodeReachesTheInitListener() throws Exception {
		server.addContext("/config", exchange -> {
			byte[] body = "{\"error\":{\"code\":503,\"message\":\"Down for maintenance\"}}".getBytes();
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals(503, start().getErrorCode());
	}

	@Test
	public void logOutDeletesTheSessionAndAGuestFollows() throws Exception {
		assertNull(start());
		String sid = server.getSessions().keySet().iterator().next();
		String first = MidaLor.getCurrentUser().getRaveId();

		List<RaveException> done = new ArrayList<RaveException>();
		MidaLor.logOut(done::add);
		assertFalse(MidaLor.isLoggedIn());
		assertEquals(RaveLoginStatus.LOGGED_OUT, statuses.get(statuses.size() - 1));
		idleUntil(() -> !done.isEmpty());
		assertNull(done.get(0));
		assertFalse(server.getSessions().containsKey(sid));
		assertEquals(RaveLoginStatus.LOGGED_IN, statuses.get(statuses.size() - 1));
		assertTrue(MidaLor.isLoggedIn());
		assertNotEquals(first, MidaLor.getCurrentUser().getRaveId());
		assertEquals(2, server.getUsers().size());
	}

	@Test
	public void aSecondAppOnTheDevicePicksUpTheUserOfTheFirst() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
		assertNull(start("RaveApplicationID", APP, "RaveServerURL", server.getUrl(), "RaveThirdPartySource", "bigfish"));
		String uuid = MidaLor.getCurrentUser().getRaveId();

		// the second app: another application id and no data of its own, the same device and shared storage
		MidaLor.destroy();
		for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
			app.getSharedPreferences(prefs.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
		}
		assertNull(start("RaveApplicationID", APP.replace('0', 'a'), "RaveServerURL", server.getUrl(), "RaveThirdPartySource", "bigfish"));
		assertTrue(MidaLor.isLoggedIn());
		assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
		assertEquals(1, server.getUsers().size());
		assertEquals(2, server.getSessions().size());
	}
}
