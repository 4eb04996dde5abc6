package co.midalor.sdk.system.net.action.v2.users;

import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.system.net.action.v2.users.pojo.GetUserResponseEntity;
import co.midalor.sdk.system.net.action.v2.users.pojo.GetUsersResponseEntity;

/**
 * Callbacks for responses from the "users" API calls, one method per call.
 */
public interface IUsersApiResponseProcessor extends IBaseResponseProcessor {

    void GetUsersByUuid(GetUserResponseEntity aResponseEntity);

    void CheckUser(GetUsersResponseEntity aResponseEntity);
}
