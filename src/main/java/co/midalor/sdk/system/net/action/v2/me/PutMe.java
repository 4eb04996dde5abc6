/*
 * A PUT action that sends the given User as its body.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.PutMeResponseEntity;

/**
 * Sends changed fields of the current user.
 */
public class PutMe extends AbsNetworkAction<User> {

    public PutMe(User user) {
        // An empty path makes getActionPath return "/" plus the segment, with no trailing slash.
        super("", ActionMethod.PUT, PutMeResponseEntity.class);
        initEntity(MeApiController.entity(user));
    }
}
