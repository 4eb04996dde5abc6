/*
 * Describes a POST to facebook/brags with the body {"message": ...}; a null message leaves an
 * empty object, because body drops null values.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.Map;

/**
 * Posts a brag to this user's Facebook wall.
 */
public class PostFbBrag extends AbsNetworkAction<Map<String, Object>> {

    public PostFbBrag(String message) {
        super("facebook/brags", ActionMethod.POST, BaseResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("message", message)));
    }
}
