/*
 * The object under "data" in MeTwitterResponseEntity. Jackson sets twitter and user from the
 * matching keys and leaves each null when its key is absent.
 */
package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.User;

/**
 * { "twitter": {...}, "user": {...} }.
 */
public class ContainerForMeTwitterEntity {

    private TwitterEntity twitter;
    private User user;

    public TwitterEntity getTwitter() {
        return twitter;
    }

    public void setTwitter(TwitterEntity twitter) {
        this.twitter = twitter;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
