/*
 * Checks gift redemption by external request id: a gift the backend holds for a Facebook request
 * is detached into the logged-in guest's gifts, and detaching the same request a second time
 * fails.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static co.midalor.sdk.core.SdkRule.me;
import static org.junit.Assert.*;

import co.midalor.sdk.MidaLor;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveGiftsManagerTest {
	@Rule
	public SdkRule sdk = new SdkRule();

	@Test
	public void giftOfAnExternalRequestGoesToTheCurrentUser() throws Exception {
		sdk.server.addExternalGift("Facebook", "req-1", "100 coins");
		call(l -> MidaLor.giftsManager.detachGiftKeyForExternalId("req-1", "Facebook", l));
		assertEquals(List.of("100 coins"), sdk.server.getGifts(me()));
		// The first detach used the request up, so the repeat ends with error code 404 instead of
		// a second gift.
		assertEquals(404, SdkRule.failure(l -> MidaLor.giftsManager.detachGiftKeyForExternalId("req-1", "Facebook", l)).getErrorCode());
	}
}
