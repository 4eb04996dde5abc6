/*
 * Starts the SDK the way a game does, through initializeRaveWithConfig with a settings plist, and
 * checks the login states, users and sessions that the rule's server ends up with. The start
 * helper installs a login listener that appends each reported status to the shared statuses list,
 * then initializes and returns the init listener's error. Offline tests set the shadow
 * connectivity manager's active network to null and later restore it and send the connectivity
 * broadcast. They then poll with waitFor, because the SDK reaches its state asynchronously.
 * MidaLor.destroy between two starts acts as a relaunch that keeps the stored data.
 */
package co.midalor.sdk;

import static co.midalor.sdk.core.SdkRule.APP;
import static co.midalor.sdk.core.SdkRule.failure;
import static co.midalor.sdk.core.SdkRule.plist;
import static co.midalor.sdk.core.SdkRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import co.midalor.sdk.core.SdkRule;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.sdk.system.RaveCrossAppLoginManager;

/**
 * The SDK started as a game starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MidaLorStartTest {
	/** Each test starts the SDK itself. */
	@Rule
	public SdkRule sdk = new SdkRule() {
		// Left empty so each test passes its own plist, including ones without an application id,
		// and picks when the first start happens.
		@Override
		protected void init() {
		}
	};
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Statuses in the order the listener reports them; tests compare its toString, so
	 * "[LOGGED_IN]" means exactly one status was reported.
	 */
	final List<RaveLoginStatus> statuses = new ArrayList<RaveLoginStatus>();

	/** Starts the SDK with a plist of the given keys and values and waits for the init listener. */
	RaveException start(String... settings) throws Exception {
		// The listener is set before initialization so that the status reported during the start
		// is captured.
		MidaLor.setLoginListener(new RaveLoginStatusListener() {
			@Override
			public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception) {
				statuses.add(status);
			}
		});
		// The tests treat a null result as a successful start and a non-null one as the error the
		// init listener received.
		return failure(l -> MidaLor.initializeRaveWithConfig(app, plist(settings), l));
	}

	RaveException start() throws Exception {
		// The application id goes under its sectioned key here, while other tests use the flat
		// RaveApplicationID key, which RaveSettings treats as the same setting.
		return start("RaveSettings.General.ApplicationID", APP, "RaveServerURL", sdk.server.getUrl());
	}

	@Test
	public void freshInstallRegistersAGuestAndASecondStartReusesTheSession() throws Exception {
		assertNull(start());
		assertEquals("[LOGGED_IN]", statuses.toString());
		assertTrue(MidaLor.isLoggedIn());
		// The first start registered exactly one guest, and its uuid must match both the current
		// user and the only session.
		String uuid = (String) sdk.server.getUsers().get(0).get("uuid");
		assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
		assertEquals(uuid, sdk.server.getSessions().values().iterator().next());

		// After a relaunch the stored session must be reused, so the server still has one user and
		// one session.
		MidaLor.destroy();
		statuses.clear();
		assertNull(start());
		assertEquals("[LOGGED_IN]", statuses.toString());
		assertTrue(MidaLor.isLoggedIn());
		assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
		assertEquals(1, sdk.server.getUsers().size());
		assertEquals(1, sdk.server.getSessions().size());
	}

	@Test
	public void offlineStartWithAnUnregisteredGuestCompletesTheInitListenerOnce() throws Exception {
		// an earlier offline run left a guest id that was never registered
		String uuid = "6e570000000000000000000000000001";
		// The id is committed synchronously into the preferences before init, so the start finds a
		// stored guest id.
		app.getSharedPreferences("RaveLoginManager", Context.MODE_PRIVATE).edit().putString("co.midalor.sdk.raveid", uuid).commit();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored; a null active network makes the
		// start run offline.
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MidaLor.setLoginListener((status, e) -> statuses.add(status));
		List<RaveException> done = new ArrayList<RaveException>();
		// A plain list as init listener lets the test count how often init completes.
		MidaLor.initializeRaveWithConfig(app, plist("RaveApplicationID", APP, "RaveServerURL", sdk.server.getUrl()), done::add);
		waitFor(() -> !done.isEmpty());

		// Restoring the network and broadcasting the change triggers the login that registers the
		// stored id.
		shadowOf(connectivity).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> statuses.contains(RaveLoginStatus.LOGGED_IN));
		assertEquals(uuid, sdk.server.getUsers().get(0).get("uuid"));
		// The delayed login must not call the init listener a second time.
		assertEquals(1, done.size());
	}

	@Test
	public void crossAppDataOfAGuestWithoutUsernameKeepsNoUsernameOfTheUserBefore() throws Exception {
		// The server URL is set directly because this test never starts the SDK.
		RaveSettings.set(RaveSettings.General.ServerURL, sdk.server.getUrl());
		RaveCrossAppLoginManager cal = new RaveCrossAppLoginManager(app);
		// The second save has no username; update must return its uuid without carrying over the
		// username of the first save.
		cal.save("ann", "a0000000000000000000000000000001", false);
		cal.save(null, "b0000000000000000000000000000002", true);
		RaveCrossAppLoginManager.CALResult shared = cal.update(null, null, true);
		assertEquals("b0000000000000000000000000000002", shared.uuid);
		assertNull(shared.username);
	}

	@Test
	public void aCrossAppUserTheServerRejectsIsTriedOnce() throws Exception {
		List<String> tries = Collections.synchronizedList(new ArrayList<String>());
		// Every session request is recorded with its body and refused with 401, so each cross-app
		// login attempt appears in tries.
		sdk.server.addContext("/auth/sessions", exchange -> {
			tries.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] body = "{\"error\":{\"code\":401,\"message\":\"Unknown user or username\"}}".getBytes();
			exchange.sendResponseHeaders(401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		// The start runs offline so that no session request goes out before the cross-app data is
		// saved.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(start());
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		// another app on the device names users this server does not know: one is tried when the
		// network returns, the other when the game shows again; neither is tried a second time
		new RaveCrossAppLoginManager(app).save("ghost", "a0000000000000000000000000000001", false);
		shadowOf(connectivity).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The wait also requires the cached username to be cleared after the rejection, so the
		// next step starts from that state.
		waitFor(() -> tries.size() == 1 && MidaLor.getManager().getLoginManager().getCachedUserName() == null);
		// No new cross-app data has been saved yet, so this onStart must not retry the rejected
		// user.
		MidaLor.onStart(game);
		new RaveCrossAppLoginManager(app).save("ghost2", "a0000000000000000000000000000002", false);
		MidaLor.onStart(game);
		waitFor(() -> tries.size() >= 2 && MidaLor.getManager().getLoginManager().getCachedUserName() == null);
		MidaLor.onStart(game);
		// The sleep and idle give a wrongly scheduled retry time to reach the server before the
		// count is checked.
		Thread.sleep(300);
		SdkRule.idle();
		assertEquals(2, tries.size());
		// The network change tried the first saved user and the later onStart the second one, in
		// that order.
		assertTrue(tries.get(0).contains("\"ghost\"") && tries.get(1).contains("\"ghost2\""));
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
		// An offline start logs in a guest kept on the device only, so the server has no users
		// yet.
		assertTrue(sdk.server.getUsers().isEmpty());

		network.setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> statuses.contains(RaveLoginStatus.LOGGED_IN));
		// After the reconnect the same uuid is registered and owns the session.
		assertEquals(uuid, sdk.server.getUsers().get(0).get("uuid"));
		assertEquals(uuid, sdk.server.getSessions().values().iterator().next());
	}

	@Test
	public void initWithoutApplicationIdFailsAndTheErrorIsShownOnNextStart() throws Exception {
		// Without an application id init fails with a message naming the setting, yet the server
		// URL given is still stored.
		RaveException error = start("RaveServerURL", sdk.server.getUrl());
		assertTrue(error.getMessage(), error.getMessage().contains("ApplicationID"));
		assertEquals(sdk.server.getUrl(), RaveSettings.get(RaveSettings.General.ServerURL));

		// The next onStart shows the init error in an alert dialog, with the cause's localized
		// message as its text.
		MidaLor.onStart(Robolectric.buildActivity(Activity.class).create().start().get());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(error.getCause().getLocalizedMessage(), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void initRetriedAfterAFailureStartsTheSdk() throws Exception {
		// A failed init must not block a later one: the second start logs in and creates managers
		// such as the leaderboards manager.
		assertNotNull(start("RaveServerURL", sdk.server.getUrl()));
		assertNull(start());
		assertEquals("[LOGGED_IN]", statuses.toString());
		assertNotNull(MidaLor.leaderboardsManager);
	}

	@Test
	public void serverErrorCodeReachesTheInitListener() throws Exception {
		// Replacing the /config handler with a 503 answer shows that the server's error code
		// reaches the init listener's exception.
		sdk.server.addContext("/config", exchange -> {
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
		String sid = sdk.server.getSessions().keySet().iterator().next();
		String first = MidaLor.getCurrentUser().getRaveId();

		List<RaveException> done = new ArrayList<RaveException>();
		// logOut reports LOGGED_OUT at once, before its listener completes; the old session is
		// then deleted and a new guest logs in.
		MidaLor.logOut(done::add);
		assertFalse(MidaLor.isLoggedIn());
		assertEquals(RaveLoginStatus.LOGGED_OUT, statuses.get(statuses.size() - 1));
		waitFor(() -> !done.isEmpty());
		assertNull(done.get(0));
		assertFalse(sdk.server.getSessions().containsKey(sid));
		assertEquals(RaveLoginStatus.LOGGED_IN, statuses.get(statuses.size() - 1));
		assertTrue(MidaLor.isLoggedIn());
		assertNotEquals(first, MidaLor.getCurrentUser().getRaveId());
		// The server has two users: the first guest and the guest created after logging out.
		assertEquals(2, sdk.server.getUsers().size());
	}

	@Test
	public void aSecondAppOnTheDevicePicksUpTheUserOfTheFirst() throws Exception {
		// A fixed device id, so that both starts see the same device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
		assertNull(start("RaveApplicationID", APP, "RaveServerURL", sdk.server.getUrl(), "RaveThirdPartySource", "bigfish"));
		String uuid = MidaLor.getCurrentUser().getRaveId();

		// the second app: another application id and no data of its own, the same device and shared storage
		MidaLor.destroy();
		// Each file name has .xml removed to give the name getSharedPreferences takes, and its
		// contents are cleared.
		for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
			app.getSharedPreferences(prefs.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
		}
		// A second application id is derived from APP for the second start.
		assertNull(start("RaveApplicationID", APP.replace('0', 'a'), "RaveServerURL", sdk.server.getUrl(), "RaveThirdPartySource", "bigfish"));
		assertTrue(MidaLor.isLoggedIn());
		assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
		assertEquals(1, sdk.server.getUsers().size());
		// The user is found again instead of registered again: there is one user, but one session
		// for each app.
		assertEquals(2, sdk.server.getSessions().size());
	}
}
