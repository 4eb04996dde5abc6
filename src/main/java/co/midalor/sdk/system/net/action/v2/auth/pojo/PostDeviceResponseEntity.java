package co.midalor.sdk.system.net.action.v2.auth.pojo;

import co.midalor.sdk.system.dao.Device;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": Device }}
 */
public class PostDeviceResponseEntity extends BaseResponseEntity<Device> {
}
