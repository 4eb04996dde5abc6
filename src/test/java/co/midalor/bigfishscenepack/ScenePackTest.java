/*
 * Runs the scene pack end to end under Robolectric against an in-process backend. The sign-in
 * service's handler is mounted at /susi on that backend. start() points the SDK settings at both,
 * initializes the pack and waits for the session the SDK opens on start. Each test then builds a
 * scene, fills fields with type(), presses with tap() and answerDialog(), and checks the
 * listener's results and the user the backend stores. The helpers share the activity field and the
 * susi server, so they only work after start() has run.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.sdk.core.SdkRule.APP;
import static co.midalor.sdk.core.SdkRule.idle;
import static co.midalor.sdk.core.SdkRule.me;
import static co.midalor.sdk.core.SdkRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.midalor.ane.ANECompat;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.SettingsScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.R;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.PhoneBook;
import co.midalor.sdk.core.SdkRule;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.util.XMLSceneUtils;
import com.facebook.Session;
import susi.SusiServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The scene pack as a game shows it: the SDK started through BigFishScenePack against the backend and
 * sign-in service stand-ins, the scenes driven by typing into their views and tapping.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenePackTest {
	/**
	 * Uuid under which the find-friends test registers a second player over HTTP, and the key it
	 * later expects in the contacts the backend matched for the logged-in player.
	 */
	static final String EVE = "e0e00000000000000000000000000000";
	/**
	 * JUnit makes a new instance for each test, so accounts added here and resets recorded here
	 * never carry from one test to the next.
	 */
	final SusiServer susi = new SusiServer();
	/**
	 * Set in start(); type(), text(), string() and top() all read views and resources through it.
	 */
	Activity activity;

	/** The SDK starts through the scene pack in start(). */
	@Rule
	public SdkRule sdk = new SdkRule() {
		@Override
		protected void init() {
			// Mounts the sign-in service handler under the path that start() writes into
			// SusiAPI.ServerURL, so its requests reach this server.
			server.addContext("/susi", susi);
		}

		@Override
		protected void after() {
			super.after();
			// Clears these four settings after each test so none leaks into the next one; the cast
			// to String picks the String overload of set, which also takes a boolean.
			for (String key : new String[] { SusiAPI.ServerURL, RaveSettings.General.ThirdPartySource,
					RaveSettings.Facebook.ApplicationId, RaveSettings.Facebook.ReadPermissions }) {
				RaveSettings.set(key, (String) null);
			}
		}
	};

	@Before
	public void start() throws Exception {
		Session.setActiveSession(null); // a new run of the app has none
		RaveSettings.set(RaveSettings.General.ApplicationID, APP);
		RaveSettings.set(RaveSettings.General.ServerURL, sdk.server.getUrl());
		// Same backend host as the SDK, under the /susi context added in init().
		RaveSettings.set(SusiAPI.ServerURL, sdk.server.getUrl() + "/susi");
		RaveSettings.set(RaveSettings.Facebook.ApplicationId, "123");
		RaveSettings.set(RaveSettings.Facebook.ReadPermissions, "email");
		// setup() takes the activity through create, start and resume, so scenes shown later
		// attach to a live window whose content view top() can read.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		BigFishScenePack.initializeScenePack(activity.getApplicationContext());
		MidaLor.onStart(activity);
		// onStart logs in asynchronously; waiting for both the login and the loaded user means
		// each test starts with a session whose uuid me() returns.
		waitFor(() -> MidaLor.isLoggedIn() && MidaLor.getCurrentUser() != null);
	}

	/** Waits for the guest session that follows the logout of the given player. */
	static void waitForNewGuest(String uuid) throws Exception {
		// Requiring a uuid other than the logged-out one keeps the wait from ending on the old
		// player's state, which can still be current just after logOut().
		waitFor(() -> MidaLor.isLoggedIn() && me() != null && !uuid.equals(me()) && MidaLor.getCurrentUser() != null);
		assertTrue(MidaLor.getCurrentUser().isGuest());
	}

	/** Links Facebook account 100 to the current player through the SDK. */
	void connectFacebook() throws Exception {
		// Both the device-side Facebook session and the backend's acceptance of fb-token as
		// Facebook id 100 must exist before connectTo, or the link has nothing to send or verify.
		Session.signIn("100", "Cat Fish", "fb-token");
		sdk.server.addProviderToken("facebook", "fb-token", "100");
		List<String> connected = new ArrayList<String>();
		// The callback's outcome is recorded only so the wait below can tell that it fired; this
		// helper does not check it.
		MidaLor.connectTo("Facebook", (done, e) -> connected.add(done + " " + e));
		waitFor(() -> !connected.isEmpty());
	}

	String string(int id) {
		return activity.getString(id);
	}

	/**
	 * Sets the text directly, with no focus change or key events; the id must name a TextView or
	 * the cast fails.
	 */
	static void type(RaveSceneContext scene, String xmlId, String text) {
		((TextView) scene.findViewByXMLId(xmlId)).setText(text);
	}

	static void tap(RaveSceneContext scene, String xmlId) {
		View view = scene.findViewByXMLId(xmlId);
		// performClick runs the listener even on a hidden view, so visibility is asserted first to
		// catch a button the user could not reach.
		assertTrue(xmlId + " is not shown", view.isShown());
		assertTrue(view.performClick());
		// Lets the work the click posted run before the test goes on.
		idle();
	}

	/** Checks the message of the dialog in front and closes it with its OK button. */
	static void answerDialog(String message) {
		// Expects that a dialog has been shown; if none has, the first call here fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// Closing through the positive button runs whatever the scene attached to OK, such as
		// sending a reset or opening the sign-up scene.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The scene in front. */
	RaveSceneContext top() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Each shown scene is added as a SceneContextView to the content view, so the last child
		// is the most recent one; any other view on top would fail the cast.
		return ((SceneContextView) content.getChildAt(content.getChildCount() - 1)).getSceneContext();
	}

	/** The on or off switch of a connect widget of the scene. */
	static View connectSwitch(RaveSceneContext scene, String widgetId, String switchId) {
		// The switch lives inside the widget's own view tree, so it is looked up from the widget
		// rather than from the scene.
		return XMLSceneUtils.findXMLViewById(scene.findViewByXMLId(widgetId), switchId);
	}

	/** Logs the player in with a BigFish account of the sign-in service; returns its Rave id. */
	String logInWithBigFish(String email) throws Exception {
		// Recorded so the login scene can later pre-fill this address.
		BigFishLoginProvider.setLastUsedEmailAddress(email);
		((BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish")).cacheToken(susi.addAccount(email, "secret1"));
		// Caching the token that the sign-in service issued lets loginWith finish without showing
		// a scene; done holds true only for a login with no error.
		List<Boolean> done = new ArrayList<Boolean>();
		MidaLor.loginWith("BigFish", (loggedIn, e) -> done.add(loggedIn && e == null));
		waitFor(() -> !done.isEmpty());
		assertTrue(done.get(0));
		return me();
	}

	@Test
	public void loginSceneSignsInRefusesBadInputAndSendsTheReset() throws Exception {
		// A player who made a BigFish account on this device earlier, now logged out
		String uuid = logInWithBigFish("ann@example.com");
		// Logging out makes a new session for another player, which waitForNewGuest waits for.
		MidaLor.logOut();
		waitForNewGuest(uuid);

		RaveLoginScene scene = new RaveLoginScene(activity, null);
		List<RaveCallbackResult> results = new ArrayList<RaveCallbackResult>();
		scene.setListener((result, data, e) -> results.add(result));
		scene.show();
		assertEquals("ann@example.com", ((TextView) scene.findViewByXMLId("login-email-field")).getText().toString());
		// Opened directly rather than over another scene, so there is no way back.
		assertFalse(scene.findViewByXMLId("back-button").isShown());

		// Three invalid forms, none of which may reach the listener: a malformed address, then the
		// too short password "abc", then both fields empty, whose two messages come in one dialog
		// joined by a newline.
		type(scene, "login-email-field", "ann.example.com");
		type(scene, "login-password-field", "secret1");
		tap(scene, "signup-button");
		answerDialog(string(R.string.RSEmailAddressErrorStr));
		type(scene, "login-email-field", "ann@example.com");
		type(scene, "login-password-field", "abc");
		tap(scene, "signup-button");
		answerDialog(string(R.string.RSPasswordErrorStr));
		type(scene, "login-email-field", "");
		type(scene, "login-password-field", "");
		tap(scene, "signup-button");
		answerDialog(string(R.string.RSNoEmailErrorStr) + "\n" + string(R.string.RSNoPasswordErrorStr));
		assertTrue(results.isEmpty());

		// Forgot password: confirmed, the reset goes to the typed address
		type(scene, "login-email-field", "ann@example.com");
		// The reset needs an OK in the confirmation dialog and then goes to the address in the
		// field; the label hides once it is sent, and a second dialog follows.
		tap(scene, "forgot-password-label");
		answerDialog(string(R.string.RSConfirmResetPassword));
		waitFor(() -> !susi.resetsSent.isEmpty());
		assertEquals("[ann@example.com]", susi.resetsSent.toString());
		waitFor(() -> !scene.findViewByXMLId("forgot-password-label").isShown());
		answerDialog(string(R.string.RSForgotPasswordHelp2));

		// The reset does not change the password, so the old one still signs in, bringing back the
		// same uuid as a non-guest whose third-party id is the email.
		type(scene, "login-password-field", "secret1");
		tap(scene, "signup-button");
		waitFor(() -> !results.isEmpty());
		assertEquals("[RESULT_SUCCESSFUL]", results.toString());
		assertTrue(scene.isFinished());
		assertEquals(uuid, me());
		assertFalse(MidaLor.getCurrentUser().isGuest());
		assertEquals("ann@example.com", MidaLor.getCurrentUser().getThirdPartyId());
	}

	@Test
	public void signUpFromTheLoginSceneMakesTheAccount() throws Exception {
		String guest = me();
		RaveLoginScene login = new RaveLoginScene(activity);
		List<String> results = new ArrayList<String>();
		// Records the result with the email carried in data, or null when data is null.
		login.setListener((result, data, e) -> results.add(result + " " + (data == null ? null : data.email)));
		login.show();
		type(login, "login-email-field", "bob@example.com");
		type(login, "login-password-field", "secret2");
		tap(login, "signup-button");
		// The prompt to create an account comes only after an asynchronous check that the email is
		// unknown, so the test waits for the dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		answerDialog(string(R.string.RSPleaseCreatePrompt));

		// Answering the prompt opens the sign-up scene over the login scene, with the typed email
		// carried over.
		RaveSceneContext signUp = top();
		assertEquals("bob@example.com", ((TextView) signUp.findViewByXMLId("signup-email-field")).getText().toString());
		type(signUp, "signup-password-field", "secret2");
		tap(signUp, "create-button");
		// A successful create reports through the login scene's listener and finishes both scenes.
		waitFor(() -> !results.isEmpty());
		assertEquals("[RESULT_SUCCESSFUL bob@example.com]", results.toString());
		assertTrue(signUp.isFinished());
		assertTrue(login.isFinished());

		// The guest now is the BigFish account, which the backend knows, with its password
		assertEquals(guest, me());
		assertEquals("bob@example.com", MidaLor.getCurrentUser().getThirdPartyId());
		List<Boolean> exists = new ArrayList<Boolean>();
		// The answer counts only if the account both exists and has a password.
		MidaLor.usersManager.checkThirdPartyAccountExists("bob@example.com", (found, hasPassword, e) -> exists.add(found && hasPassword));
		waitFor(() -> !exists.isEmpty());
		assertTrue(exists.get(0));
		assertEquals("bob@example.com", BigFishLoginProvider.getLastUsedEmailAddress());

		// The account scene shows the new account signed in, with its email
		RaveAccountInfoScene account = new RaveAccountInfoScene(activity);
		account.show();
		// Waits until the scene has loaded the account, seen when the sign-out label names the
		// user.
		waitFor(() -> "Not bob? Sign Out".equals(((TextView) account.findViewByXMLId("signout-button")).getText().toString()));
		assertEquals("bob@example.com", ((TextView) account.findViewByXMLId("email-label")).getText().toString());
		assertTrue(account.findViewByXMLId("signout-button").isShown());
	}

	@Test
	public void accountInfoShowsAndSavesTheUserConnectsFacebookAndSignsOut() throws Exception {
		// A guest is offered to sign in: the login scene opens over it, with a way back
		RaveAccountInfoScene guestView = new RaveAccountInfoScene(activity);
		guestView.show();
		// Signing in from a guest's account scene opens the login scene on top of it; unlike a
		// directly opened login, it shows the back button and hides the scene icon.
		tap(guestView, "signin-button");
		assertFalse(top().findViewByXMLId("scene-icon").isShown());
		tap(top(), "back-button");
		// Back closes the login scene and leaves the same account scene object in front.
		assertSame(guestView, top());
		// Closed so that it no longer sits under the scenes opened later in this test.
		guestView.finish();

		String uuid = logInWithBigFish("cat@example.com");
		RaveAccountInfoScene account = new RaveAccountInfoScene(activity);
		List<RaveCallbackResult> results = new ArrayList<RaveCallbackResult>();
		account.setListener((result, data, e) -> results.add(result));
		account.show();
		waitFor(() -> account.findViewByXMLId("signout-button").isShown());
		// Save stays hidden until the name is edited; the field is focused before its text
		// changes, and tap() then asserts the save button is shown.
		assertFalse(account.findViewByXMLId("save-button").isShown());

		EditText name = (EditText) account.findViewByXMLId("display-name-label");
		name.requestFocus();
		name.setText("Catherine");
		tap(account, "save-button");
		waitFor(() -> !results.isEmpty());
		assertEquals("[RESULT_SUCCESSFUL]", results.toString());
		assertTrue(account.isFinished());
		// The new name reached the backend as display_name, not only the view.
		assertEquals("Catherine", sdk.server.getUser(uuid).get("display_name"));

		// A fresh scene reads the saved name back from the SDK.
		RaveAccountInfoScene again = new RaveAccountInfoScene(activity);
		again.setListener((result, data, e) -> results.add(result));
		again.show();
		waitFor(() -> "Not Catherine? Sign Out".equals(((TextView) again.findViewByXMLId("signout-button")).getText().toString()));
		assertEquals("Catherine", ((TextView) again.findViewByXMLId("display-name-label")).getText().toString());

		// Facebook through its widget: on, then off again
		Session.signIn("100", "Cat Fish", "fb-token");
		sdk.server.addProviderToken("facebook", "fb-token", "100");
		// Turning the widget on links Facebook 100; the backend already holds the link when the
		// success dialog appears.
		assertTrue(connectSwitch(again, "facebook-connect-widget", "switch-off").performClick());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("100", sdk.server.getUser(uuid).get("fb_uid"));
		answerDialog("Your Facebook account is now connected");
		waitFor(() -> connectSwitch(again, "facebook-connect-widget", "switch-on").isShown());
		// Pressing the on switch unlinks it; the wait covers both the cleared fb_uid and the
		// switch flipping back.
		assertTrue(connectSwitch(again, "facebook-connect-widget", "switch-on").performClick());
		waitFor(() -> sdk.server.getUser(uuid).get("fb_uid") == null && connectSwitch(again, "facebook-connect-widget", "switch-off").isShown());

		tap(again, "signout-button");
		// The same results list holds the earlier save and this sign-out, two successes in order.
		assertEquals("[RESULT_SUCCESSFUL, RESULT_SUCCESSFUL]", results.toString());
		assertTrue(again.isFinished());
		waitForNewGuest(uuid);
	}

	/** The connect widgets in the scene's slots, in order. */
	static String slots(RaveSceneContext scene) {
		List<String> shown = new ArrayList<String>();
		for (String slot : new String[] { "slot1", "slot2", "slot3", "slot4" }) {
			ViewGroup group = (ViewGroup) scene.findViewByXMLId(slot);
			for (String widget : new String[] { "facebook", "gplus", "phone-book" }) {
				if (group.getChildCount() > 0 && group.getChildAt(0) == scene.findViewByXMLId(widget + "-connect-widget")) {
					shown.add(widget);
				}
			}
		}
		return shown.toString();
	}

	@Test
	public void findFriendsWidgetsFollowTheirProvidersAndThePhoneBookIsSent() throws Exception {
		// Eve plays too; her address is in this phone's contacts
		HttpURLConnection register = (HttpURLConnection) new URL(sdk.server.getUrl() + "/auth/register").openConnection();
		register.setRequestMethod("POST");
		register.setDoOutput(true);
		register.getOutputStream().write(("{\"user\":{\"uuid\":\"" + EVE + "\",\"email\":\"eve@example.com\"},"
				+ "\"device\":{\"identifier\":\"eves-phone\"},\"app\":{\"uuid\":\"" + APP + "\"}}").getBytes());
		assertEquals(200, register.getResponseCode());
		// Two addresses, of which only Eve's belongs to a player.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.emails.clear();
		Collections.addAll(PhoneBook.emails, "eve@example.com", "zed@example.com");
		String uuid = logInWithBigFish("dan@example.com");

		FindFriendsScene find = new FindFriendsScene(activity);
		find.show();
		assertEquals("[facebook, gplus, phone-book]", slots(find));

		Session.signIn("200", "Dan Fish", "fb-dan");
		sdk.server.addProviderToken("facebook", "fb-dan", "200");
		assertTrue(connectSwitch(find, "facebook-connect-widget", "switch-off").performClick());
		// A connected widget leaves its slot and the others move up, so only gplus and phone-book
		// are left.
		waitFor(() -> "[gplus, phone-book]".equals(slots(find)));
		assertEquals("200", sdk.server.getUser(uuid).get("fb_uid"));
		answerDialog("Your Facebook account is now connected");

		assertTrue(connectSwitch(find, "phone-book-connect-widget", "switch-off").performClick());
		// Turning on the phone book removes its widget at once, before the upload ends.
		assertEquals("[gplus]", slots(find));
		waitFor(() -> sdk.server.getContacts(uuid).containsKey(EVE) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Only Eve matched, since no player has the second address; the scene stays open
		// afterwards.
		assertEquals(1, sdk.server.getContacts(uuid).size());
		assertFalse(find.isFinished());
	}

	@Test
	@Config(qualifiers = "land")
	public void settingsShowTheUserAndProvidersRenameToggleAndSignOut() throws Exception {
		String uuid = logInWithBigFish("fay@example.com");
		// The settings scene is built on this context, so the context and its activity are set
		// before the scene is created.
		new ANECompat().createContext("settings");
		ANECompat.context.setActivity(activity);
		SettingsScene settings = new SettingsScene(activity);
		settings.show();
		// The scene fills in asynchronously; BigFish reads "Disconnect" because this player is
		// linked to it.
		waitFor(() -> uuid.equals(text(R.id.raveId)) && "Disconnect".equals(text(R.id.bigfishStatusButton)));
		assertEquals(sdk.server.getUser(uuid).get("username"), text(R.id.userName));
		for (int provider : new int[] { R.id.facebookStatusButton, R.id.twitterStatusButton, R.id.gplusStatusButton }) {
			assertEquals("Connect", text(provider));
		}

		((TextView) activity.findViewById(R.id.displayName)).setText("Fay Fish");
		// Renaming is confirmed by a toast and saved on the backend as display_name.
		assertTrue(activity.findViewById(R.id.changeNameButton).performClick());
		waitFor(() -> "Display name changed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Fay Fish", sdk.server.getUser(uuid).get("display_name"));

		Session.signIn("300", "Fay Fish", "fb-fay");
		sdk.server.addProviderToken("facebook", "fb-fay", "300");
		// One status button toggles: pressed once it links Facebook 300 and reads "Disconnect",
		// pressed again it unlinks and reads "Connect".
		assertTrue(activity.findViewById(R.id.facebookStatusButton).performClick());
		waitFor(() -> "Disconnect".equals(text(R.id.facebookStatusButton)));
		assertEquals("300", sdk.server.getUser(uuid).get("fb_uid"));
		assertTrue(activity.findViewById(R.id.facebookStatusButton).performClick());
		waitFor(() -> "Connect".equals(text(R.id.facebookStatusButton)));
		assertNull(sdk.server.getUser(uuid).get("fb_uid"));

		// After sign-out the scene shows the new session as not signed in to BigFish, with no name
		// and an empty id.
		assertTrue(activity.findViewById(R.id.signOutButton).performClick());
		waitForNewGuest(uuid);
		waitFor(() -> "Connect".equals(text(R.id.bigfishStatusButton)));
		assertEquals("Not Logged In", text(R.id.displayName));
		assertEquals("", text(R.id.raveId));
	}

	@Test
	@Config(qualifiers = "land")
	public void settingsRenameWhileSignedOutSendsNothing() throws Exception {
		String guest = me();
		new ANECompat().createContext("settings");
		ANECompat.context.setActivity(activity);
		new SettingsScene(activity).show();
		idle();
		// With the player signed out, the name field shows "Not Logged In" and the rename below
		// must send nothing.
		assertTrue(activity.findViewById(R.id.signOutButton).performClick());
		assertEquals("Not Logged In", text(R.id.displayName));
		assertTrue(activity.findViewById(R.id.changeNameButton).performClick());
		waitForNewGuest(guest);
		// No toast appeared, even after the new session was made.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static LoginProvider.RaveReadyStatus readiness() throws Exception {
		List<LoginProvider.RaveReadyStatus> got = new ArrayList<LoginProvider.RaveReadyStatus>();
		// The status comes through a callback, so it is collected and waited for.
		MidaLor.checkReadinessOf("BigFish", got::add);
		waitFor(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void accountInfoSavesTheBirthdayBackUnchangedInADayFirstLocale() throws Exception {
		// A birthday shown in the day-first locale, of a year two digits would put in the wrong century
		String uuid = logInWithBigFish("hal@example.com");
		// Gives the user a stored birthday on the backend, kept to compare after the scene saves.
		MidaLor.usersManager.getCurrent().setBirthdate(new GregorianCalendar(1940, Calendar.JANUARY, 5).getTime());
		SdkRule.call(MidaLor.usersManager::pushCurrent);
		Object birthdate = sdk.server.getUser(uuid).get("birthdate");

		RaveAccountInfoScene account = new RaveAccountInfoScene(activity);
		List<RaveCallbackResult> results = new ArrayList<RaveCallbackResult>();
		account.setListener((result, data, e) -> results.add(result));
		account.show();
		waitFor(() -> account.findViewByXMLId("signout-button").isShown());
		EditText name = (EditText) account.findViewByXMLId("display-name-label");
		name.requestFocus();
		name.setText("Hallie");
		tap(account, "save-button");
		waitFor(() -> !results.isEmpty());
		assertEquals("[RESULT_SUCCESSFUL]", results.toString());
		// Saving a new name through the day-first scene must send back the birthday exactly as
		// stored.
		assertEquals(birthdate, sdk.server.getUser(uuid).get("birthdate"));
	}

	@Test
	public void accountInfoKeepsTheOnlyLinkedAccountOfAUserWithAnEmptyEmail() throws Exception {
		// The guest's only way back in is Facebook; its email is empty
		String uuid = me();
		connectFacebook();
		// With an empty email pushed to the backend, Facebook is this user's only way back in.
		MidaLor.usersManager.getCurrent().setEmail("");
		SdkRule.call(MidaLor.usersManager::pushCurrent);

		RaveAccountInfoScene account = new RaveAccountInfoScene(activity);
		account.show();
		waitFor(() -> connectSwitch(account, "facebook-connect-widget", "switch-on").isShown());
		// Turning Facebook off is refused with a dialog; the scene stays open and both user and
		// link stay as they were.
		assertTrue(connectSwitch(account, "facebook-connect-widget", "switch-on").performClick());
		answerDialog(string(R.string.RSDisconnectNoEmail));
		assertFalse(account.isFinished());
		assertEquals(uuid, me());
		assertEquals("100", sdk.server.getUser(uuid).get("fb_uid"));
	}

	@Test
	public void accountInfoAutoMergeThatFailsIsShownAndTheSwitchesWorkAgain() throws Exception {
		// Facebook 100 is the first player's; the BigFish player was merged into that one on another device
		String first = me();
		connectFacebook();
		MidaLor.logOut();
		waitForNewGuest(first);
		String uuid = logInWithBigFish("ivy@example.com");
		String sid = null;
		// Picks the session key whose value is this player's uuid; if several match, the last one
		// seen is kept, and none leaves sid null.
		for (Map.Entry<String, String> s : sdk.server.getSessions().entrySet()) {
			sid = uuid.equals(s.getValue()) ? s.getKey() : sid;
		}
		// Merges this player with Facebook 100 directly on the backend, as another device would;
		// fb-token is already accepted there from connectFacebook().
		sdk.send(sid, "POST", "/me/merge", "{\"facebook\":{\"token\":\"fb-token\"}}");

		// With auto-merge on, connecting Facebook tries a merge that the backend refuses.
		RaveSettings.set(RaveSettings.General.AutoMergeOnConnect, true);
		RaveAccountInfoScene account = new RaveAccountInfoScene(activity);
		account.show();
		waitFor(() -> account.findViewByXMLId("signout-button").isShown());
		Session.signIn("100", "Cat Fish", "fb-token");
		assertTrue(connectSwitch(account, "facebook-connect-widget", "switch-off").performClick());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The failure is shown, the player stays the same, and the switch and sign-out button can
		// be used again.
		answerDialog("The users are already merged");
		assertEquals(uuid, me());
		assertTrue(connectSwitch(account, "facebook-connect-widget", "switch-off").isShown());
		assertTrue(connectSwitch(account, "facebook-connect-widget", "switch-off").isEnabled());
		assertTrue(account.findViewByXMLId("signout-button").isEnabled());
	}

	@Test
	public void bigFishIsAProviderLoggedInAndLoggedOut() throws Exception {
		String guest = me();
		// No BigFish token is cached yet, so the provider is not ready.
		assertEquals(LoginProvider.RaveReadyStatus.NOT_READY_MISSING_TOKEN, readiness());
		// The game signed in to BigFish itself and connects the player
		BigFishLoginProvider.setLastUsedEmailAddress("gil@example.com");
		((BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish")).cacheToken(susi.addAccount("gil@example.com", "secret1"));
		List<String> connected = new ArrayList<String>();
		// Connecting with a cached token links BigFish to the current player instead of changing
		// the uuid.
		MidaLor.connectTo("BigFish", (done, e) -> connected.add(done + " " + e));
		waitFor(() -> !connected.isEmpty());
		assertEquals(guest, me());
		assertEquals("gil@example.com", MidaLor.getCurrentUser().getThirdPartyId());
		assertEquals(LoginProvider.RaveReadyStatus.READY, readiness());
		// Connecting an already linked provider again reports success too, so both calls give
		// "true null".
		MidaLor.connectTo("BigFish", (done, e) -> connected.add(done + " " + e));
		waitFor(() -> connected.size() == 2);
		assertEquals("[true null, true null]", connected.toString());

		// Logged out: readiness answers at once; logging in asks for the password in the pack's scene
		MidaLor.logOut();
		// The logout takes effect at once, so readiness answers before the new session exists.
		assertFalse(MidaLor.isLoggedIn());
		assertEquals(LoginProvider.RaveReadyStatus.NOT_READY_MISSING_TOKEN, readiness());
		waitForNewGuest(guest);
		List<Boolean> in = new ArrayList<Boolean>();
		// Logging out dropped the cached token, so loginWith opens the pack's login scene in front
		// instead of finishing on its own.
		MidaLor.loginWith("BigFish", (done, e) -> in.add(done && e == null));
		RaveSceneContext scene = top();
		assertTrue(scene instanceof ConnectThirdPartyScene);
		type(scene, "login-email-field", "gil@example.com");
		type(scene, "login-password-field", "secret1");
		tap(scene, "signup-button");
		waitFor(() -> !in.isEmpty());
		assertEquals("[true]", in.toString());
		// The BigFish account was linked to the first player, so signing in brings that uuid back.
		assertEquals(guest, me());
		assertTrue(scene.isFinished());
		assertEquals(LoginProvider.RaveReadyStatus.READY, readiness());
	}
}
