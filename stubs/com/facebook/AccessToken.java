// Stand-in for the Facebook Android SDK 3.x com.facebook.AccessToken.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /**
     * Keeps only the token; the SDK also keeps expiry and permissions.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
            AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken);
    }

    public String getToken() {
        return token;
    }
}
