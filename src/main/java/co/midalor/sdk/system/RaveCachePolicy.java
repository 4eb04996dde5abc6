package co.midalor.sdk.system;

import co.midalor.sdk.system.cache.RaveMeCache;

/**
 * Decides when the cached data of the current user is dropped: when another user takes over and
 * on log out. A login keeps it, since the following GET me refills it.
 */
public class RaveCachePolicy {

    private final RaveMeCache meCache;

    public RaveCachePolicy(RaveMeCache meCache) {
        this.meCache = meCache;
    }

    public void onLogin() {
    }

    public void onLogout() {
        meCache.clear();
    }

    public void resetForNewUser() {
        meCache.clear();
    }
}
