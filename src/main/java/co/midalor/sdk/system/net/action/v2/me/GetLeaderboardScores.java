package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;

/**
 * Asks for a page of a leaderboard's scores: by page, around a score or around a user, or the
 * adjacent scores of either (-1 and null mark what is not used). The bundle keeps the cache key
 * of the page.
 */
public class GetLeaderboardScores extends AbsNetworkAction<Void> {

    public static final String VIEW_KEY = "view";

    public GetLeaderboardScores(String key, int page, int pageSize, String userUuid, int score, int adjacent, boolean friends, String viewKey) {
        super("application/leaderboards/" + key + "/scores?page=" + page + "&page_size=" + pageSize + "&score=" + score
                + "&adjacent=" + adjacent + "&friends=" + friends + (userUuid == null ? "" : "&user=" + userUuid),
                ActionMethod.GET, GetLeaderboardScoresResponseEntity.class);
        getBundle().putString(VIEW_KEY, viewKey);
    }
}
