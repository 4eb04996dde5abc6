package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;

/**
 * Asks for the application's leaderboards, with this user's high scores.
 */
public class GetLeaderboards extends AbsNetworkAction<Void> {

    public GetLeaderboards() {
        super("application/leaderboards", ActionMethod.GET, GetLeaderboardsResponseEntity.class);
    }
}
