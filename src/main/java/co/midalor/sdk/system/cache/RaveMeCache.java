/*
 * Keeps users, achievements and leaderboards as lists under their class names. Local high scores,
 * third-party tokens and leaderboard pages go under prefixed keys of their own. Saving a user or
 * leaderboard removes any cached entry with the same uuid or key and appends the new one.
 * Leaderboards are read merged with the local scores, but loadLeaderboards does not write the
 * merged score back. saveScoreToLocalLB compares a new score against that merged value and stores
 * it only when it wins.
 */
package co.midalor.sdk.system.cache;

import android.content.Context;

import co.midalor.sdk.system.dao.Achievement;
import co.midalor.sdk.system.dao.Leaderboard;
import co.midalor.sdk.system.dao.LeaderboardView;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.enums.UserKind;

import org.codehaus.jackson.map.type.TypeFactory;

import java.util.Iterator;
import java.util.List;

/**
 * What the "me" calls fetched for the current user, plus the high scores submitted on this device,
 * which count on a leaderboard while they beat the server's.
 */
public class RaveMeCache extends RaveCache {

    /**
     * The dots keep these keys apart from the list keys, which are Java simple class names and
     * cannot contain a dot.
     */
    private static final String KEY_LOCAL_SCORE = "localScore.";
    private static final String KEY_VIEW = "view.";
    private static final String KEY_TOKEN = "thirdPartyToken.";

    public RaveMeCache(Context context) {
        super(context, "RaveMeCache");
    }

    /**
     * Users are kept by uuid, whatever their kind.
     */
    public void saveUser(UserKind kind, User user) {
        saveUser(user);
    }

    public void saveUser(User user) {
        List<User> users = getDao(User.class);
        for (Iterator<User> it = users.iterator(); it.hasNext();) {
            // Removes every entry with this uuid, so after the add the list holds one copy of the
            // user, now at the end.
            if (it.next().getUuid().equals(user.getUuid())) {
                it.remove();
            }
        }
        users.add(user);
        saveDao(User.class, users);
    }

    public User loadUserByUuid(String uuid) {
        for (User user : getDao(User.class)) {
            if (user.getUuid().equals(uuid)) {
                return user;
            }
        }
        return null;
    }

    public void saveUserThirdPartyToken(String raveId, String token) {
        store(KEY_TOKEN + raveId, token);
    }

    public List<Achievement> loadAchievements() {
        return getDao(Achievement.class);
    }

    public Achievement loadAchievementByKey(String key) {
        for (Achievement achievement : loadAchievements()) {
            if (achievement.getKey().equals(key)) {
                return achievement;
            }
        }
        return null;
    }

    public void updateAchievement(Achievement achievement) {
        List<Achievement> achievements = loadAchievements();
        // Every entry with the key is replaced. A key not yet cached is not added, and the list is
        // rewritten in any case.
        for (int i = 0; i < achievements.size(); i++) {
            if (achievements.get(i).getKey().equals(achievement.getKey())) {
                achievements.set(i, achievement);
            }
        }
        saveDao(Achievement.class, achievements);
    }

    /**
     * The cached leaderboards, each with the better of its server and local high score.
     */
    public List<Leaderboard> loadLeaderboards() {
        List<Leaderboard> leaderboards = getDao(Leaderboard.class);
        for (Leaderboard lb : leaderboards) {
            Integer local = getLocalScore(lb.getKey());
            // Example: on a descending board with server score 120 and local score 150, the user
            // sees 150. On an ascending board with 30 and 25, the user sees 25. A null server
            // score takes the local one.
            if (local != null && isBetter(local, lb.getHighScore(), lb.getIsAsc())) {
                lb.setHighScore(local);
            }
        }
        return leaderboards;
    }

    public Leaderboard loadLeaderboardByKey(String key) {
        for (Leaderboard lb : loadLeaderboards()) {
            if (lb.getKey().equals(key)) {
                return lb;
            }
        }
        return null;
    }

    /**
     * Replaces the cached leaderboard with the same key, or adds it.
     */
    public void saveLeaderboard(Leaderboard leaderboard) {
        List<Leaderboard> leaderboards = getDao(Leaderboard.class);
        for (Iterator<Leaderboard> it = leaderboards.iterator(); it.hasNext();) {
            if (it.next().getKey().equals(leaderboard.getKey())) {
                it.remove();
            }
        }
        leaderboards.add(leaderboard);
        saveDao(Leaderboard.class, leaderboards);
    }

    public Integer getHighScore(String key) {
        Leaderboard lb = loadLeaderboardByKey(key);
        // Without a cached leaderboard only the local score counts, and that may be null too.
        return lb != null ? lb.getHighScore() : getLocalScore(key);
    }

    public void saveScoreToLocalLB(String key, int score) {
        Leaderboard lb = loadLeaderboardByKey(key);
        // With no cached leaderboard, isAsc is null, so higher scores are better. After a local
        // 10, a new 8 is dropped and a new 12 is stored.
        if (isBetter(score, getHighScore(key), lb != null ? lb.getIsAsc() : null)) {
            store(KEY_LOCAL_SCORE + key, score);
        }
    }

    private Integer getLocalScore(String key) {
        return load(KEY_LOCAL_SCORE + key, TypeFactory.defaultInstance().constructType(Integer.class));
    }

    /**
     * Lower is better on an ascending leaderboard, higher on any other.
     */
    private static boolean isBetter(int score, Integer than, Boolean isAsc) {
        // An equal score is not better, and a missing score to beat always loses.
        return than == null || (Boolean.TRUE.equals(isAsc) ? score < than : score > than);
    }

    /**
     * The cache key of a page of scores; -1 and null mark the arguments not used.
     */
    public static String viewKey(String key, int page, int pageSize, String userUuid, int score, int adjacent, boolean friends) {
        // Example: viewKey("lb", 1, 20, null, -1, -1, false) gives "lb/1/20/null/-1/-1/false".
        // Every argument is part of the key, so pages requested differently are kept apart.
        return key + "/" + page + "/" + pageSize + "/" + userUuid + "/" + score + "/" + adjacent + "/" + friends;
    }

    public void saveLeaderboardView(String viewKey, LeaderboardView view) {
        // The key must come from viewKey with the same arguments that loadLeaderboardView later
        // receives, or the page is never found.
        store(KEY_VIEW + viewKey, view);
    }

    public LeaderboardView loadLeaderboardView(String key, int page, int pageSize, String userUuid, int score, int adjacent, boolean friends) {
        return load(KEY_VIEW + viewKey(key, page, pageSize, userUuid, score, adjacent, friends), TypeFactory.defaultInstance().constructType(LeaderboardView.class));
    }
}
