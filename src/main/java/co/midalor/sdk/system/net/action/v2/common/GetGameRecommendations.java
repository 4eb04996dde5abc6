package co.midalor.sdk.system.net.action.v2.common;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;

/**
 * Asks for the games recommended to any player of an application; needs no session.
 */
public class GetGameRecommendations extends AbsNetworkAction<Void> {

    public GetGameRecommendations(String appUuid, int offset, int limit) {
        super("recommendations?app_uuid=" + appUuid + "&offset=" + offset + "&limit=" + limit, ActionMethod.GET, GetMeGameRecommendationsResponseEntity.class);
    }
}
