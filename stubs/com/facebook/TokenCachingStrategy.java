// Stand-in for the Facebook Android SDK 3.x com.facebook.TokenCachingStrategy.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
    static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
    static final String PERMISSIONS_KEY = "com.facebook.TokenCachingStrategy.Permissions";

    public abstract Bundle load();

    /**
     * Unlike the SDK, checks no expiry date.
     */
    public static boolean hasTokenInformation(Bundle bundle) {
        return bundle != null && bundle.getString(TOKEN_KEY) != null;
    }
}
