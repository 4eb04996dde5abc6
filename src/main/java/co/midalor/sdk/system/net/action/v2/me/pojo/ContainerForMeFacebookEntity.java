/*
 * The object under "data" in MeFacebookResponseEntity. Jackson fills it through the setters from
 * the keys "facebook" and "user". MAPPER drops any other key instead of failing.
 */
package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.User;

/**
 * { "facebook": {...}, "user": {...} }.
 */
public class ContainerForMeFacebookEntity {

    private FacebookEntity facebook;
    private User user;

    public FacebookEntity getFacebook() {
        return facebook;
    }

    public void setFacebook(FacebookEntity facebook) {
        this.facebook = facebook;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
