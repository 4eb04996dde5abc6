/*
 * Checks the authentication manager's third-party account flows through the login provider added
 * in beforeInit, which is registered before the SDK starts. The link helper folds a third-party
 * listener's answer into one string: whether an account is connected, whether the uuid is the
 * current user, and the third-party id. Each step can then be checked with a single assert. The
 * tests connect, fetch and disconnect an account, register and sign in with credentials, and merge
 * the guest into an existing account.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static co.midalor.sdk.core.SdkRule.failure;
import static co.midalor.sdk.core.SdkRule.me;
import static org.junit.Assert.*;

import co.midalor.bigfishscenepack.BigFishLoginProvider;
import co.midalor.bigfishscenepack.BigfishEntity;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.net.RaveServerGateway;

import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveAuthenticationManagerTest {
	private static final String SOURCE = "bigfishgames", CAROL = "ca201000000000000000000000000000";

	@Rule
	public SdkRule sdk = new SdkRule() {
		@Override
		protected void beforeInit() {
			MidaLor.addLoginProvider(new BigFishLoginProvider(context()));
		}
	};

	/**
	 * Builds the credentials entity the provider presents: an email and a user token.
	 */
	private static BigfishEntity credentials(String email, String token) {
		BigfishEntity entity = new BigfishEntity();
		entity.setEmail(email);
		entity.setUsertoken(token);
		return entity;
	}

	/** "connected, is the current user, third-party id" as a third-party listener hears it. */
	private static String link(boolean fetch, BigfishEntity connect) throws Exception {
		SdkRule.Got<String> got = new SdkRule.Got<String>();
		// me() is read when the listener runs, so the string reflects the current user at the time
		// of the answer.
		RaveAuthenticationManager.RaveThirdPartyListener l = (ok, uuid, id, e) -> got.set(ok + " " + me().equals(uuid) + " " + id, e);
		if (fetch) {
			MidaLor.authenticationManager.fetchThirdPartyInfo(SOURCE, l);
		} else {
			MidaLor.authenticationManager.connectWithThirdPartyCredentials(SOURCE, connect, false, l);
		}
		return got.await();
	}

	@Test
	public void thirdPartyAccountIsConnectedFetchedAndDisconnected() throws Exception {
		// Before connecting, fetch reports no connection and a null id; after connecting, the
		// email is the third-party id and the server stores the source on the user.
		assertEquals("false true null", link(true, null));
		assertEquals("true true ann@example.com", link(false, credentials("ann@example.com", "t-ann")));
		assertEquals(SOURCE, sdk.server.getUser(me()).get("third_party_source"));
		assertEquals("true true ann@example.com", link(true, null));
		call(l -> MidaLor.authenticationManager.disconnectThirdParty(SOURCE, l));
		assertEquals("false true null", link(true, null));
	}

	@Test
	public void newAccountIsRegisteredAndSignedInWithThirdPartyCredentials() throws Exception {
		BigfishEntity bea = credentials("bea@example.com", "t-bea");
		call(l -> MidaLor.authenticationManager.registerWithThirdPartyCredentials(SOURCE, bea, l));
		String uuid = null;
		// The new user is found on the server by its third-party id.
		for (Map<String, Object> user : sdk.server.getUsers()) {
			if ("bea@example.com".equals(user.get("third_party_id"))) {
				uuid = (String) user.get("uuid");
			}
		}
		assertNotNull(uuid);
		call(l -> MidaLor.authenticationManager.signInWithThirdPartyCredentials(SOURCE, bea, l));
		// Signing in must leave the SDK's session id pointing at that user on the server.
		assertEquals(uuid, sdk.server.getSessions().get(RaveServerGateway.getSessionId()));
		BigfishEntity nobody = credentials("nobody@example.com", "t-x");
		// Credentials of no registered user fail with 404.
		assertEquals(404, failure(l -> MidaLor.authenticationManager.signInWithThirdPartyCredentials(SOURCE, nobody, l)).getErrorCode());
	}

	@Test
	public void guestIsMergedIntoTheThirdPartyAccountOnce() throws Exception {
		// The last argument is appended to the user's JSON, giving it the source and the
		// credentials that the merge will present.
		sdk.addUser(CAROL, "carol@example.com", SdkRule.APP,
				",\"source\":\"bigfishgames\",\"bigfishgames\":{\"email\":\"carol@example.com\",\"usertoken\":\"t-carol\"}");
		String guest = me();
		((BigFishLoginProvider) MidaLor.getManager().getLoginProvider(BigFishLoginProvider.TYPE)).cacheToken("t-carol");
		BigFishLoginProvider.setLastUsedEmailAddress("carol@example.com");

		call(l -> MidaLor.authenticationManager.mergeAccountWith(BigFishLoginProvider.TYPE, l));
		assertEquals(Set.of(guest), sdk.server.getMergedUsers(CAROL));
		assertEquals(CAROL, me());
		assertEquals(CAROL, MidaLor.getCurrentUser().getRaveId());
		// Merging into the same account a second time fails with error code 459.
		assertEquals(459, failure(l -> MidaLor.authenticationManager.mergeAccountWith(BigFishLoginProvider.TYPE, l)).getErrorCode());
	}
}
