package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetIdentitiesResponseEntity;

/**
 * Asks for the ids of this user in this application.
 */
public class GetApplicationIdentities extends AbsNetworkAction<Void> {

    public GetApplicationIdentities() {
        super("application/identities", ActionMethod.GET, GetIdentitiesResponseEntity.class);
    }
}
