/*
 * Static entry point that passes a refresh of the current user, and the listener to notify when it
 * ends, straight to MidaLor's shared users manager.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

/**
 * Static shortcut to MidaLor.usersManager.
 */
public class RaveUsers {
	public static void updateCurrent(RaveCompletionListener listener) {
		MidaLor.usersManager.updateCurrent(listener);
	}
}
