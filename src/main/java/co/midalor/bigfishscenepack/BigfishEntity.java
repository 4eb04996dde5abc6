/*
 * A bean of the email and user token. The Jackson annotation leaves null fields out, so an entity
 * with only an email set serializes as {"email": ...}.
 */
package co.midalor.bigfishscenepack;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.io.Serializable;

/**
 * The "bigfishgames" third-party credentials sent to the backend: {"email": ..., "usertoken": ...}.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BigfishEntity implements Serializable {
    private String email;
    private String usertoken;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsertoken() {
        return usertoken;
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
    }
}
