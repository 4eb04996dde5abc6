package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostFacebookResponseEntity;

import java.util.Map;

/**
 * Connects this user to a Facebook account; force takes it from another user.
 */
public class PostFacebook extends AbsNetworkAction<Map<String, Object>> {

    public PostFacebook(String token, boolean force) {
        super("facebook", ActionMethod.POST, PostFacebookResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("facebook", MeApiController.body("token", token), "force", force)));
    }
}
