package co.midalor.sdk.system.net.action.v2.auth.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": ContainerForPostSessionsResponseEntity }}
 */
public class PostSessionsResponseEntity extends BaseResponseEntity<ContainerForPostSessionsResponseEntity> {
}
