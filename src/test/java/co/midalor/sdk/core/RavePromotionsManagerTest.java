/*
 * Checks that recommended apps come from the backend only through updateRecommendedApps, both
 * before any login and after a guest login, and that logging in empties what was cached.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static org.junit.Assert.*;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RavePromotionsManagerTest {
	@Rule
	public SdkRule sdk = new SdkRule() {
		@Override
		protected void beforeInit() {
			// Turns off the automatic guest login so the SDK starts logged out.
			RaveSettings.set(RaveSettings.General.AutoGuestLogin, "false");
		}
	};

	private static List<String> names(List<RaveApplication> apps) {
		List<String> names = new ArrayList<String>();
		for (RaveApplication app : apps) {
			names.add(app.getName());
		}
		return names;
	}

	@Test
	public void recommendedGamesLoggedOutAndIn() throws Exception {
		RavePromotionsManager promotions = MidaLor.promotionsManager;
		sdk.server.addApp("11111111111111111111111111111111", "Mahjong", "Tiles", "https://example.com/m.png");
		sdk.server.addApp("22222222222222222222222222222222", "Solitaire", "Cards", "https://example.com/s.png");
		sdk.server.addRecommendedGame(SdkRule.APP, "11111111111111111111111111111111");
		assertFalse(MidaLor.isLoggedIn());
		// Nothing is fetched at start, so the list is empty until it is updated.
		assertTrue(promotions.getRecommendedApps().isEmpty());
		call(l -> promotions.updateRecommendedApps(l));
		assertEquals(List.of("Mahjong"), names(promotions.getRecommendedApps()));

		sdk.server.addRecommendedGame(SdkRule.APP, "22222222222222222222222222222222");
		call(l -> MidaLor.loginAsGuest(l));
		// The guest login drops the list fetched while logged out, so the second game appears only
		// after updating again.
		assertTrue(promotions.getRecommendedApps().isEmpty());
		call(l -> promotions.updateRecommendedApps(l));
		assertEquals(List.of("Mahjong", "Solitaire"), names(promotions.getRecommendedApps()));
	}
}
