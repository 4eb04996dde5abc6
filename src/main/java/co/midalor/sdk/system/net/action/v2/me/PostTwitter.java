package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostTwitterResponseEntity;

import java.util.Map;

/**
 * Connects this user to a Twitter account; force takes it from another user.
 */
public class PostTwitter extends AbsNetworkAction<Map<String, Object>> {

    public PostTwitter(String key, String secret, boolean force) {
        super("twitter", ActionMethod.POST, PostTwitterResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("twitter", MeApiController.body("key", key, "secret", secret), "force", force)));
    }
}
