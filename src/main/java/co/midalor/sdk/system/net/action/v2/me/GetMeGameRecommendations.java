/*
 * Puts paging in the query string: offset 20 and limit 10 give
 * application/recommendations?offset=20&limit=10. Neither value is checked.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;

/**
 * Asks for games recommended to this user.
 */
public class GetMeGameRecommendations extends AbsNetworkAction<Void> {

    public GetMeGameRecommendations(int offset, int limit) {
        super("application/recommendations?offset=" + offset + "&limit=" + limit, ActionMethod.GET, GetMeGameRecommendationsResponseEntity.class);
    }
}
