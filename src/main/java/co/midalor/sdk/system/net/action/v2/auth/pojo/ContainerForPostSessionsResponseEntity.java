/*
 * Holds the session id parsed from the data member of a new-session reply.
 */
package co.midalor.sdk.system.net.action.v2.auth.pojo;

/**
 * A new session: { "sid": "...", "user": {...} }.
 */
public class ContainerForPostSessionsResponseEntity {

    private String sid;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
