package co.midalor.sdk.system.net.action.v2.users;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.users.pojo.GetUserResponseEntity;

/**
 * Asks for a user by uuid, {"data": {"user": {...}}}.
 */
public class GetUsersByUuid extends AbsNetworkAction<Void> {

    public GetUsersByUuid(String uuid) {
        super(uuid, ActionMethod.GET, GetUserResponseEntity.class);
    }
}
