package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

/**
 * Told whenever the Rave login status changes.
 */
public interface RaveLoginStatusListener {
	public enum RaveLoginStatus {
		NONE, LOGGED_IN, LOGGED_OUT, ERROR
	}

	public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
