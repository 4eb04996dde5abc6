/*
 * Describes a DELETE to the twitter path below the controller segment, with no entity, parsed as
 * DeleteTwitterResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteTwitterResponseEntity;

/**
 * Disconnects this user from Twitter.
 */
public class DeleteTwitter extends AbsNetworkAction<Void> {

    public DeleteTwitter() {
        super("twitter", ActionMethod.DELETE, DeleteTwitterResponseEntity.class);
    }
}
