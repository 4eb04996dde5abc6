/*
 * Checks the achievements manager against the rule's server. Achievements added on the server stay
 * absent locally until updateAchievements runs. Unlocking marks the local copy at once and then
 * sends the unlock to the server. Unlocking an unknown key fails with 404.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static co.midalor.sdk.core.SdkRule.me;
import static org.junit.Assert.*;

import co.midalor.sdk.MidaLor;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveAchievementsManagerTest {
	@Rule
	public SdkRule sdk = new SdkRule();

	@Test
	public void achievementsAreReadAndUnlocked() throws Exception {
		RaveAchievementsManager achievements = MidaLor.achievementsManager;
		sdk.server.addAchievement(SdkRule.APP, "first", "First", "Win once", "https://example.com/first.png");
		sdk.server.addAchievement(SdkRule.APP, "tenth", "Tenth", "Win ten times", "https://example.com/tenth.png");
		assertTrue(achievements.getAchievements().isEmpty());
		call(l -> achievements.updateAchievements(l));
		assertEquals(2, achievements.getAchievements().size());
		assertEquals("Win once", achievements.getAchievementByKey("first").getDescription());
		assertFalse(achievements.getAchievementByKey("first").isUnlocked());

		SdkRule.Got<Object> unlocked = new SdkRule.Got<Object>();
		achievements.unlockAchievement("first", e -> unlocked.set(null, e));
		// The local copy is marked unlocked before the server answers; await then waits for the
		// listener.
		assertTrue(achievements.getAchievementByKey("first").isUnlocked());
		unlocked.await();
		assertEquals(Set.of("first"), sdk.server.getUnlockedAchievements(SdkRule.APP, me()));

		// A fresh update from the server keeps the unlock and leaves the other achievement locked.
		call(l -> achievements.updateAchievements(l));
		assertTrue(achievements.getAchievementByKey("first").isUnlocked());
		assertFalse(achievements.getAchievementByKey("tenth").isUnlocked());
		assertEquals(404, SdkRule.failure(l -> achievements.unlockAchievement("none", l)).getErrorCode());
	}
}
