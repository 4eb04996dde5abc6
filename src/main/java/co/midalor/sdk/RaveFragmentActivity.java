package co.midalor.sdk;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import co.midalor.sdk.login.LoginProvider;

/**
 * A fragment activity whose activity results also reach the login providers.
 */
public class RaveFragmentActivity extends FragmentActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders())
			provider.onActivityResult(requestCode, resultCode, data);
	}
}
