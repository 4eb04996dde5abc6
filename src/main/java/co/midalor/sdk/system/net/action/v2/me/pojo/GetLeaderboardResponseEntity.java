package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.Leaderboard;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": Leaderboard }}
 */
public class GetLeaderboardResponseEntity extends BaseResponseEntity<Leaderboard> {
}
