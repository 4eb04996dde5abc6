/*
 * Exercises the users manager against the backend from SdkRule: refreshing, editing and pushing
 * the current user, looking up other players and accounts, and fetching identities and a token.
 * One test puts in its own /me handler that holds a refresh's answer until after a logout. It
 * checks that an answer for a user who is no longer current changes neither the current user nor
 * what the login listener hears.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static co.midalor.sdk.core.SdkRule.me;
import static org.junit.Assert.*;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveUsersManagerTest {
	@Rule
	public SdkRule sdk = new SdkRule();

	@Test
	public void currentUserIsRefreshedEditedAndPushed() throws Exception {
		call(l -> MidaLor.usersManager.updateCurrent(l));
		RaveUser user = MidaLor.usersManager.getCurrent();
		assertTrue(user.isGuest());
		user.setDisplayName("Ada");
		user.setEmail("ada@example.com");
		call(l -> MidaLor.usersManager.pushCurrent(l));
		assertEquals("Ada", sdk.server.getUser(me()).get("display_name"));
		// Pushing updates the same RaveUser object in place rather than replacing the current
		// user.
		assertSame(user, MidaLor.usersManager.getCurrent());
		// With an email set the guest is no longer a guest, and the state reads PERSONALIZED.
		assertEquals(RaveUser.RaveUserState.PERSONALIZED, MidaLor.usersManager.getCurrent().getAccountState());

		File picture = File.createTempFile("picture", ".png");
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
		call(l -> MidaLor.usersManager.pushProfilePicture(picture.getPath(), l));
		assertEquals("AQID", sdk.server.getUser(me()).get("p_image_url"));
	}

	@Test
	public void aLateAnswerReachesTheRequestItAnswers() throws Exception {
		// The old user's refresh is answered only after the new guest's: answers cross
		String old = me();
		// arrived tells the test that the old user's request reached the server; release lets that
		// answer go.
		CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
		sdk.server.addContext("/me", exchange -> {
			// The SID header maps to the uuid whose stored user forms the reply.
			String uuid = sdk.server.getSessions().get(exchange.getRequestHeaders().getFirst("SID"));
			byte[] body = ("{\"data\":" + new JSONObject(sdk.server.getUser(uuid)) + "}").getBytes();
			try {
				// Only the old user's request is held; any other /me request is answered at once.
				if (old.equals(uuid)) {
					arrived.countDown();
					release.await();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		List<String> heard = new ArrayList<String>();
		// Records each status together with the uuid that is current when it is heard.
		MidaLor.setLoginListener((status, e) -> heard.add(status + " " + me()));
		SdkRule.Got<Object> refreshed = new SdkRule.Got<Object>();
		MidaLor.usersManager.updateCurrent(e -> refreshed.set(null, e));
		// the refresh goes out with the SID current when it is sent: log out once it is on its way
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		// Logging out creates a new guest while the old refresh is still held on the server.
		call(l -> MidaLor.logOut(l));
		String guest = me();
		assertNotEquals(old, guest);
		assertFalse("the refresh is still unanswered", refreshed.called);
		release.countDown();
		refreshed.await();
		// After the late answer arrives, the current user is still the new guest, and no LOGGED_IN
		// was heard for the old uuid.
		assertEquals(guest, me());
		assertEquals(guest, MidaLor.getCurrentUser().getRaveId());
		assertFalse(heard.toString(), heard.contains(RaveLoginStatus.LOGGED_IN + " " + old));
	}

	@Test
	public void otherUsersAndAccountsAreLookedUp() throws Exception {
		String bob = "b0b00000000000000000000000000000";
		sdk.addUser(bob, "bob@example.com", SdkRule.APP, "");
		// Carol is registered for a different application, with extra register fields that give
		// her a bigfishgames account.
		sdk.addUser("ca201000000000000000000000000000", "carol@example.com", "fedcba9876543210fedcba9876543210",
				",\"source\":\"bigfishgames\",\"bigfishgames\":{\"email\":\"carol@example.com\",\"usertoken\":\"t\"}");

		SdkRule.Got<List<RaveUser>> random = new SdkRule.Got<List<RaveUser>>();
		MidaLor.usersManager.fetchRandomUsersForApplication((found, e) -> random.set(found, e));
		List<String> ids = new ArrayList<String>();
		for (RaveUser u : random.await()) {
			ids.add(u.getRaveId());
		}
		// Only bob comes back: neither carol from the other application nor the current player is
		// listed.
		assertEquals(List.of(bob), ids);

		// Nothing is cached for bob until updateUserById fetches him.
		assertNull(MidaLor.usersManager.getUserById(bob));
		call(l -> MidaLor.usersManager.updateUserById(bob, l));
		assertEquals("bob@example.com", MidaLor.usersManager.getUserById(bob).getEmail());

		// Each answer reads as exists then hasPassword, so true false means the account exists
		// without a password.
		assertEquals("true false", exists(false, "bob@example.com"));
		assertEquals("false false", exists(false, "nobody@example.com"));
		// The third-party check looks up accounts of the configured source; carol's register body
		// named this one, so only she reads true true.
		RaveSettings.set(RaveSettings.General.ThirdPartySource, "bigfishgames");
		assertEquals("true true", exists(true, "carol@example.com"));
		assertEquals("true false", exists(true, "bob@example.com"));
		assertEquals("false false", exists(true, "nobody@example.com"));
	}

	/**
	 * Runs either check, turns its answer into that string and throws any error.
	 */
	private String exists(boolean thirdParty, String email) throws Exception {
		SdkRule.Got<String> got = new SdkRule.Got<String>();
		RaveUsersManager.RaveAccountExistsListener l = (exists, hasPassword, e) -> got.set(exists + " " + hasPassword, e);
		if (thirdParty) {
			MidaLor.usersManager.checkThirdPartyAccountExists(email, l);
		} else {
			MidaLor.usersManager.checkAccountExists(email, l);
		}
		return got.await();
	}

	@Test
	public void identitiesAndAccessTokenAreFetched() throws Exception {
		SdkRule.Got<List<String>> ids = new SdkRule.Got<List<String>>();
		MidaLor.usersManager.fetchIdentities((found, e) -> ids.set(found, e));
		assertEquals(List.of(me()), ids.await());
		SdkRule.Got<List<String>> appIds = new SdkRule.Got<List<String>>();
		MidaLor.usersManager.fetchIdentitiesForApplication((found, e) -> appIds.set(found, e));
		assertEquals(List.of(me()), appIds.await());

		SdkRule.Got<String> token = new SdkRule.Got<String>();
		MidaLor.usersManager.fetchAccessToken((t, e) -> token.set(t, e));
		// The token's value is not fixed, so only its length of 32 is checked.
		assertEquals(32, token.await().length());
	}
}
