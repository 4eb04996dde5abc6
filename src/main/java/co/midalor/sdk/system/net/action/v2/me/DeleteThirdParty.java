/*
 * Describes a DELETE with no entity whose whole path is the provider name, so the name must be the
 * backend's segment, as in "bigfishgames".
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteThirdPartyResponseEntity;

/**
 * Disconnects this user from a third party.
 */
public class DeleteThirdParty extends AbsNetworkAction<Void> {

    public DeleteThirdParty(String provider) {
        super(provider, ActionMethod.DELETE, DeleteThirdPartyResponseEntity.class);
    }
}
