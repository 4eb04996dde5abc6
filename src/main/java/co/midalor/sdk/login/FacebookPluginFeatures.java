package co.midalor.sdk.login;

/**
 * Extra operations offered by the Facebook login plugin.
 */
public interface FacebookPluginFeatures {
    public boolean hasUnregisteredKeyHashError();
}
