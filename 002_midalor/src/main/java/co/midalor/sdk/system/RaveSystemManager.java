package co.midalor.sdk.system;

/**
 * The SDK's system layer: holds the managers behind MidaLor.
 */
public class RaveSystemManager {
	private static boolean initializedInternal = false;

	public static boolean isInitializedInternal() {
		return initializedInternal;
	}

	public static void setIsInitializedInternal(boolean initialized) {
		initializedInternal = initialized;
	}
}
