package co.midalor.sdk.system.cache;

import android.content.Context;

/**
 * What the common (not user bound) calls fetched: the recommended games.
 */
public class RaveCommonCache extends RaveCache {

    public RaveCommonCache(Context context) {
        super(context, "RaveCommonCache");
    }
}
