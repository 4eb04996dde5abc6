package co.midalor.sdk.system.net.action.v2.me.pojo;

/**
 * The Google+ link of a user: the token sent.
 */
public class GplusEntity {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
