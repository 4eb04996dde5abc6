/*
 * Uses an empty path below the controller segment and sends no entity; the reply is parsed as
 * GetMeResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeResponseEntity;

/**
 * Asks for the current user.
 */
public class GetMe extends AbsNetworkAction<Void> {

    public GetMe() {
        super("", ActionMethod.GET, GetMeResponseEntity.class);
    }
}
