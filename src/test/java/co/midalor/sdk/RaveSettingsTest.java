/*
 * Checks RaveSettings as a static store: a value set under a sectioned key or under its flat
 * legacy key is the same setting. Validators refuse bad values and leave the setting unset. A
 * listener hears changes made under either name. RaveSettings.reset after each test clears the
 * static store, so tests don't see each other's values.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.midalor.sdk.RaveSettings.RaveSettingException;

@RunWith(RobolectricTestRunner.class)
public class RaveSettingsTest {
	@After
	public void tearDown() {
		RaveSettings.reset();
	}

	@Test
	public void settingIsReadUnderItsKeyAndItsLegacyKey() {
		RaveSettings.set(RaveSettings.General.ApplicationID, "0123456789abcdef0123456789abcdef");
		assertEquals("0123456789abcdef0123456789abcdef", RaveSettings.get(RaveSettings.RaveApplicationID));
		RaveSettings.set(RaveSettings.RaveServerURL, "https://127.0.0.1:8443");
		assertEquals("https://127.0.0.1:8443", RaveSettings.get(RaveSettings.General.ServerURL));
	}

	@Test
	public void bigFishSusiURLIsKnownBeforeThePackLoads() {
		RaveSettings.set("BigFishSusiURL", "https://127.0.0.1:8443/susi");
		assertEquals("https://127.0.0.1:8443/susi", RaveSettings.get("RaveSettings.BigFish.SusiURL"));
	}

	@Test
	public void validatorsRefuseBadValues() {
		// Each pair must be refused: an upper-case or too-short application id, a plain http URL,
		// an unknown log level and a timeout of 70000.
		String[][] refused = {
				{RaveSettings.General.ApplicationID, "0123456789ABCDEF0123456789ABCDEF"},
				{RaveSettings.General.ApplicationID, "0123"},
				{RaveSettings.General.ServerURL, "http://127.0.0.1:8443"},
				{RaveSettings.General.LogLevel, "loud"},
				{RaveSettings.General.NetworkTimeout, "70000"}};
		for (String[] setting : refused) {
			try {
				RaveSettings.set(setting[0], setting[1]);
				fail(setting[0] + " took " + setting[1]);
			} catch (RaveSettingException expected) {
			}
		}
		// The refused values leave the application id unset, so get returns null.
		assertEquals(null, RaveSettings.get(RaveSettings.General.ApplicationID));
	}

	@Test
	public void listenerHearsChangesMadeUnderEitherName() {
		final List<String> heard = new ArrayList<String>();
		RaveSettings.addSettingListener(RaveSettings.General.LogLevel, new RaveSettings.RaveSettingListener() {
			@Override
			public void onSettingChanged(String name, String value) {
				heard.add(value);
			}
		});
		RaveSettings.set(RaveSettings.General.LogLevel, "warn");
		RaveSettings.set(RaveSettings.RaveLogLevel, "debug");
		// Both changes reach the one listener, in the order they were made.
		assertEquals("[warn, debug]", heard.toString());
	}
}
