/*
 * Builds a GET whose path ends with the key as given, unescaped; for example, key "top" gives
 * application/leaderboards/top.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetLeaderboardResponseEntity;

/**
 * Asks for one leaderboard.
 */
public class GetLeaderboard extends AbsNetworkAction<Void> {

    public GetLeaderboard(String key) {
        super("application/leaderboards/" + key, ActionMethod.GET, GetLeaderboardResponseEntity.class);
    }
}
