/*
 * Holds one row of a leaderboard page. Jackson builds it through the no-argument constructor, then
 * reads and writes it through the getters and setters.
 */
package co.midalor.sdk.system.dao;

/**
 * A score row of a leaderboard view.
 */
public class Score {

    /**
     * id and leaderboardViewId have no getter or setter, so Jackson neither writes nor reads them;
     * only the full constructor sets them.
     */
    private Long id;
    private String userUuid;
    private String userDisplayName;
    private String userProfileImageUrl;
    private Integer score;
    private Integer position;
    private Long leaderboardViewId;

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserProfileImageUrl() {
        return userProfileImageUrl;
    }

    public void setUserProfileImageUrl(String userProfileImageUrl) {
        this.userProfileImageUrl = userProfileImageUrl;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * Needed by Jackson, which creates each row with it before calling the setters.
     */
    public Score() {
    }

    /**
     * Assigns the arguments to the fields in order; this is the one way to set id and
     * leaderboardViewId.
     */
    public Score(Long id, String userUuid, String userDisplayName, String userProfileImageUrl, Integer score, Integer position, Long leaderboardViewId) {
        this.id = id;
        this.userUuid = userUuid;
        this.userDisplayName = userDisplayName;
        this.userProfileImageUrl = userProfileImageUrl;
        this.score = score;
        this.position = position;
        this.leaderboardViewId = leaderboardViewId;
    }
}
