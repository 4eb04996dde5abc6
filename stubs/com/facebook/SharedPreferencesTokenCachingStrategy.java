// Stand-in for the Facebook Android SDK 3.x com.facebook.SharedPreferencesTokenCachingStrategy.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {
    private final SharedPreferences prefs;

    public SharedPreferencesTokenCachingStrategy(Context context) {
        prefs = context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", Context.MODE_PRIVATE);
    }

    @Override
    public Bundle load() {
        // Unlike the SDK's cache, the bundle holds only the token and permissions, with no expiry
        // date, source or refresh date.
        Bundle bundle = new Bundle();
        bundle.putString(TOKEN_KEY, prefs.getString(TOKEN_KEY, null));
        String permissions = prefs.getString(PERMISSIONS_KEY, "");
        bundle.putStringArrayList(PERMISSIONS_KEY, new ArrayList<String>(permissions.isEmpty() ? new ArrayList<String>() : Arrays.asList(permissions.split(","))));
        return bundle;
    }

    void save(String token, List<String> permissions) {
        prefs.edit().putString(TOKEN_KEY, token).putString(PERMISSIONS_KEY, String.join(",", permissions)).commit();
    }

    void clear() {
        prefs.edit().clear().commit();
    }
}
