package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.User;

/**
 * { "gplus": {...}, "user": {...} }.
 */
public class ContainerForMeGplusEntity {

    private GplusEntity gplus;
    private User user;

    public GplusEntity getGplus() {
        return gplus;
    }

    public void setGplus(GplusEntity gplus) {
        this.gplus = gplus;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
