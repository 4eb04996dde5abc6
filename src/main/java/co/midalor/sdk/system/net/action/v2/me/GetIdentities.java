package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetIdentitiesResponseEntity;

/**
 * Asks for the ids of this user across applications.
 */
public class GetIdentities extends AbsNetworkAction<Void> {

    public GetIdentities() {
        super("identities", ActionMethod.GET, GetIdentitiesResponseEntity.class);
    }
}
