/*
 * Holds one leaderboard. RaveMeCache matches cached boards by key and may replace highScore with a
 * better local score when loading.
 */
package co.midalor.sdk.system.dao;

/**
 * A leaderboard of the application, with the user's high score and positions.
 */
public class Leaderboard {

    private String key;
    /**
     * Null or false means higher scores are better, and true means lower ones are, as
     * RaveMeCache.isBetter reads it.
     */
    private Boolean isAsc;
    /**
     * Boxed, so a board without a server score stays null, and any local score beats it.
     */
    private Integer highScore;
    private Integer globalPosition;
    private Integer friendsPosition;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getIsAsc() {
        return isAsc;
    }

    public void setIsAsc(Boolean isAsc) {
        this.isAsc = isAsc;
    }

    public Integer getHighScore() {
        return highScore;
    }

    public void setHighScore(Integer highScore) {
        this.highScore = highScore;
    }

    public Integer getGlobalPosition() {
        return globalPosition;
    }

    public void setGlobalPosition(Integer globalPosition) {
        this.globalPosition = globalPosition;
    }

    public Integer getFriendsPosition() {
        return friendsPosition;
    }

    public void setFriendsPosition(Integer friendsPosition) {
        this.friendsPosition = friendsPosition;
    }
}
