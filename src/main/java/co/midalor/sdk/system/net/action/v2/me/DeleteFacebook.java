/*
 * Describes a DELETE to the facebook path below the controller segment, with no entity, parsed as
 * DeleteFacebookResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteFacebookResponseEntity;

/**
 * Disconnects this user from Facebook.
 */
public class DeleteFacebook extends AbsNetworkAction<Void> {

    public DeleteFacebook() {
        super("facebook", ActionMethod.DELETE, DeleteFacebookResponseEntity.class);
    }
}
