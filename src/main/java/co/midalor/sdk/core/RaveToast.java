package co.midalor.sdk.core;

import android.content.Context;
import android.widget.Toast;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;

/**
 * The welcome toast shown when a registered user signs in, or comes back on a later start.
 */
public class RaveToast {
	/**
	 * @param welcome true on signing in ("Welcome"), false on a later start ("Welcome back"); each
	 *            is shown only while its WelcomeBackToast setting is on.
	 */
	public static void showWelcomeToast(Context context, boolean welcome) {
		if (!RaveSettings.getAsBoolean(welcome ? RaveSettings.WelcomeBackToast.ShowOnAuthentication
				: RaveSettings.WelcomeBackToast.ShowOnAppStartup)) {
			return;
		}
		String name = MidaLor.getManager().getLoginManager().getCachedDisplayName();
		Toast.makeText(context, (welcome ? "Welcome, " : "Welcome back, ") + name, Toast.LENGTH_LONG).show();
	}
}
