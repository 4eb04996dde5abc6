package co.midalor.sdk.system.net.action.v2.auth.pojo;

import co.midalor.sdk.system.dao.User;

/**
 * A new session: { "sid": "...", "user": {...} }.
 */
public class ContainerForPostSessionsResponseEntity {

    private String sid;
    private User user;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
