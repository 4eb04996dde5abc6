package co.midalor.sdk.ui;

import android.content.Intent;

/**
 * Hears the results that the proxy activity receives.
 */
public interface ProxyResultListener
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
