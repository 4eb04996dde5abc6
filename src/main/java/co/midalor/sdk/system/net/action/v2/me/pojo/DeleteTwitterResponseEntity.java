package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": User }}
 */
public class DeleteTwitterResponseEntity extends BaseResponseEntity<User> {
}
