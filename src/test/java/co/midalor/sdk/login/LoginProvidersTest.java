/*
 * Drives the Facebook, Twitter and Google+ login providers through MidaLor: logging in from the
 * guest, connecting, disconnecting, readiness, contacts, app requests and posts. The rule starts
 * only the backend. start() sets provider settings, registers the providers, initialises the SDK
 * and waits for the guest session, then gives the SDK a started activity so dialogs and share
 * intents have a place to open. Each test checks both what the SDK reports and what the backend
 * stored for the player, reading the uid fields of the user record.
 */
package co.midalor.sdk.login;

import static co.midalor.sdk.core.SdkRule.APP;
import static co.midalor.sdk.core.SdkRule.failure;
import static co.midalor.sdk.core.SdkRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveActivity;
import co.midalor.sdk.RaveFragmentActivity;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveSharingManager.RaveShareRequest;
import co.midalor.sdk.core.SdkRule;
import co.midalor.sdk.core.SdkRule.Got;
import co.midalor.sdk.login.LoginProvider.RaveReadyStatus;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.sdk.login.twitter.TwitterLoginProvider;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import twitterstandin.TwitterStandIn;

/**
 * The login providers as a game uses them: registered before the SDK starts against the backend
 * stand-in, then driven through MidaLor and its managers, with the Facebook, Twitter and Android
 * account stand-ins answering for the player.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginProvidersTest {
	/**
	 * The scope the Google+ token is stored under in the account manager.
	 */
	static final String GPLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Request codes the Facebook provider saw in onActivityResult, in the order they arrived.
	 */
	final List<Integer> activityResults = new ArrayList<Integer>();
	/**
	 * The activity handed to MidaLor.onStart, where started intents such as the share intent land.
	 */
	Activity activity;
	/**
	 * A small file beginning with the four PNG signature bytes, posted as the image in the sharing
	 * tests.
	 */
	File image;

	/** The SDK is started in start(), after the login providers are added. */
	@Rule
	public SdkRule sdk = new SdkRule() {
		// Left empty, so the rule starts the backend server but leaves starting the SDK to
		// start().
		@Override
		protected void init() {
		}
	};

	@Before
	public void start() throws Exception {
		TwitterStandIn.start();
		// Clears any Facebook session left over from another test.
		Session.setActiveSession(null);
		RaveSettings.set(RaveSettings.Facebook.ApplicationId, "123");
		RaveSettings.set(RaveSettings.Facebook.ReadPermissions, "public_profile,user_friends");
		RaveSettings.set(RaveSettings.Facebook.AlwaysUseLiveContacts, "true");
		RaveSettings.set(RaveSettings.Twitter.ConsumerKey, "game-key");
		RaveSettings.set(RaveSettings.Twitter.ConsumerSecret, "game-secret");
		RaveSettings.set(RaveSettings.Twitter.CallbackURL, "midalor-game://twitter");
		// The Facebook provider is subclassed only to record request codes before passing each
		// result on.
		MidaLor.addLoginProvider(new FacebookLoginProvider(app) {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				activityResults.add(requestCode);
				return super.onActivityResult(requestCode, resultCode, data);
			}
		});
		MidaLor.addLoginProvider(new TwitterLoginProvider(app));
		MidaLor.addLoginProvider(new GplusLoginProvider(app));
		// These settings take the place of the plist that SdkRule.init would have built.
		RaveSettings.set(RaveSettings.General.ApplicationID, APP);
		RaveSettings.set(RaveSettings.General.ServerURL, sdk.server.getUrl());
		// failure returns the listener's error, so null means initialisation succeeded.
		assertNull(failure(l -> MidaLor.initializeRave(app, l)));
		// The guest login follows initialisation asynchronously.
		waitFor(MidaLor::isLoggedInAsGuest);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// onStart gives the SDK this activity as its current one.
		MidaLor.onStart(activity);
		image = new File(app.getCacheDir(), "shot.png");
		Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
	}

	/**
	 * Starts the login and returns at once; callers await the Got, because some logins need the
	 * dialog answered first.
	 */
	static Got<Boolean> loginWith(String provider) {
		Got<Boolean> got = new Got<Boolean>();
		MidaLor.loginWith(provider, (ok, e) -> got.set(ok, e));
		return got;
	}

	static Got<Boolean> connectTo(String provider) {
		Got<Boolean> got = new Got<Boolean>();
		MidaLor.connectTo(provider, (ok, e) -> got.set(ok, e));
		return got;
	}

	/**
	 * The readiness listener gets no error, so awaitValue is enough.
	 */
	static RaveReadyStatus readiness(String provider) throws Exception {
		Got<RaveReadyStatus> got = new Got<RaveReadyStatus>();
		MidaLor.checkReadinessOf(provider, status -> got.set(status, null));
		return got.awaitValue();
	}

	/**
	 * Reads the id from the current user object, unlike SdkRule.me, which reads the login
	 * manager's cached id.
	 */
	static String me() {
		return MidaLor.getCurrentUser().getRaveId();
	}

	Map<String, Object> user() {
		return sdk.server.getUser(me());
	}

	/** A provider listener that collects the profiles and the post-login results it hears. */
	static LoginProviderCallbackListener listener(List<LoginProviderProfile> profiles, List<LoginProvider.PostLoginResult> results) {
		// A test passes null for the list whose callback it does not expect.
		return new LoginProviderCallbackListener() {
			@Override
			public void onLoginResult(LoginProvider provider, LoginProvider.LoginResult result, LoginProvider.PostLoginResult post) {
				results.add(post);
			}

			@Override
			public void onProfileRetrieved(LoginProviderProfile profile) {
				profiles.add(profile);
			}
		};
	}

	/** The dialog on screen once it shows. */
	static Dialog dialog() throws Exception {
		// Dialogs open asynchronously, so the looper is idled until the latest one shows.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The player answers the Twitter page in the sign-in dialog: Robolectric's WebView loads nothing,
	 * so the page is fetched here and its redirect handed to the dialog's WebView client.
	 */
	static void answerTwitterPage() throws Exception {
		// The dialog's content view holds the WebView as its first child.
		WebView web = (WebView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header still holds the URL the page
		// redirects to.
		page.setInstanceFollowRedirects(false);
		// Hands that URL to the dialog's client as if the WebView were navigating to it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
	}

	@Test
	public void facebookLoginConnectsTheGuestThenLogsBackInToThatUser() throws Exception {
		// Whoever logs in with Facebook next is account 1001, named Ann Lee.
		Session.signIn("1001", "Ann Lee", "1001");
		assertTrue(loginWith("Facebook").awaitValue());
		String ann = me();
		// The backend now links Facebook uid 1001 to this player.
		assertEquals("1001", user().get("fb_uid"));
		assertFalse(MidaLor.isLoggedInAsGuest());

		assertNull(failure(MidaLor::logOut));
		// Logging out also logs the Facebook provider out and clears its session, and leaves a new
		// guest.
		assertFalse(MidaLor.getManager().getLoginProvider("Facebook").isLoggedIn());
		assertNull(Session.getActiveSession());
		assertNotEquals(ann, me());

		// the Facebook account belongs to Ann now, so logging in with it opens her session
		List<RaveLoginStatus> statuses = new ArrayList<RaveLoginStatus>();
		MidaLor.setLoginListener((status, e) -> statuses.add(status));
		assertTrue(loginWith("Facebook").awaitValue());
		assertEquals(ann, me());
		assertTrue(sdk.server.getSessions().containsValue(ann));
		// The login listener hears a single LOGGED_IN for the switch back to Ann.
		assertEquals(Arrays.asList(RaveLoginStatus.LOGGED_IN), statuses);
	}

	@Test
	public void facebookConnectsToTheGuestAndDisconnects() throws Exception {
		Session.signIn("1002", "Bo Chan", "1002");
		String guest = me();
		assertEquals(RaveReadyStatus.NOT_READY_MISSING_TOKEN, readiness("Facebook"));
		assertTrue(connectTo("Facebook").awaitValue());
		// Connecting keeps the guest's uuid and adds the Facebook uid to that same user.
		assertEquals(guest, me());
		assertEquals("1002", user().get("fb_uid"));
		assertTrue(MidaLor.isProviderReady("Facebook"));
		assertEquals(RaveReadyStatus.READY, readiness("Facebook"));

		assertNull(failure(l -> MidaLor.disconnectFrom("Facebook", l)));
		assertNull(user().get("fb_uid"));
		assertFalse(MidaLor.isProviderReady("Facebook"));
		// After disconnecting, the backend no longer links a Facebook uid, and readiness names the
		// missing Rave connection.
		assertEquals(RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED, readiness("Facebook"));

		// Facebook's own screens start through the proxy activity: whatever hosts them, the result
		// comes back to the provider
		LoginProviderProxyActivity proxy = new LoginProviderProxyActivity(MidaLor.getManager().getLoginProvider("Facebook"), activity);
		Intent login = new Intent("com.facebook.LOGIN");
		// The first request code is 0xface; the loop below uses the running count of recorded
		// results, 1 then 2, so the final list shows that each host delivered its result.
		proxy.startActivityForResult(login, 0xface);
		// The proxy started a ProxyActivity; building that activity from the started intent lets
		// it receive the result.
		Activity host = Robolectric.buildActivity(RaveSceneContext.ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
		shadowOf(host).receiveResult(login, Activity.RESULT_OK, null);
		// RaveActivity and RaveFragmentActivity, once passed to onStart, host the proxy's request
		// in turn.
		for (Class<? extends Activity> type : Arrays.asList(RaveActivity.class, RaveFragmentActivity.class)) {
			host = Robolectric.buildActivity(type).setup().get();
			MidaLor.onStart(host);
			proxy.startActivityForResult(login, activityResults.size());
			shadowOf(host).receiveResult(login, Activity.RESULT_OK, null);
		}
		assertEquals(Arrays.asList(0xface, 1, 2), activityResults);
	}

	@Test
	public void facebookProfileRequestThatFailsStillAnswers() throws Exception {
		// no Facebook session: the Graph request fails and brings no user
		List<LoginProviderProfile> profiles = new ArrayList<LoginProviderProfile>();
		LoginProvider facebook = MidaLor.getManager().getLoginProvider("Facebook");
		// Only profiles are collected here, so no results list is given.
		facebook.addListener(listener(profiles, null));
		facebook.requestProfile();
		// The failed request still calls onProfileRetrieved, with a null profile.
		waitFor(() -> !profiles.isEmpty());
		assertNull(profiles.get(0));
	}

	@Test
	public void facebookFriendsBecomeContactsGetAnAppRequestAndSeeAPost() throws Exception {
		// Bob is a Rave player whose Facebook token is 2001; 2002 has no Rave account.
		String bob = register("facebook", "2001");
		sdk.server.addFacebookFriends("1003", "2001", "2002");
		// Cy is account 1003, with friends 2001 named Bob and 2002 named Dee.
		Session.signIn("1003", "Cy Doe", "1003", "2001", "Bob", "2002", "Dee");
		assertTrue(loginWith("Facebook").awaitValue());

		assertTrue(MidaLor.contactsManager instanceof FacebookLiveContactsManager);
		assertNull(failure(MidaLor.contactsManager::updateFacebook));
		List<RaveContact> friends = MidaLor.contactsManager.getFacebook();
		// Only the friend with a Rave account, 2001, becomes a contact, and it carries bob's uuid.
		assertEquals(1, friends.size());
		assertEquals(bob, friends.get(0).getRaveId());

		// Both the provider-specific and the general share call must end in a Facebook app request
		// to 2001.
		for (boolean viaFacebook : new boolean[] {true, false}) {
			Got<List<RaveShareRequest>> shared = new Got<List<RaveShareRequest>>();
			if (viaFacebook) {
				MidaLor.sharingManager.shareVia("Facebook", friends, "Come play", "Join me", (r, e) -> shared.set(r, e));
			} else {
				MidaLor.sharingManager.share(friends, "Come play", "Join me", (r, e) -> shared.set(r, e));
			}
			((WebDialog) dialog()).send();
			RaveShareRequest request = shared.awaitValue().get(0);
			assertEquals("Facebook", request.getProviderType());
			assertEquals(Arrays.asList("2001"), request.getUserIds());
			assertNotNull(request.getRequestIds().get(0));
		}

		assertNull(failure(l -> MidaLor.sharingManager.postToFacebookWithImage("High score!", image.getPath(), l)));
		// The backend stores the post with the player, the target path, the message and the image.
		Map<String, Object> post = sdk.server.getPosts().get(0);
		assertEquals(me(), post.get("user"));
		assertEquals("facebook/messages", post.get("target"));
		assertEquals("High score!", post.get("message"));
		assertNotNull(post.get("image"));
	}

	@Test
	public void twitterLogsInThroughTheDialogConnectsDisconnectsAndTweets() throws Exception {
		TwitterStandIn.signIn(new TwitterStandIn.Account(42, "ann", "Ann Lee"));
		Got<Boolean> login = loginWith("Twitter");
		// Account 42 answers the Twitter page, which completes the login.
		answerTwitterPage();
		assertTrue(login.awaitValue());
		String ann = me();
		assertEquals("42", user().get("tw_uid"));
		assertEquals(RaveReadyStatus.READY, readiness("Twitter"));

		assertNull(failure(l -> MidaLor.sharingManager.tweet("Playing now", l)));
		assertNull(failure(l -> MidaLor.disconnectFrom("Twitter", l)));
		assertNull(user().get("tw_uid"));
		// Once disconnected from Twitter, a tweet fails with an error.
		assertNotNull(failure(l -> MidaLor.sharingManager.tweetWithImage("Look", image.getPath(), l)));

		assertTrue(connectTo("Twitter").awaitValue());
		assertEquals("42", user().get("tw_uid"));
		assertNull(failure(l -> MidaLor.sharingManager.tweetWithImage("Look", image.getPath(), l)));
		// Two posts: the tweet before disconnecting and the image tweet after reconnecting; the
		// failed tweet was not stored.
		assertEquals(2, sdk.server.getPosts().size());
		for (Map<String, Object> post : sdk.server.getPosts()) {
			assertEquals(ann, post.get("user"));
			assertEquals("twitter/messages", post.get("target"));
		}
		assertNotNull(sdk.server.getPosts().get(1).get("image"));
	}

	@Test
	public void twitterSignUpThatCannotVerifyTheAccountEndsTheLogin() throws Exception {
		// a Twitter account with no Rave user yet, and Twitter's API cannot be reached to verify it
		TwitterStandIn.signIn(new TwitterStandIn.Account(43, "bo", "Bo Chan"));
		// The Twitter API base URL is pointed at port 1 on the loopback address so that verifying
		// the account fails, and it is restored in finally so other tests keep the real value.
		String api = System.getProperty("twitter4j.restBaseURL");
		System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:1/1.1/");
		List<LoginProvider.PostLoginResult> results = new ArrayList<LoginProvider.PostLoginResult>();
		LoginProvider twitter = MidaLor.getManager().getLoginProvider("Twitter");
		twitter.addListener(listener(null, results));
		try {
			// Login is called on the provider itself, asking it to create a new Rave session from
			// the account.
			twitter.login(LoginProvider.PostLoginAction.CREATE_NEW_RAVE_SESSION);
			answerTwitterPage();
			waitFor(() -> !results.isEmpty());
		} finally {
			System.setProperty("twitter4j.restBaseURL", api);
		}
		assertEquals(Arrays.asList(LoginProvider.PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION), results);
		assertTrue(MidaLor.isLoggedInAsGuest());
	}

	@Test
	public void googlePlusLogsInWithTheAccountTokenAndPostsAnImage() throws Exception {
		AccountManager accounts = AccountManager.get(app);
		Account account = new Account("ann@gmail.com", "com.google");
		// The account manager holds a Google account whose token for the plus scope is g-token,
		// which the backend maps to uid g-77.
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, GPLUS_SCOPE, "g-token");
		sdk.server.addProviderToken("gplus", "g-token", "g-77");
		assertTrue(loginWith("Google+").awaitValue());
		assertEquals("g-77", user().get("gplus_uid"));
		assertTrue(MidaLor.isProviderReady("Google+"));
		assertNull(failure(l -> MidaLor.disconnectFrom("Google+", l)));
		assertEquals(RaveReadyStatus.NOT_READY_NOT_RAVE_CONNECTED, readiness("Google+"));
		assertFalse(MidaLor.isProviderReady("Google+"));
		assertTrue(connectTo("Google+").awaitValue());
		assertEquals(RaveReadyStatus.READY, readiness("Google+"));

		assertNull(failure(l -> MidaLor.sharingManager.postToGooglePlusWithImage("High score!", image.getPath(), l)));
		// Posting to Google+ starts a send intent from the activity, carrying the message and the
		// image file's URI.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("High score!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancelledLoginsReachTheCallerAsFailures() throws Exception {
		// With nulls as the account, the Facebook login answers false with an error.
		Session.signIn(null, null, null);
		Got<Boolean> facebook = loginWith("Facebook");
		assertFalse(facebook.awaitValue());
		assertNotNull(facebook.error);

		Got<Boolean> twitter = loginWith("Twitter");
		// Cancelling the Twitter dialog ends that login with false.
		dialog().cancel();
		assertFalse(twitter.awaitValue());
		// With no Twitter account signed in, answering the page also ends in false, and no Twitter
		// uid is linked.
		TwitterStandIn.signIn(null);
		twitter = loginWith("Twitter");
		answerTwitterPage();
		assertFalse(twitter.awaitValue());
		assertTrue(MidaLor.isLoggedInAsGuest());
		assertNull(user().get("tw_uid"));
	}

	/** Registers another player on the backend with a provider's token and answers the uuid. */
	String register(String provider, String token) throws Exception {
		String uuid = "b0b00000000000000000000000000000";
		// Registers without a session, sending the uuid, a device, the application and the
		// provider token.
		HttpURLConnection c = (HttpURLConnection) new URL(sdk.server.getUrl() + "/auth/register/" + provider).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"user\":{\"uuid\":\"" + uuid + "\"},\"device\":{\"identifier\":\"bob-phone\"},\"app\":{\"uuid\":\"" + APP
					+ "\"},\"" + provider + "\":{\"token\":\"" + token + "\"}}").getBytes("UTF-8"));
		}
		// Any answer other than 200 fails the test here, before the uuid is used.
		assertEquals(200, c.getResponseCode());
		return uuid;
	}
}
