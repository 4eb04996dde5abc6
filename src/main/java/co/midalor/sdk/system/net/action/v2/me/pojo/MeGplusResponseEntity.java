package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": ContainerForMeGplusEntity }}
 */
public class MeGplusResponseEntity extends BaseResponseEntity<ContainerForMeGplusEntity> {
}
