/*
 * Wraps MeApiController: request methods build an action and pass it to bind under a name equal to
 * the response method that later publishes its result. The constructor registers this object as
 * the controller's response processor, so those response methods are called with the replies. They
 * write cacheable data, such as the active user, achievements, leaderboards, score views and
 * recommended games, into the cache before publishing, so a callback that reads the cache sees
 * fresh data. Callers set the operation callback and then call a request method. The connect
 * methods read the login manager's cached token at the moment they are called.
 */
package co.midalor.sdk.system;

import android.os.Bundle;
import android.util.Base64;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.cache.RaveMeCache;
import co.midalor.sdk.system.dao.Achievement;
import co.midalor.sdk.system.dao.Application;
import co.midalor.sdk.system.dao.Leaderboard;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.system.net.action.v2.enums.UserKind;
import co.midalor.sdk.system.net.action.v2.me.GetLeaderboardScores;
import co.midalor.sdk.system.net.action.v2.me.IMeApiResponseProcessor;
import co.midalor.sdk.system.net.action.v2.me.MeApiController;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteFacebookResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteGplusResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteThirdPartyResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.DeleteTwitterResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.FacebookResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetAchievementNextContactsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetActivitiesByQueryResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetContactsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetFacebookContactsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetFriendsForApplicationResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetGiftRequestsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetGiftsCountResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetGiftsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetIdentitiesResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetLeaderboardResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetNextAchievementResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetUsersByAppUuidResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeFacebookResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeGplusResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeThirdPartyResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.MeTwitterResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostFacebookResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostGplusResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostMeFacebookContactsResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostThirdPartyResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostTwitterResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.PutMeResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.RequestGiftResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.SendGiftExternalResponseEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.SendGiftResponseEntity;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * Sends the "me" calls of the current user, keeps what they return in its cache and publishes
 * each result to the callback set before the call.
 */
public class RaveMeManager extends RaveOperationManager implements IMeApiResponseProcessor {

    /**
     * The quantity used when a caller of getRandomUsersForApplication gives none.
     */
    private static final int DEFAULT_RANDOM_USERS = 10;

    private final MeApiController me;
    private final RaveMeCache cache;

    public RaveMeManager(RaveSessionMediator mediator) {
        me = mediator.getApiController(MeApiController.class);
        // Without this registration, replies would not reach the response methods below and
        // nothing would be cached or published.
        me.setResponseProcessor(this);
        cache = mediator.getDaoSession();
    }

    public RaveMeCache getCache() {
        return cache;
    }

    /**
     * Publishes a User. GplusLoginProvider.startReadinessCheck, for example, looks at its Google+
     * uid.
     */
    public void getMe() {
        bind("GetMe", me.getMe());
    }

    public void putMe(User user) {
        bind("PutMe", me.putMe(user));
    }

    public void getAchievements() {
        bind("GetAchievements", me.getAchievements());
    }

    public void getLeaderboards() {
        bind("GetLeaderboards", me.getLeaderboards());
    }

    public void getLeaderboard(String key) {
        bind("GetLeaderboard", me.getLeaderboard(key));
    }

    /**
     * Throughout getScores, -1 marks an unused number and null an unused user. For example, page 2
     * of 25 among friends becomes getScores(key, 2, 25, null, -1, -1, true).
     */
    public void getLeaderboardScores(String key, int page, int pageSize, boolean friends) {
        getScores(key, page, pageSize, null, -1, -1, friends);
    }

    /**
     * Finds the page holding the given score, so page is -1. The friends filter is always off in
     * this form.
     */
    public void getLeaderboardScoresForScore(String key, int score, int pageSize) {
        getScores(key, -1, pageSize, null, score, -1, false);
    }

    public void getLeaderboardScoresForUser(String key, String userUuid, int pageSize, boolean friends) {
        getScores(key, -1, pageSize, userUuid, -1, -1, friends);
    }

    /**
     * The adjacent forms pass -1 for both page and pageSize; the count of neighbouring entries
     * alone sets the size.
     */
    public void getLeaderboardScoresForScoreAdjacent(String key, int score, int adjacent) {
        getScores(key, -1, -1, null, score, adjacent, false);
    }

    public void getLeaderboardScoresForUserAdjacent(String key, String userUuid, int adjacent, boolean friends) {
        getScores(key, -1, -1, userUuid, -1, adjacent, friends);
    }

    private void getScores(String key, int page, int pageSize, String userUuid, int score, int adjacent, boolean friends) {
        // The view key is built from every parameter and travels with the request.
        // GetLeaderboardScores gets it back in its Bundle, so each distinct query is cached as its
        // own view.
        String viewKey = RaveMeCache.viewKey(key, page, pageSize, userUuid, score, adjacent, friends);
        bind("GetLeaderboardScores", me.getLeaderboardScores(key, page, pageSize, userUuid, score, adjacent, friends, viewKey));
    }

    /**
     * The Facebook user id is not needed: the backend answers for the connected account.
     */
    public void getMeFacebook(String facebookUserId) {
        bind("GetMeFacebook", me.getMeFacebook());
    }

    public void getMeTwitter(String twitterUserId) {
        bind("GetMeTwitter", me.getMeTwitter());
    }

    public void getMeThirdParty(String provider, Object unused) {
        bind("GetMeThirdParty", me.getMeThirdParty(provider));
    }

    public void connectFacebook(boolean force) {
        // The Facebook token is read from the login manager's cache under "Facebook" when this is
        // called, so the login must have cached it first.
        bind("PostFacebook", me.postFacebook(token("Facebook"), force));
    }

    public void disconnectFacebook() {
        bind("DeleteFacebook", me.deleteFacebook());
    }

    public void connectTwitter(boolean force) {
        // Twitter needs both the key and the secret, which are cached under separate ids.
        bind("PostTwitter", me.postTwitter(token("TwitterKey"), token("TwitterSecret"), force));
    }

    public void disconnectTwitter() {
        bind("DeleteTwitter", me.deleteTwitter());
    }

    public void connectGplus(boolean force) {
        // Uses the same key as GplusLoginProvider.TOKEN_KEY. GplusLoginProvider.doConnect calls
        // this only when that token is present.
        bind("PostGplus", me.postGplus(token("Google+"), force));
    }

    public void disconnectGplus() {
        bind("DeleteGplus", me.deleteGplus());
    }

    public void connectThirdParty(String provider, Object data, boolean force) {
        bind("PostThirdParty", me.postThirdParty(provider, data, force));
    }

    public void disconnectThirdParty(String provider) {
        bind("DeleteThirdParty", me.deleteThirdParty(provider));
    }

    public void getGameRecommendations(int offset, int limit) {
        bind("GetMeGameRecommendations", me.getGameRecommendations(offset, limit));
    }

    public void getIdentities() {
        bind("GetIdentities", me.getIdentities());
    }

    public void getIdentitiesForApplication() {
        bind("GetApplicationIdentities", me.getApplicationIdentities());
    }

    public void getRandomUsersForApplication() {
        getRandomUsersForApplication(null);
    }

    public void getRandomUsersForApplication(String appUuid) {
        // The defaults are: include friends too, and return 10 users. A null appUuid is passed
        // through as it is.
        getRandomUsersForApplication(appUuid, false, DEFAULT_RANDOM_USERS);
    }

    public void getRandomUsersForApplication(String appUuid, boolean includeOnlyNonFriends, int quantity) {
        bind("GetMeUsersByAppUuid", me.getUsersByAppUuid(appUuid, includeOnlyNonFriends, quantity));
    }

    public void postTwitterMessage(String message) {
        bind("PostTwitterMessage", me.postTwitterMessage(message));
    }

    public void postTwitterMessageWithImage(String message, String imagePath) {
        String image = readImage(imagePath);
        // When readImage returns null it has already reported the failure, so no request is sent.
        // The same applies to the other image uploads.
        if (image != null) {
            bind("PostTwitterMessageWithMedia", me.postTwitterMessageWithMedia(message, image));
        }
    }

    public void postFbBrag(String message) {
        bind("PostFbBrag", me.postFbBrag(message));
    }

    public void postFacebookMessageWithImage(String message, String imagePath) {
        String image = readImage(imagePath);
        if (image != null) {
            bind("PostFacebookMessageWithMedia", me.postFacebookMessageWithMedia(message, image));
        }
    }

    public void postProfileImage(String imagePath) {
        String image = readImage(imagePath);
        if (image != null) {
            bind("PostMeProfileImageUpload", me.postProfileImage(image));
        }
    }

    public void postContacts(ContactsSource source, List<String> ids, String token) {
        // An interval of 0 posts once with no schedule, unlike postContactsOnSchedule, which
        // passes its interval.
        bind("PostContacts", me.postContacts(source, ids, token, 0));
    }

    /**
     * Posts now and then every intervalMs, until the schedule is removed.
     */
    public void postContactsOnSchedule(ContactsSource source, List<String> ids, String token, long intervalMs) {
        bind("PostContacts", me.postContacts(source, ids, token, intervalMs));
    }

    public void postFacebookContacts(String token) {
        bind("PostMeFacebookContacts", me.postFacebookContacts(token));
    }

    /**
     * Publishes the token as a String.
     */
    public void getAccessToken() {
        bind("GetAccessToken", me.getAccessToken());
    }

    private static String token(String id) {
        // Reads the token at call time through the global manager, so a token cached after this
        // object was built is still found.
        return MidaLor.getManager().getLoginManager().getCachedToken(id);
    }

    /**
     * The file as base64, or null (reported to the callback) when it cannot be read.
     */
    private String readImage(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            // The whole file is read into memory and then base64-encoded for the request body.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            file.close();
            // NO_WRAP keeps the base64 text on one line, with no line breaks inside the payload.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            // The code -1 goes through fail to the error of the callback that was set before the
            // call.
            fail(-1, "Cannot read image " + path + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public void GetMe(GetMeResponseEntity aResponseEntity) {
        // Stored as the ACTIVE user before publishing, so cache readers and the callback see the
        // same user.
        cache.saveUser(UserKind.ACTIVE, aResponseEntity.getData());
        publish("GetMe", aResponseEntity.getData());
    }

    @Override
    public void PutMe(PutMeResponseEntity aResponseEntity) {
        // The user the backend returns after the update replaces the cached active user, not the
        // object that was sent.
        cache.saveUser(UserKind.ACTIVE, aResponseEntity.getData());
        publish("PutMe", aResponseEntity.getData());
    }

    @Override
    public void GetAchievements(GetAchievementsResponseEntity aResponseEntity) {
        cache.saveDao(Achievement.class, aResponseEntity.getData());
        publish("GetAchievements", aResponseEntity.getData());
    }

    @Override
    public void GetLeaderboard(GetLeaderboardResponseEntity aResponseEntity) {
        // A single leaderboard goes through saveLeaderboard, while the list in GetLeaderboards
        // goes through saveDao.
        cache.saveLeaderboard(aResponseEntity.getData());
        publish("GetLeaderboard", aResponseEntity.getData());
    }

    @Override
    public void GetLeaderboards(GetLeaderboardsResponseEntity aResponseEntity) {
        cache.saveDao(Leaderboard.class, aResponseEntity.getData());
        publish("GetLeaderboards", aResponseEntity.getData());
    }

    @Override
    public void GetLeaderboardScores(GetLeaderboardScoresResponseEntity aResponseEntity, Bundle b) {
        // Uses the view key that getScores put into the request and that the controller hands back
        // in the Bundle.
        cache.saveLeaderboardView(b.getString(GetLeaderboardScores.VIEW_KEY), aResponseEntity.getData());
        publish("GetLeaderboardScores", aResponseEntity.getData());
    }

    @Override
    public void GetMeFacebook(MeFacebookResponseEntity aBaseResponseEntity) {
        // Connect, disconnect, identity and post replies are only published and are not cached
        // here.
        publish("GetMeFacebook", aBaseResponseEntity.getData());
    }

    @Override
    public void GetMeThirdParty(MeThirdPartyResponseEntity aBaseResponseEntity) {
        publish("GetMeThirdParty", aBaseResponseEntity.getData());
    }

    @Override
    public void GetMeTwitter(MeTwitterResponseEntity aBaseResponseEntity) {
        publish("GetMeTwitter", aBaseResponseEntity.getData());
    }

    @Override
    public void PostThirdParty(PostThirdPartyResponseEntity post3rdResponse) {
        publish("PostThirdParty", post3rdResponse.getData());
    }

    @Override
    public void PostTwitter(PostTwitterResponseEntity aBaseResponse) {
        publish("PostTwitter", aBaseResponse.getData());
    }

    @Override
    public void PostFacebook(PostFacebookResponseEntity aBaseResponse) {
        publish("PostFacebook", aBaseResponse.getData());
    }

    @Override
    public void DeleteThirdParty(DeleteThirdPartyResponseEntity aBaseResponse) {
        publish("DeleteThirdParty", aBaseResponse.getData());
    }

    @Override
    public void DeleteTwitter(DeleteTwitterResponseEntity aBaseResponse) {
        publish("DeleteTwitter", aBaseResponse.getData());
    }

    @Override
    public void PostGplus(PostGplusResponseEntity aBaseResponse) {
        // GplusLoginProvider.doConnect receives this through its callback and then refreshes the
        // account itself.
        publish("PostGplus", aBaseResponse.getData());
    }

    @Override
    public void DeleteGplus(DeleteGplusResponseEntity aBaseResponse) {
        publish("DeleteGplus", aBaseResponse.getData());
    }

    @Override
    public void DeleteFacebook(DeleteFacebookResponseEntity aBaseResponse) {
        publish("DeleteFacebook", aBaseResponse.getData());
    }

    @Override
    public void GetMeGameRecommendations(GetMeGameRecommendationsResponseEntity aBaseResponseEntity) {
        // Kept in the me cache under the Application class, apart from RaveCommonManager's own
        // cache of recommendations.
        cache.saveDao(Application.class, aBaseResponseEntity.getData());
        publish("GetMeGameRecommendations", aBaseResponseEntity.getData());
    }

    @Override
    public void GetIdentities(GetIdentitiesResponseEntity aIdentityResponse) {
        publish("GetIdentities", aIdentityResponse.getData());
    }

    @Override
    public void GetApplicationIdentities(GetIdentitiesResponseEntity aBaseResponse) {
        publish("GetApplicationIdentities", aBaseResponse.getData());
    }

    @Override
    public void GetMeUsersByAppUuid(GetUsersByAppUuidResponseEntity aUserResponse) {
        publish("GetMeUsersByAppUuid", aUserResponse.getData());
    }

    @Override
    public void PostTwitterMessage(BaseResponseEntity aBaseResponse) {
        publish("PostTwitterMessage", aBaseResponse.getData());
    }

    @Override
    public void PostTwitterMessageWithMedia(BaseResponseEntity aBaseResponseEntity) {
        publish("PostTwitterMessageWithMedia", aBaseResponseEntity.getData());
    }

    @Override
    public void PostFbBrag(BaseResponseEntity aBaseResponseEntity) {
        publish("PostFbBrag", aBaseResponseEntity.getData());
    }

    @Override
    public void PostFacebookMessageWithMedia(BaseResponseEntity aBaseResponseEntity) {
        publish("PostFacebookMessageWithMedia", aBaseResponseEntity.getData());
    }

    @Override
    public void PostMeProfileImageUpload(BaseResponseEntity aBaseResponseEntity) {
        publish("PostMeProfileImageUpload", aBaseResponseEntity.getData());
    }

    @Override
    public void PostContacts(BaseResponseEntity aBaseResponseEntity) {
        publish("PostContacts", aBaseResponseEntity.getData());
    }

    @Override
    public void PostMeFacebookContacts(PostMeFacebookContactsResponseEntity afbContacts) {
        publish("PostMeFacebookContacts", afbContacts.getData());
    }

    public void GetAccessToken(BaseResponseEntity<Map<String, String>> aResponse) {
        // Only the "token" entry of the response map is published. RaveAccessTokenManager casts it
        // to String.
        publish("GetAccessToken", aResponse.getData().get("token"));
    }

    // The callbacks below answer actions this SDK does not send; they are declared by the
    // processor interface only.

    @Override
    public void DeleteAchievement(BaseResponseEntity aResponseEntity) {
    }

    @Override
    public void PostFacebookToken(FacebookResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetNextAchievement(GetNextAchievementResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetActivities(GetActivitiesByQueryResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetAchievementNextContacts(GetAchievementNextContactsResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetFriendsForApplication(GetFriendsForApplicationResponseEntity aBaseResponseEntity, Bundle b) {
    }

    @Override
    public void PostActivityBrags(BaseResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetMeGplus(MeGplusResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetContacts(GetContactsResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void DeleteContact(BaseResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetFacebookContacts(GetFacebookContactsResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetGifts(GetGiftsResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetGiftsCount(GetGiftsCountResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void SendGift(SendGiftResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void SendGiftExternal(SendGiftExternalResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void RequestGift(RequestGiftResponseEntity aBaseResponseEntity) {
    }

    @Override
    public void GetGiftRequests(GetGiftRequestsResponseEntity aBaseResponseEntity) {
    }


    @Override
    public void PostGiftContent(BaseResponseEntity aBaseResponse) {
    }
}
