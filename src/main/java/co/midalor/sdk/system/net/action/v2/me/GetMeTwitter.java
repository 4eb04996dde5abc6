/*
 * Describes a GET to the twitter path below the controller segment, with no entity, parsed as
 * MeTwitterResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeTwitterResponseEntity;

/**
 * Asks for this user's Twitter connection.
 */
public class GetMeTwitter extends AbsNetworkAction<Void> {

    public GetMeTwitter() {
        super("twitter", ActionMethod.GET, MeTwitterResponseEntity.class);
    }
}
