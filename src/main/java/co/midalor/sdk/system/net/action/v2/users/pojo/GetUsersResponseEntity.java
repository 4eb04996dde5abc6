package co.midalor.sdk.system.net.action.v2.users.pojo;

import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.List;

/**
 * {@code { "data": List<User> }}
 */
public class GetUsersResponseEntity extends BaseResponseEntity<List<User>> {
}
