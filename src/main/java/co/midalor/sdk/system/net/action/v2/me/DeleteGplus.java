/*
 * Describes a DELETE to the gplus path below the controller segment, with no entity, parsed as
 * DeleteGplusResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteGplusResponseEntity;

/**
 * Disconnects this user from Google+.
 */
public class DeleteGplus extends AbsNetworkAction<Void> {

    public DeleteGplus() {
        super("gplus", ActionMethod.DELETE, DeleteGplusResponseEntity.class);
    }
}
