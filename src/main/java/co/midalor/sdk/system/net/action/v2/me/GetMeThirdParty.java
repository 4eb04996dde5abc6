package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeThirdPartyResponseEntity;

/**
 * Asks for this user's connection to a third party, e.g. "bigfishgames".
 */
public class GetMeThirdParty extends AbsNetworkAction<Void> {

    public GetMeThirdParty(String provider) {
        super(provider, ActionMethod.GET, MeThirdPartyResponseEntity.class);
    }
}
