/*
 * Turns each call about the current user into an action object and registers it through the base
 * class's initAction, returning the operation id. The package helpers entity and body let the Post
 * actions build map entities without writing a builder subclass. postContacts is the only method
 * here that can pass an interval. getScheduledActionId gives PostContacts a fixed repeat id chosen
 * by its source, and every other action gets -1.
 */
package co.midalor.sdk.system.net.action.v2.me;

import android.os.Handler;

import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.system.net.controllers.AbsApiController;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds each "me" action (the current user's data) and hands it to the base class; each method
 * returns the operation id.
 */
public class MeApiController extends AbsApiController<IMeApiResponseProcessor> {

    private static final String PATH_SEGMENT = "me";

    protected MeApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, PATH_SEGMENT);
    }

    /**
     * A builder handing over a ready entity.
     */
    static <T> IAction.RequestEntityBuilder<T> entity(final T value) {
        // The builder's constructor calls initRequestEntity, so the value is already in pEntity
        // once the builder exists; the same object is handed on, not a copy.
        return new IAction.RequestEntityBuilder<T>() {
            @Override
            public T initRequestEntity() {
                return value;
            }
        };
    }

    /**
     * A JSON object from keys and values; null values are left out.
     */
    static Map<String, Object> body(Object... keysAndValues) {
        // LinkedHashMap keeps the pairs in argument order, so the JSON members come out in that
        // order.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // Reads the arguments as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key, and a key that is not a String throws
        // ClassCastException. For example, body("token", null, "force", true) gives {"force":
        // true}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return body;
    }

    public int getMe() {
        return initAction(new GetMe());
    }

    public int putMe(User user) {
        return initAction(new PutMe(user));
    }

    public int getAchievements() {
        return initAction(new GetAchievements());
    }

    public int getLeaderboards() {
        return initAction(new GetLeaderboards());
    }

    public int getLeaderboard(String key) {
        return initAction(new GetLeaderboard(key));
    }

    public int getLeaderboardScores(String key, int page, int pageSize, String userUuid, int score, int adjacent, boolean friends, String viewKey) {
        // Every argument but viewKey goes into the query string; viewKey is stored only in the
        // action's Bundle.
        return initAction(new GetLeaderboardScores(key, page, pageSize, userUuid, score, adjacent, friends, viewKey));
    }

    public int getMeFacebook() {
        return initAction(new GetMeFacebook());
    }

    public int getMeTwitter() {
        return initAction(new GetMeTwitter());
    }

    public int getMeThirdParty(String provider) {
        return initAction(new GetMeThirdParty(provider));
    }

    public int postFacebook(String token, boolean force) {
        // force is always sent, true or false: body drops only nulls, and a boxed boolean is never
        // null.
        return initAction(new PostFacebook(token, force));
    }

    public int postTwitter(String key, String secret, boolean force) {
        return initAction(new PostTwitter(key, secret, force));
    }

    public int postThirdParty(String provider, Object data, boolean force) {
        return initAction(new PostThirdParty(provider, data, force));
    }

    public int postGplus(String token, boolean force) {
        // As with postFacebook, the token is nested as {"gplus": {"token": ...}}, and a null token
        // leaves that inner object empty.
        return initAction(new PostGplus(token, force));
    }

    public int deleteGplus() {
        return initAction(new DeleteGplus());
    }

    public int deleteFacebook() {
        return initAction(new DeleteFacebook());
    }

    public int deleteTwitter() {
        return initAction(new DeleteTwitter());
    }

    public int deleteThirdParty(String provider) {
        return initAction(new DeleteThirdParty(provider));
    }

    public int getGameRecommendations(int offset, int limit) {
        // Uses the current user's recommendations; CommonApiController.getGameRecommendations is
        // the form that takes an application id.
        return initAction(new GetMeGameRecommendations(offset, limit));
    }

    public int getIdentities() {
        return initAction(new GetIdentities());
    }

    public int getApplicationIdentities() {
        return initAction(new GetApplicationIdentities());
    }

    public int getUsersByAppUuid(String appUuid, boolean nonFriendsOnly, int limit) {
        return initAction(new GetMeUsersByAppUuid(appUuid, nonFriendsOnly, limit));
    }

    public int postTwitterMessage(String message) {
        return initAction(new PostTwitterMessage(message));
    }

    public int postTwitterMessageWithMedia(String message, String image) {
        return initAction(new PostTwitterMessageWithMedia(message, image));
    }

    public int postFbBrag(String message) {
        return initAction(new PostFbBrag(message));
    }

    public int postFacebookMessageWithMedia(String message, String image) {
        return initAction(new PostFacebookMessageWithMedia(message, image));
    }

    public int postProfileImage(String image) {
        return initAction(new PostMeProfileImageUpload(image));
    }

    /**
     * Posts the contacts once, or, with intervalMs > 0, now and then every intervalMs.
     */
    public int postContacts(ContactsSource source, List<String> ids, String token, long intervalMs) {
        PostContacts action = new PostContacts(source, ids, token);
        // An interval of 0 or less sends the action once; a positive one, e.g. 60000, goes to the
        // two-argument initAction.
        return intervalMs > 0 ? initAction(action, intervalMs) : initAction(action);
    }

    public int postFacebookContacts(String token) {
        // Unlike postContacts with FACEBOOK, this takes only the token and is always sent once.
        return initAction(new PostMeFacebookContacts(token));
    }

    public int getAccessToken() {
        return initAction(new GetAccessToken());
    }

    /**
     * Contacts posted on a schedule repeat under -100 for Facebook (the id FacebookLoginProvider
     * removes) and -102 for any other source (the id the login manager removes).
     */
    @Override
    public int getScheduledActionId(IAction<?> action) {
        if (action instanceof PostContacts) {
            // The flag comes from the source given to the PostContacts constructor; for example,
            // CONTACTS gives -102.
            return ((PostContacts) action).isFacebook() ? -100 : -102;
        }
        return -1;
    }
}
