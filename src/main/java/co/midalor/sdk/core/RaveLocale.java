package co.midalor.sdk.core;

/**
 * The device locale as MidaLor.getLocale reports it, in lowercase parts.
 */
public interface RaveLocale {
	String getIdentifier();

	String getRegion();

	String getLanguage();
}
