/*
 * Request body for verifying a user token: a token string plus an App object. Jackson output
 * leaves out null fields, and Externalizable writes the token followed by the App's own
 * externalized data.
 */
package co.midalor.sdk.system.net.action.v2.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * { "token": "...", "app": {
 * "description": "...",
 * "google_play_key": "...",
 * "uuid": "...",
 * "platforms": [ "ios", "android" ],
 * "win_url": "...", "app_icon_url": "...", "screenshot_urls": [ "..." ],
 * "facebook_app_name": "...", "version": "...", "name": "...", "facebook_key": "...",
 * "release_url": "...", "rave_key": "..." } }
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostVerifyUserTokenRequestEntity implements Externalizable {
    public void setToken(String token) {
        this.token = token;
    }

    public  String getToken() {
        return token;
    }

    public  App getApp() {
        return app;
    }

    public  void setApp(App app) {
        this.app = app;
    }

    private String token;
    /**
     * Starts as an empty App, so a new request carries an app object unless setApp replaces it.
     */
    private App app = new App();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVerifyUserTokenRequestEntity that = (PostVerifyUserTokenRequestEntity) o;

        return !(app != null ? !app.equals(that.app) : that.app != null) &&
               !(token != null ? !token.equals(that.token) : that.token != null);

    }

    @Override
    public int hashCode() {
        // With both fields null the hash is 0; otherwise it is the token's hash times 31 plus the
        // app's hash.
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + (app != null ? app.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PostVerifyUserTokenRequestEntity{" +
               "token='" + token + '\'' +
               ", app=" + app +
               '}';
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        token = in.readUTF();
        // A fresh App is created and filled from the stream, so no earlier app instance is reused.
        app = new App();
        app.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The token must be non-null because writeUTF rejects null, and app must be non-null for
        // the delegated write; the token goes first to match readExternal.
        out.writeUTF(token);
        app.writeExternal(out);
    }


}
