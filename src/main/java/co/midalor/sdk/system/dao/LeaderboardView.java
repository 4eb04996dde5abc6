/*
 * Holds one page of leaderboard scores, cached by RaveMeCache under a key built from the request's
 * arguments.
 */
package co.midalor.sdk.system.dao;

import java.util.List;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of scores of a leaderboard; qPage is 1-based.
 */
public class LeaderboardView {

    private List<Score> scoreList;
    private Integer qPage;
    private Integer qPageSize;

    public List<Score> getScoreList() {
        return scoreList;
    }

    public void setScoreList(List<Score> scoreList) {
        this.scoreList = scoreList;
    }

    /**
     * The annotations pin the JSON names to q_page and q_page_size, which differ from the names
     * Jackson would derive from getQPage and getQPageSize.
     */
    @JsonProperty("q_page")
    public Integer getQPage() {
        return qPage;
    }

    @JsonProperty("q_page")
    public void setQPage(Integer qPage) {
        this.qPage = qPage;
    }

    @JsonProperty("q_page_size")
    public Integer getQPageSize() {
        return qPageSize;
    }

    @JsonProperty("q_page_size")
    public void setQPageSize(Integer qPageSize) {
        this.qPageSize = qPageSize;
    }
}
