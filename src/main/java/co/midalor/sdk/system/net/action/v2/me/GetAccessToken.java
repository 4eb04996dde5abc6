package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * Asks for an access token of this user in this application, {"data": {"token": ...}}.
 */
public class GetAccessToken extends AbsNetworkAction<Void> {

    public GetAccessToken() {
        super("token", ActionMethod.GET, BaseResponseEntity.class);
    }
}
