package co.midalor.sdk.core;

import co.midalor.sdk.system.dao.Score;

/**
 * A class for representing scores at the SDK layer.
 *
 */
public class RaveScore {

    /**
     * The user rave id for a Guest user.
     */
    public static final String SCORE_USER_RAVEID = "00000000000000000000000000000000";

    /**
     * The wrapped dao score is never changed here. Position changes live only in overridePosition.
     */
    private Score daoScore;
    private Integer overridePosition;

    public RaveScore(Score daoScore) {
        super();
        this.daoScore = daoScore;
    }

    /**
     * Returns the user's rave id.
     *
     * @return the user's rave id.
     */
    public String getUserRaveId() {
        return daoScore.getUserUuid();
    }

    /**
     * Returns the user's display name.
     *
     * @return the user's display name.
     */
    public String getUserDisplayName() {
        return daoScore.getUserDisplayName();
    }

    /**
     * Returns the user's profile url.
     *
     * @return the user's profile url.
     */
    public String getUserPictureUrl() {
        return daoScore.getUserProfileImageUrl();
    }

    /**
     * Returns the score.
     * @return the score
     */
    public Integer getScore() {
        return daoScore.getScore();
    }

    /**
     * Returns the position of the score.
     * @return the position of the score
     */
    public Integer getPosition() {
        // An override, once set, takes precedence over the dao position.
        if (overridePosition != null) {
            return overridePosition;
        } else {
            return daoScore.getPosition();
        }
    }

    Score getDaoScore() {
        return daoScore;
    }

    /**
     * Package-private, so only code in this package shifts positions. A row built with a position
     * keeps it unless this is called.
     */
    void overridePosition(Integer newPosition) {
        overridePosition = newPosition;
    }

}
