/*
 * A POST action that sends only the text, under the key "message", to "twitter/messages" below the
 * controller's path. The reply is read as a BaseResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.Map;

/**
 * Tweets a message.
 */
public class PostTwitterMessage extends AbsNetworkAction<Map<String, Object>> {

    public PostTwitterMessage(String message) {
        super("twitter/messages", ActionMethod.POST, BaseResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("message", message)));
    }
}
