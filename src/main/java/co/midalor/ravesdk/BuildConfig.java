package co.midalor.ravesdk;

public class BuildConfig {
	public static boolean DEBUG = false;
}
