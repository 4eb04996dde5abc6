package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.Map;

/**
 * Posts a message with an image (base64) to this user's Facebook wall.
 */
public class PostFacebookMessageWithMedia extends AbsNetworkAction<Map<String, Object>> {

    public PostFacebookMessageWithMedia(String message, String image) {
        super("facebook/messages", ActionMethod.POST, BaseResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("message", message, "image", image)));
    }
}
