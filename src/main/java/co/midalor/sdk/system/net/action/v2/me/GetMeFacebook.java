/*
 * Describes a GET to the facebook path below the controller segment, with no entity, parsed as
 * MeFacebookResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeFacebookResponseEntity;

/**
 * Asks for this user's Facebook connection.
 */
public class GetMeFacebook extends AbsNetworkAction<Void> {

    public GetMeFacebook() {
        super("facebook", ActionMethod.GET, MeFacebookResponseEntity.class);
    }
}
