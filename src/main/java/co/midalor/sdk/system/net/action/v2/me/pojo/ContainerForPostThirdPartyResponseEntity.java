package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.User;

import org.codehaus.jackson.annotate.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * { "user": {...}, "<third party source>": { "connected": true, ... } }.
 */
public class ContainerForPostThirdPartyResponseEntity {

    private User user;
    private Map<String, Object> thirdPartyEntities = new HashMap<String, Object>();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The entity of a source is a Map, e.g. { "connected": Boolean }.
     */
    public Object getThirdPartyEntity(String key) {
        return thirdPartyEntities.get(key);
    }

    @JsonAnySetter
    public void setThirdPartyEntity(String key, Object entity) {
        thirdPartyEntities.put(key, entity);
    }
}
