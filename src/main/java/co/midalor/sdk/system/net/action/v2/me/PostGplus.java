package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostGplusResponseEntity;

import java.util.Map;

/**
 * Connects this user to a Google+ account; force takes it from another user.
 */
public class PostGplus extends AbsNetworkAction<Map<String, Object>> {

    public PostGplus(String token, boolean force) {
        super("gplus", ActionMethod.POST, PostGplusResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("gplus", MeApiController.body("token", token), "force", force)));
    }
}
