/*
 * Drives the AIR native extension the way the AIR runtime does: each test creates an ANECompat
 * context on a Robolectric Activity, calls its functions by name with FREObject arguments, and
 * reads answers from the returned object or from status events. Functions that work asynchronously
 * take a code string as their last argument and answer with an event under that code whose level
 * is a JSON object; event() waits for the event and removes it. The rule supplies the local
 * backend (sdk.server) and helpers such as me() and waitFor, and its init hook mounts the sign-in
 * service beside that backend. Several tests end by checking that events is empty, so an
 * unexpected extra answer fails them.
 */
package co.midalor.ane;

import static co.midalor.sdk.core.SdkRule.APP;
import static co.midalor.sdk.core.SdkRule.idle;
import static co.midalor.sdk.core.SdkRule.me;
import static co.midalor.sdk.core.SdkRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.SdkRule;
import co.midalor.sdk.ui.SceneContextView;
import susi.SusiServer;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The AIR bridge as the AIR runtime loads it: a context of ANECompat on the host's Activity, its
 * functions called by name with AS3 values, their answers heard as status events (code, level);
 * the SDK runs against the backend and sign-in service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ANECompatTest {
	/**
	 * Sign-in service that the SDK reaches through the SusiURL setting; tests add accounts to it.
	 */
	final SusiServer susi = new SusiServer();
	Activity activity;
	FREContext context;
	/**
	 * Status events as {code, level} pairs in arrival order; every access locks the list so the
	 * listener's writes and the test's reads don't interleave, and only event() takes entries out.
	 */
	final List<String[]> events = new ArrayList<String[]>();

	/** The host starts the SDK through the bridge in each test. */
	@Rule
	public SdkRule sdk = new SdkRule() {
		@Override
		protected void init() {
			// Serves the sign-in service under /susi on the rule's server, the path that start()
			// gives as its URL.
			server.addContext("/susi", susi);
		}
	};

	@Before
	public void start() throws Exception {
		// The Facebook session is process-wide static state that some tests sign into, so it is
		// cleared before each test.
		Session.setActiveSession(null);
		// A created, started and resumed Activity that the bridge shows its scenes on.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = new ANECompat().createContext(null);
		context.setActivity(activity);
		// Records every status event; event() later matches entries by code.
		context.setStatusEventListener((code, level) -> {
			synchronized (events) {
				events.add(new String[] { code, level });
			}
		});
	}

	/** Calls an extension function by name with AS3 values (String, Boolean, Integer). */
	FREObject call(String name, Object... args) {
		FREObject[] as3 = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// Boolean and Integer become the matching AS3 values; everything else is cast to
			// String, so any other type fails with a ClassCastException.
			as3[i] = args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i])
					: args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
		}
		// An unknown function name gives null from the table and a NullPointerException here.
		return context.getFunctions().get(name).call(context, as3);
	}

	/** Waits for the next event under the code and gives its level, taking it off the list. */
	JSONObject event(String code) throws Exception {
		// A one-element array lets the lambda pass the level out.
		String[] found = new String[1];
		waitFor(() -> {
			synchronized (events) {
				for (String[] e : events) {
					if (e[0].equals(code)) {
						// Removing inside the for-each loop is only safe because the loop returns
						// right after.
						events.remove(e);
						found[0] = e[1];
						return true;
					}
				}
				return false;
			}
		});
		// The level text is parsed as JSON; a level that isn't a JSON object throws here.
		return new JSONObject(found[0]);
	}

	/** The host's start: the settings the game needs, then init with its callback code; gives the first status. */
	JSONObject init() throws Exception {
		// No extra settings are given; the SDK's first status arrives under init's code,
		// "started".
		start(new Object[0]);
		return event("started");
	}

	void start(Object... moreSettings) throws Exception {
		// The app id and server URL point the SDK at the rule's server.
		call("setSettingString", RaveSettings.General.ApplicationID, APP);
		call("setSettingString", "RaveServerURL", sdk.server.getUrl());
		call("setSettingString", RaveSettings.Facebook.ApplicationId, "123");
		call("setSettingString", "RaveFBReadPermissions", "email,user_friends");
		call("setSettingString", "RaveSettings.BigFish.SusiURL", sdk.server.getUrl() + "/susi");
		// moreSettings is a flat list of name/value pairs: index i holds the name and i+1 the
		// value, and a Boolean value goes through setSettingBoolean while any other goes through
		// setSettingString; for example (AutoGuestLogin, false) makes one setSettingBoolean call,
		// and an odd-length list throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < moreSettings.length; i += 2) {
			call(moreSettings[i + 1] instanceof Boolean ? "setSettingBoolean" : "setSettingString", moreSettings[i], moreSettings[i + 1]);
		}
		// Called last so every setting is in place when the SDK starts.
		call("init", "started");
	}

	static String string(FREObject object, String property) throws Exception {
		// Gives null for a missing property instead of failing on getAsString.
		FREObject value = object.getProperty(property);
		return value == null ? null : value.getAsString();
	}

	/** Registers another player of an app on another device (extra: more members of the body). */
	String addPlayer(String uuid, String name, String app, String extra) throws Exception {
		// Registers through the server's API with no session (the first argument is null), so the
		// current player is left alone; extra is pasted raw before the closing brace and must
		// start with a comma when it isn't empty.
		sdk.send(null, "POST", "/auth/register", "{\"user\":{\"uuid\":\"" + uuid + "\",\"username\":\"" + name + "\",\"display_name\":\""
				+ name + "\",\"email\":\"" + name + "@example.com\"},\"device\":{\"identifier\":\"" + uuid + "\"},\"app\":{\"uuid\":\"" + app + "\"}" + extra + "}");
		return uuid;
	}

	String sid(String uuid) {
		// Reverse lookup in the server's map from session id to user uuid; the first match wins,
		// and the result is null when the player has no session.
		for (Map.Entry<String, String> s : sdk.server.getSessions().entrySet()) {
			if (s.getValue().equals(uuid)) {
				return s.getKey();
			}
		}
		return null;
	}

	@Test
	public void initStartsTheSdkAndSendsTheFirstStatusUnderItsCodeAndLaterOnesUnderLoginStatus() throws Exception {
		// The first status comes under init's own code, and later ones come under loginStatus.
		JSONObject first = init();
		assertTrue(first.getBoolean("loggedIn"));
		assertTrue(first.isNull("error"));
		assertTrue(MidaLor.isInitialized());
		String guest = me();
		// The guest made at start is the first user on the server.
		assertEquals(guest, sdk.server.getUsers().get(0).get("uuid"));
		for (String provider : new String[] { "BigFish", "Facebook", "Twitter", "Google+" }) {
			assertNotNull(provider, MidaLor.getManager().getLoginProvider(provider));
		}

		// logout is called with no code, so only the two loginStatus events answer it: one logged
		// out, then one for the fresh guest.
		call("logout");
		assertFalse(event("loginStatus").getBoolean("loggedIn"));
		assertTrue(event("loginStatus").getBoolean("loggedIn"));
		assertFalse(guest.equals(me()));
		// Nothing beyond the expected answers was sent.
		assertTrue(events.isEmpty());
	}

	@Test
	public void settingsReachTheSdkAndARefusedValueIsOnlyLogged() throws Exception {
		// The setSetting functions return null; their effect is read back through RaveSettings.
		assertNull(call("setSettingString", "RaveSettings.General.DefaultNewUserName", "fish"));
		assertNull(call("setSettingBoolean", "RaveAllowForceDisconnect", true));
		assertNull(call("setSettingInteger", RaveSettings.General.NetworkTimeout, 5000));
		assertEquals("fish", RaveSettings.get(RaveSettings.General.DefaultNewUserName));
		assertTrue(RaveSettings.getAsBoolean(RaveSettings.General.AllowForceDisconnect));
		assertEquals(5000, RaveSettings.getAsInteger(RaveSettings.General.NetworkTimeout));

		// refused: out of range, not https, of another type, unknown; the value stays
		assertNull(call("setSettingInteger", "RaveNetworkTimeout", 90000));
		assertNull(call("setSettingString", "RaveServerURL", "http://example.com"));
		assertNull(call("setSettingInteger", "RaveSettings.General.LogLevel", 3));
		assertNull(call("setSettingBoolean", "RaveNoSuchSetting", true));
		assertEquals(5000, RaveSettings.getAsInteger(RaveSettings.General.NetworkTimeout));
		// ServerURL was never set in this test, because the http URL was refused.
		assertFalse(RaveSettings.isSet(RaveSettings.General.ServerURL));

		// AutoGuestLogin is fixed once the SDK has started
		assertTrue(init().getBoolean("loggedIn"));
		// Refused after start, so the value read back stays true.
		assertNull(call("setSettingBoolean", RaveSettings.General.AutoGuestLogin, false));
		assertTrue(RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin));
		assertTrue(events.isEmpty());
	}

	@Test
	public void userFunctionsReadAndRefreshTheUsersAndFetchAToken() throws Exception {
		init();
		String guest = me();
		// getCurrentUser answers at once with a snapshot object; a guest has no username.
		FREObject user = call("getCurrentUser");
		assertEquals(guest, string(user, "raveId"));
		assertTrue(user.getProperty("isGuest").getAsBool());
		assertNull(user.getProperty("username"));

		// the player names itself on another client; updateCurrentUser brings that in
		sdk.send(sid(guest), "PUT", "/me", "{\"username\":\"ann\",\"display_name\":\"Ann Lee\"}");
		// Answers under the given code, and getCurrentUser only shows the new names after that
		// answer.
		call("updateCurrentUser", "me");
		assertTrue(event("me").isNull("error"));
		user = call("getCurrentUser");
		assertFalse(user.getProperty("isGuest").getAsBool());
		assertEquals("ann", string(user, "username"));
		assertEquals("Ann Lee", string(user, "displayName"));

		// another player: unknown until updateUser fetches it
		String bob = addPlayer("b0b", "bob", APP, "");
		// getUser gives an object even for an unknown user, but with no raveId until updateUser
		// has fetched it.
		assertNull(call("getUser", bob).getProperty("raveId"));
		call("updateUser", bob, "bob");
		assertTrue(event("bob").isNull("error"));
		FREObject fetched = call("getUser", bob);
		assertEquals(bob, string(fetched, "raveId"));
		assertEquals("bob", string(fetched, "displayName"));
		assertEquals("bob@example.com", string(fetched, "email"));
		// An id the server doesn't know answers with a non-null error.
		call("updateUser", "nobody", "none");
		assertFalse(event("none").isNull("error"));

		call("getAccessToken", "token");
		JSONObject token = event("token");
		assertTrue(token.isNull("error"));
		assertTrue(token.getString("accessToken").length() > 0);
	}

	@Test
	public void sessionWithAutoGuestLoginOnLogsOutToANewGuest() throws Exception {
		init();
		String guest = me();
		// With auto guest login on, the player counts as a guest, and isLoggedIn stays false.
		assertFalse(call("isLoggedIn").getAsBool());
		assertTrue(call("isLoggedInAsGuest").getAsBool());

		// The refusal comes back as an error while the player stays logged in.
		call("loginAsGuest", "guest");
		JSONObject refused = event("guest");
		assertEquals("Cannot login as guest when AutoGuestLogin enabled", refused.getString("error"));
		assertTrue(refused.getBoolean("loggedIn"));

		// logout answers under its own code and also sends the two loginStatus events as a new
		// guest replaces the old one.
		call("logout", "out");
		assertTrue(event("out").isNull("error"));
		assertFalse(event("loginStatus").getBoolean("loggedIn"));
		assertTrue(event("loginStatus").getBoolean("loggedIn"));
		assertTrue(call("isLoggedInAsGuest").getAsBool());
		assertFalse(guest.equals(me()));
	}

	@Test
	public void sessionWithAutoGuestLoginOffWaitsForLoginAsGuest() throws Exception {
		// Auto guest login is switched off before init runs.
		start(RaveSettings.General.AutoGuestLogin, false);
		// With no user, init sends no status yet, so the test waits on the SDK's flag instead of
		// an event.
		waitFor(MidaLor::isInitialized);
		assertFalse(call("isLoggedInAsGuest").getAsBool());
		assertTrue(sdk.server.getUsers().isEmpty());
		assertTrue(events.isEmpty());

		call("loginAsGuest", "guest");
		assertTrue(event("guest").isNull("error"));
		// The first status under init's code arrives only once the guest login completes.
		assertTrue(event("started").getBoolean("loggedIn"));
		assertTrue(call("isLoggedInAsGuest").getAsBool());
		assertFalse(call("isLoggedIn").getAsBool());
		assertEquals(me(), sdk.server.getUsers().get(0).get("uuid"));

		// logging out leaves nobody
		call("logout", "out");
		assertTrue(event("out").isNull("error"));
		assertFalse(event("loginStatus").getBoolean("loggedIn"));
		assertFalse(call("isLoggedIn").getAsBool());
		assertFalse(call("isLoggedInAsGuest").getAsBool());
		// No session is left on the server.
		assertTrue(sdk.server.getSessions().isEmpty());
	}

	/** The scene in front of the host's Activity. */
	RaveSceneContext top() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The last child of the content frame is the most recently shown scene; the cast fails if
		// another kind of view is on top.
		return ((SceneContextView) content.getChildAt(content.getChildCount() - 1)).getSceneContext();
	}

	void back() {
		idle();
		// Only a key-up back event is sent; the scenes are expected to close on key-up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loginAndAccountScenesReportSignInAndCancel() throws Exception {
		init();
		// a BigFish player who signed up on another device
		susi.addAccount("ann@example.com", "secret1");
		// The server player is linked to the sign-in account through its source and email, so
		// signing in with that account returns this player.
		String ann = addPlayer("a11", "ann", APP, ",\"source\":\"bigfishgames\",\"bigfishgames\":{\"email\":\"ann@example.com\"}");

		call("showLoginScene", "login");
		RaveSceneContext scene = top();
		// Back cancels the scene: the answer has canceled true, loggedIn false, and the scene is
		// finished.
		back();
		JSONObject canceled = event("login");
		assertTrue(canceled.getBoolean("canceled"));
		assertFalse(canceled.getBoolean("loggedIn"));
		assertTrue(scene.isFinished());

		call("showLoginScene", "login");
		scene = top();
		((TextView) scene.findViewByXMLId("login-email-field")).setText("ann@example.com");
		((TextView) scene.findViewByXMLId("login-password-field")).setText("secret1");
		// performClick returns true only when a click listener ran, that is, when the button's tap
		// name was bound.
		assertTrue(scene.findViewByXMLId("signup-button").performClick());
		JSONObject signedIn = event("login");
		assertTrue(signedIn.getBoolean("loggedIn"));
		assertFalse(signedIn.getBoolean("canceled"));
		// Signing in switches the current player to the registered account.
		assertEquals(ann, me());
		assertTrue(event("loginStatus").getBoolean("loggedIn"));

		call("showAccountScene", "account");
		scene = top();
		// The account scene fills its labels asynchronously, so the test waits on the label text
		// and looks the scene up through top() each time.
		waitFor(() -> "ann".equals(((TextView) top().findViewByXMLId("display-name-label")).getText().toString()));
		assertTrue(scene.findViewByXMLId("close-button").performClick());
		JSONObject closed = event("account");
		assertTrue(closed.getBoolean("canceled"));
		assertFalse(closed.getBoolean("signedOut"));
		assertTrue(scene.isFinished());
	}

	@Test
	public void providersReportReadinessConnectAndLogIn() throws Exception {
		init();
		String guest = me();
		// Signs in to Facebook locally and tells the server to map that token to Facebook id 100,
		// which connecting checks.
		Session.signIn("100", "Cat Fish", "fb-token");
		sdk.server.addProviderToken("facebook", "fb-token", "100");
		// Being signed in to Facebook is not enough: the provider is not ready until the player is
		// connected.
		assertFalse(call("isProviderReady", "Facebook").getAsBool());
		call("checkProviderReadiness", "Facebook", "ready");
		JSONObject ready = event("ready");
		assertFalse(ready.getBoolean("ready"));
		assertFalse("READY".equals(ready.getString("status")));

		call("connectToProvider", "Facebook", "connect");
		JSONObject connected = event("connect");
		assertTrue(connected.getBoolean("connected"));
		assertTrue(connected.isNull("error"));
		// Connecting stored the Facebook id on the guest's server record.
		assertEquals("100", sdk.server.getUser(guest).get("fb_uid"));
		assertTrue(call("isProviderReady", "Facebook").getAsBool());
		call("checkProviderReadiness", "Facebook", "ready");
		assertEquals("READY", event("ready").getString("status"));

		// logged out, the Facebook login brings the player back
		call("logout", "out");
		event("out");
		// After logout, auto guest login makes a new guest; the test waits for it before logging
		// back in.
		waitFor(() -> MidaLor.isLoggedIn() && !guest.equals(me()));
		call("loginWithProvider", "Facebook", "login");
		JSONObject login = event("login");
		assertTrue(login.getBoolean("loggedIn"));
		// The Facebook login returns the earlier player, whose record holds the Facebook id.
		assertEquals(guest, me());
		assertTrue(call("isLoggedIn").getAsBool());
		assertFalse(call("isLoggedInAsGuest").getAsBool());
		assertTrue(call("isProviderReady", "Facebook").getAsBool());

		// BigFish logs in through its scene
		call("loginWithProvider", "BigFish", "bigfish");
		// This provider's login opens the login scene instead of answering at once, and back
		// cancels it.
		assertNotNull(top().findViewByXMLId("login-email-field"));
		back();
		JSONObject canceled = event("bigfish");
		assertTrue(canceled.getBoolean("canceled"));
		assertFalse(canceled.getBoolean("accountCreated"));
	}

	static List<String> ids(FREObject array, String flag) throws Exception {
		// Collects each contact's raveId, followed by " " and flag when the boolean property named
		// flag is true; a null flag skips the check, so a contact b0b with isFacebook true gives
		// "b0b isFacebook".
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < ((FREArray) array).getLength(); i++) {
			FREObject contact = ((FREArray) array).getObjectAt(i);
			ids.add(string(contact, "raveId") + (flag != null && contact.getProperty(flag).getAsBool() ? " " + flag : ""));
		}
		return ids;
	}

	static TreeSet<String> friends(JSONObject level) throws Exception {
		// A sorted set of "name id pictureURL" strings, so the comparison doesn't depend on the
		// order of the friends.
		TreeSet<String> names = new TreeSet<String>();
		JSONArray friends = level.getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			JSONObject f = friends.getJSONObject(i);
			names.add(f.getString("displayName") + " " + f.getString("facebookId") + " " + f.getString("pictureURL"));
		}
		return names;
	}

	@Test
	public void contactsAndFriendsComeFromTheBackendAndFacebook() throws Exception {
		init();
		String me = me();
		String bob = addPlayer("b0b", "bob", APP, "");
		String cat = addPlayer("ca7", "cat", "another-game", "");
		// The second player is added under two sources and the third player under one;
		// contactsGetAll is expected to list each player once.
		sdk.server.addContact(me, bob, "facebook");
		sdk.server.addContact(me, cat, "contacts");
		sdk.server.addContact(me, bob, "contacts");
		// The cached contacts stay empty until an update call fetches them.
		assertEquals(0, ((FREArray) call("contactsGetAll")).getLength());

		call("contactsUpdateAll", "all");
		assertTrue(event("all").isNull("error"));
		// The ids are sorted because the order of all contacts isn't asserted; the facebook source
		// is what sets isFacebook.
		assertEquals("[b0b isFacebook, ca7]", new TreeSet<String>(ids(call("contactsGetAll"), "isFacebook")).toString());
		call("contactsUpdateFacebook", "fb");
		assertTrue(event("fb").isNull("error"));
		assertEquals("[b0b]", ids(call("contactsGetFacebook"), null).toString());
		call("contactsUpdateThisApp", "app");
		assertTrue(event("app").isNull("error"));
		// Only contacts of this app are listed: the player registered for another app drops out.
		assertEquals("[b0b isFacebook]", ids(call("contactsGetThisApp"), "isFacebook").toString());

		// friends fetched from Facebook itself
		Session.signIn("100", "Cat Fish", "fb-token", "101", "Dan Fish", "102", "Eve Fish");
		sdk.server.addProviderToken("facebook", "fb-token", "100");
		// The expected lines follow the format of friends(): name, Facebook id and picture URL,
		// already in sorted order.
		String[] expected = { "Dan Fish 101 http://graph.facebook.com/101/picture", "Eve Fish 102 http://graph.facebook.com/102/picture" };
		call("getExternalContactsFromProvider", "Facebook", "external");
		assertEquals(String.join(", ", expected), String.join(", ", friends(event("external"))));
		call("getFacebookFriends", "friends");
		assertEquals(String.join(", ", expected), String.join(", ", friends(event("friends"))));
	}

	@Test
	public void facebookRequestIsSentAndTheIncomingOneReadFromItsUrl() throws Exception {
		init();
		Session.signIn("100", "Cat Fish", "fb-token");
		call("sendFacebookRequest", "101,102", "fb-token", "Come fishing", "send");
		// The request dialog appears asynchronously, so the test waits until it is the latest
		// dialog and is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
		((WebDialog) ShadowDialog.getLatestDialog()).send();
		JSONObject sent = event("send");
		assertTrue(sent.getBoolean("isCompleted"));
		String request = sent.getString("requestId");

		call("sendFacebookRequest", "101", "fb-token", "Again", "send");
		// Cancelling the dialog answers with isCompleted false and an error.
		ShadowDialog.getLatestDialog().cancel();
		JSONObject canceled = event("send");
		assertFalse(canceled.getBoolean("isCompleted"));
		assertFalse(canceled.isNull("error"));

		// The test expects the known request back even though request_ids also lists an unknown
		// id.
		String url = "https://apps.facebook.com/fishing/?request_ids=" + request + ",999&ref=notif";
		call("processIncomingFacebookRequest", url, "incoming");
		JSONObject incoming = event("incoming");
		assertEquals(request, incoming.getString("id"));
		assertEquals("Come fishing", incoming.getString("message"));
		assertEquals("Cat Fish", incoming.getJSONObject("from").getString("name"));
		assertEquals("[\"101\",\"102\"]", incoming.getJSONArray("to").toString());
		// read once: the request is deleted after it was handed over
		call("processIncomingFacebookRequest", url, "incoming");
		// An empty JSON object is the answer when no request is found.
		assertEquals(0, event("incoming").length());
		// A URL with no request_ids also gets the empty answer.
		call("processIncomingFacebookRequest", "https://apps.facebook.com/fishing/?ref=bookmarks", "incoming");
		assertEquals(0, event("incoming").length());
	}
}
