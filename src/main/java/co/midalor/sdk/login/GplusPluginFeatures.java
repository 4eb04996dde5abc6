/*
 * Declares the Gplus plugin's extra features: posting text with an image, and two error-state
 * queries.
 */
package co.midalor.sdk.login;

import co.midalor.sdk.RaveCompletionListener;

public interface GplusPluginFeatures {
    public void postTextWithImage(String text, String imagePath, RaveCompletionListener listener);

    public boolean hasUnregisteredKeyHashError();

    public boolean hasPlayServicesError();
}
