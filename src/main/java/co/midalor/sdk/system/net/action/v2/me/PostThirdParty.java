package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostThirdPartyResponseEntity;

import java.util.Map;

/**
 * Connects this user to a third-party account; force takes it from another user.
 */
public class PostThirdParty extends AbsNetworkAction<Map<String, Object>> {

    public PostThirdParty(String provider, Object data, boolean force) {
        super(provider, ActionMethod.POST, PostThirdPartyResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body(provider, data, "force", force)));
    }
}
