/*
 * Is the JSON body for registering a user: app, device and user data, provider entities, a source
 * string, and any number of third-party entities. Jackson writes the named properties through the
 * getters. Through JsonAnyGetter it writes each map entry as its own top-level member, and on
 * reading, JsonAnySetter puts every member with no named property into that same map.
 */
package co.midalor.sdk.system.net.action.v2.auth.pojo;

import co.midalor.sdk.system.dao.Device;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GplusEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.TwitterEntity;
import co.midalor.sdk.system.net.action.v2.pojo.App;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * { "app", "device", "user", "facebook" | "gplus" | "twitter", "source", "<third party>": {...} }.
 * A third-party entity goes at the top level under its key, e.g. "bigfishgames".
 */
public class PostRegisterRequestEntity {

    private App app;
    private Device device;
    private User user;
    private FacebookEntity facebook;
    private GplusEntity gplus;
    private TwitterEntity twitter;
    private String source;
    /**
     * Starts empty rather than null so the any-getter always has a map to write; being a HashMap,
     * it does not keep the order in which entries were added.
     */
    private Map<String, Object> thirdPartyEntities = new HashMap<String, Object>();

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public FacebookEntity getFacebook() {
        return facebook;
    }

    public void setFacebook(FacebookEntity facebook) {
        this.facebook = facebook;
    }

    public GplusEntity getGplus() {
        return gplus;
    }

    public void setGplus(GplusEntity gplus) {
        this.gplus = gplus;
    }

    public TwitterEntity getTwitter() {
        return twitter;
    }

    public void setTwitter(TwitterEntity twitter) {
        this.twitter = twitter;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonAnyGetter
    public Map<String, Object> getThirdPartyEntities() {
        return thirdPartyEntities;
    }

    @JsonAnySetter
    public void setThirdPartyEntity(String key, Object entity) {
        // A repeated key replaces the earlier value, e.g. setting "bigfishgames" twice keeps only
        // the second entity.
        thirdPartyEntities.put(key, entity);
    }
}
