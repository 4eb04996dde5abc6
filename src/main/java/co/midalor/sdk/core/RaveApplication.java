/*
 * Wraps an application record so callers read its name without touching the record directly.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.system.dao.Application;

/**
 * A game recommended to the player.
 */
public class RaveApplication {
	private final Application application;

	public RaveApplication(Application application) {
		this.application = application;
	}

	/**
	 * Reads the wrapped record on every call rather than keeping its own copy.
	 */
	public String getName() {
		return application.getName();
	}
}
