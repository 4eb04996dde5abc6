/*
 * A POST action for the uploaded profile image: it appends "profile_image" to its controller's
 * path and sends the string under the key "image". The whole reply body is read as a
 * BaseResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.Map;

/**
 * Uploads this user's profile image (base64).
 */
public class PostMeProfileImageUpload extends AbsNetworkAction<Map<String, Object>> {

    public PostMeProfileImageUpload(String image) {
        super("profile_image", ActionMethod.POST, BaseResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("image", image)));
    }
}
