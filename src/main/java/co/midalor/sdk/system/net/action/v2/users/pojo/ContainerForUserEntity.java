/*
 * The object under "data" in GetUserResponseEntity. Jackson sets user from the "user" key.
 */
package co.midalor.sdk.system.net.action.v2.users.pojo;

import co.midalor.sdk.system.dao.User;

/**
 * { "user": {...} }.
 */
public class ContainerForUserEntity {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
