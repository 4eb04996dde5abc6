/*
 * A bean for the "twitter" object.
 */
package co.midalor.sdk.system.net.action.v2.me.pojo;

/**
 * The Twitter link of a user: key and secret sent, connected received.
 */
public class TwitterEntity {

    private String key;
    private String secret;
    /**
     * With MAPPER's NON_NULL inclusion, a null key or secret is left out on writing. This
     * primitive is always written, and it reads false when a reply omits it.
     */
    private boolean connected;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
