package co.midalor.sdk.system.net.action.v2.me.pojo;

/**
 * The Facebook link of a user: token sent, connected received.
 */
public class FacebookEntity {

    private String token;
    private boolean connected;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
