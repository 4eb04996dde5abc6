package co.midalor.sdk.ui.scenes;

import co.midalor.sdk.RaveException;

/**
 * Hears when the account info scene completes.
 */
public interface AccountInfoSceneListener
{
	void onSceneComplete(boolean didLogout, RaveException exception);
}
