package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.Leaderboard;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.List;

/**
 * {@code { "data": List<Leaderboard> }}
 */
public class GetLeaderboardsResponseEntity extends BaseResponseEntity<List<Leaderboard>> {
}
