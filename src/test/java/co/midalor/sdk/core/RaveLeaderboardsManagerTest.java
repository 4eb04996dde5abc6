/*
 * Drives the leaderboards manager against the backend started by SdkRule, with one board keyed
 * level. Each update call fetches from the backend and the matching get reads what was cached, so
 * the asserts after each update check the cached page. Other players post their scores straight to
 * the backend through their own sessions, while the test's player submits through the manager.
 * Offline and guest submissions stay local until the network returns or the guest signs up.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static co.midalor.sdk.core.SdkRule.me;
import static co.midalor.sdk.core.SdkRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.cache.RaveMeCache;
import co.midalor.sdk.system.dao.LeaderboardView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveLeaderboardsManagerTest {
	/**
	 * Uuids of two other players, registered in a test with sdk.addUser.
	 */
	private static final String BOB = "b0b00000000000000000000000000000", CAROL = "ca201000000000000000000000000000";

	@Rule
	public SdkRule sdk = new SdkRule();
	private RaveLeaderboardsManager boards;

	@Before
	public void setUp() {
		boards = MidaLor.leaderboardsManager;
		sdk.server.addLeaderboard(SdkRule.APP, "level", "Level", false);
	}

	/** The guest gives an email and so stops being a guest. */
	private void signUp() throws Exception {
		MidaLor.getCurrentUser().setEmail("ada@example.com");
		call(l -> MidaLor.usersManager.pushCurrent(l));
		// The guest state may change only after pushCurrent answers, so the looper is idled until
		// it has.
		waitFor(() -> !MidaLor.isLoggedInAsGuest());
	}

	/**
	 * Renders each score as position:name=score, naming the current player me, so a page of bob at
	 * 100 then the player at 75 reads [1:bob=100, 2:me=75].
	 */
	private static String rows(List<RaveScore> scores) {
		List<String> rows = new ArrayList<String>();
		for (RaveScore s : scores) {
			rows.add(s.getPosition() + ":" + (s.getUserRaveId().equals(me()) ? "me" : s.getUserDisplayName()) + "=" + s.getScore());
		}
		return rows.toString();
	}

	@Test
	public void leaderboardsScorePagesAndPositions() throws Exception {
		String bob = sdk.addUser(BOB, "bob@example.com", SdkRule.APP, "");
		String carol = sdk.addUser(CAROL, "carol@example.com", SdkRule.APP, "");
		sdk.send(bob, "POST", "/me/application/leaderboards/level/scores", "{\"leaderboard\":{\"score\":100}}");
		sdk.send(carol, "POST", "/me/application/leaderboards/level/scores", "{\"leaderboard\":{\"score\":50}}");
		// Only bob becomes the player's contact, so the friends pages leave carol out.
		sdk.server.addContact(me(), BOB, "contacts");
		signUp();

		call(l -> boards.updateLeaderboards(l));
		assertEquals(1, boards.getLeaderboards().size());
		assertNull(boards.getHighScore("level"));
		call(l -> boards.submitScore("level", 75, l));
		assertEquals(Integer.valueOf(75), sdk.server.getScores(SdkRule.APP, "level").get(me()));
		call(l -> boards.updateLeaderboard("level", l));
		assertEquals("level", boards.getLeaderboard("level").getKey());
		assertEquals(Integer.valueOf(75), boards.getHighScore("level"));
		// 75 falls between bob's 100 and carol's 50, so the player is second overall, and also
		// second among friends, where only bob ranks above.
		assertEquals(Integer.valueOf(2), boards.getGlobalPosition("level"));
		assertEquals(Integer.valueOf(2), boards.getFriendsPosition("level"));

		call(l -> boards.updateGlobalScores("level", 1, 10, l));
		assertEquals("[1:bob=100, 2:me=75, 3:carol=50]", rows(boards.getGlobalScores("level", 1, 10)));
		call(l -> boards.updateFriendsScores("level", 1, 10, l));
		assertEquals("[1:bob=100, 2:me=75]", rows(boards.getFriendsScores("level", 1, 10)));
		call(l -> boards.updateMyGlobalScores("level", 2, l));
		assertEquals("[1:bob=100, 2:me=75]", rows(boards.getMyGlobalScores("level", 2)));
		// Asked for one row, the page holds only the player's own row, which keeps its board
		// position 2.
		call(l -> boards.updateMyFriendsScores("level", 1, l));
		assertEquals("[2:me=75]", rows(boards.getMyFriendsScores("level", 1)));
		// With one neighbour asked for, the adjacent pages add the row above the player's and,
		// where there is one, the row below.
		call(l -> boards.updateMyGlobalScoresAdjacent("level", 1, l));
		assertEquals("[1:bob=100, 2:me=75, 3:carol=50]", rows(boards.getMyGlobalScoresAdjacent("level", 1)));
		call(l -> boards.updateMyFriendsScoresAdjacent("level", 1, l));
		assertEquals("[1:bob=100, 2:me=75]", rows(boards.getMyFriendsScoresAdjacent("level", 1)));

		// a better score made since shows on the cached page at once
		call(l -> boards.submitScore("level", 120, l));
		// Positions are renumbered in the cache: the player moves to 1, bob drops from 1 to 2 and
		// carol stays 3.
		assertEquals("[1:me=120, 2:bob=100, 3:carol=50]", rows(boards.getGlobalScores("level", 1, 10)));
	}

	@Test
	public void scoreMadeOfflineIsSentWhenTheNetworkReturns() throws Exception {
		signUp();
		ConnectivityManager cm = (ConnectivityManager) SdkRule.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Clearing the active network makes the SDK see the device as offline; the old value is
		// kept so it can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		call(l -> boards.submitScore("level", 30, l));
		// The score is kept in the local cache even though nothing reached the backend.
		assertEquals(Integer.valueOf(30), MidaLor.getManager().getMeManager().getCache().getHighScore("level"));
		assertTrue(sdk.server.getScores(SdkRule.APP, "level").isEmpty());

		shadowOf(cm).setActiveNetworkInfo(online);
		// The connectivity broadcast tells the SDK the network is back; the held score then goes
		// out asynchronously, hence the wait.
		SdkRule.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> Integer.valueOf(30).equals(sdk.server.getScores(SdkRule.APP, "level").get(me())));
	}

	/** Slip: RaveLoginManager sent them while it still took the user for a guest. */
	@Test
	public void guestScoresAreSentOnceTheGuestSignsUp() throws Exception {
		call(l -> boards.updateLeaderboards(l));
		call(l -> boards.submitScore("level", 42, l));
		assertEquals(Integer.valueOf(42), boards.getHighScore("level"));
		call(l -> boards.updateGlobalScores("level", 1, 10, l));
		// Before sign-up the guest's score already shows on the page, under the name Guest, while
		// the backend has none.
		assertEquals("[1:Guest=42]", rows(boards.getGlobalScores("level", 1, 10)));
		assertTrue(sdk.server.getScores(SdkRule.APP, "level").isEmpty());

		signUp();
		// Signing up sets off sending the held score, which arrives later, so the test waits for
		// it.
		waitFor(() -> Integer.valueOf(42).equals(sdk.server.getScores(SdkRule.APP, "level").get(me())));
	}

	/** Slip: convert read the size of the rows before its null check. */
	@Test
	public void cachedPageWithoutRowsReadsAsEmpty() {
		MidaLor.getManager().getMeManager().getCache()
				.saveLeaderboardView(RaveMeCache.viewKey("level", 1, 10, null, -1, -1, false), new LeaderboardView());
		assertTrue(boards.getGlobalScores("level", 1, 10).isEmpty());
	}
}
