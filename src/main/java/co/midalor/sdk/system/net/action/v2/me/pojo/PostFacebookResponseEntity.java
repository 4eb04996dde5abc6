package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": ContainerForPostFacebookResponseEntity }}
 */
public class PostFacebookResponseEntity extends BaseResponseEntity<ContainerForPostFacebookResponseEntity> {
}
