package co.midalor.sdk.login;

import android.app.Activity;
import android.content.Intent;

/**
 * An Activity handed to the Facebook session in place of the current activity. It is never started: its
 * context is the host activity, and the activities it is asked to start go through the provider's
 * startActivityForResult, so the results come back to the provider's onActivityResult.
 */
public class LoginProviderProxyActivity extends Activity
{
	private final LoginProvider provider;

	public LoginProviderProxyActivity(LoginProvider provider, Activity hostActivity)
	{
		this.provider = provider;
		attachBaseContext(hostActivity);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		provider.startActivityForResult(intent, requestCode);
	}
}
