/*
 * Posts to the same "twitter/messages" path as PostTwitterMessage. The body differs only by a
 * second key, "image", which carries the string beside "message". The reply is read as a
 * BaseResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.Map;

/**
 * Tweets a message with an image (base64).
 */
public class PostTwitterMessageWithMedia extends AbsNetworkAction<Map<String, Object>> {

    public PostTwitterMessageWithMedia(String message, String image) {
        super("twitter/messages", ActionMethod.POST, BaseResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("message", message, "image", image)));
    }
}
