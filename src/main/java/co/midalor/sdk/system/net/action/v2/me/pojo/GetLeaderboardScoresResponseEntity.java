package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.LeaderboardView;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": LeaderboardView }}
 */
public class GetLeaderboardScoresResponseEntity extends BaseResponseEntity<LeaderboardView> {
}
