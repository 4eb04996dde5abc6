package co.midalor.sdk.system.net.action.v2.users.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": ContainerForUserEntity }}
 */
public class GetUserResponseEntity extends BaseResponseEntity<ContainerForUserEntity> {
}
