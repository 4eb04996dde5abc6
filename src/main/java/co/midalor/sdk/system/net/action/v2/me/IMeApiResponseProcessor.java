/*
 * Declares the callbacks that receive the results of the "me" API actions. Each method takes the
 * response entity for one action, already typed from the pojo package, and returns nothing, so an
 * implementer reacts to a result rather than producing one. Actions whose result has its own shape
 * get a dedicated entity class, while several post and delete actions receive only a plain
 * BaseResponseEntity. Two callbacks also take an Android Bundle beside the entity. No state is
 * held here and no call order is fixed.
 */
package co.midalor.sdk.system.net.action.v2.me;

import android.os.Bundle;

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
import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;

/**
 * Extending IBaseResponseProcessor means an implementer must also provide that base interface's
 * callbacks, and an instance can be passed wherever the base type is expected.
 */
public interface IMeApiResponseProcessor extends IBaseResponseProcessor {

	void GetMe(GetMeResponseEntity aResponseEntity);

	void PutMe(PutMeResponseEntity aResponseEntity);

	void GetAchievements(GetAchievementsResponseEntity aResponseEntity);

	/**
	 * Receives only a BaseResponseEntity, so a delete carries no achievement-specific data back,
	 * unlike GetAchievements, which receives its own entity type.
	 */
	void DeleteAchievement(BaseResponseEntity aResponseEntity);

	void GetLeaderboard(GetLeaderboardResponseEntity aResponseEntity);

	void GetLeaderboards(GetLeaderboardsResponseEntity aResponseEntity);

	/**
	 * The Bundle travels next to the scores entity and gives the implementer extra key-value data
	 * for the call. This interface fixes none of its keys, so the caller and the implementer must
	 * agree on them.
	 */
	void GetLeaderboardScores(GetLeaderboardScoresResponseEntity aResponseEntity, Bundle aBundle);

	/**
	 * Takes FacebookResponseEntity, a different type from the PostFacebookResponseEntity that
	 * PostFacebook receives, so the two callbacks cannot share a handler signature.
	 */
	void PostFacebookToken(FacebookResponseEntity aBaseResponseEntity);

	void GetMeFacebook(MeFacebookResponseEntity aBaseResponseEntity);

	void GetMeThirdParty(MeThirdPartyResponseEntity aBaseResponseEntity);

	void GetNextAchievement(GetNextAchievementResponseEntity aBaseResponseEntity);

	void GetActivities(GetActivitiesByQueryResponseEntity aBaseResponseEntity);

	void GetAchievementNextContacts(GetAchievementNextContactsResponseEntity aBaseResponseEntity);

	/**
	 * Like GetLeaderboardScores, this callback receives a Bundle beside the entity; no other
	 * callback in this interface takes a second argument.
	 */
	void GetFriendsForApplication(GetFriendsForApplicationResponseEntity aBaseResponseEntity, Bundle aBundle);

	/**
	 * This callback and the next two receive the generic BaseResponseEntity, so they carry no
	 * result beyond what that base type holds.
	 */
	void PostFbBrag(BaseResponseEntity aBaseResponseEntity);

	void PostActivityBrags(BaseResponseEntity aBaseResponseEntity);

	void PostContacts(BaseResponseEntity aBaseResponseEntity);

	void GetMeTwitter(MeTwitterResponseEntity aBaseResponseEntity);

	void GetMeGplus(MeGplusResponseEntity aBaseResponseEntity);

	void GetContacts(GetContactsResponseEntity aBaseResponseEntity);

	void DeleteContact(BaseResponseEntity aBaseResponseEntity);

	void GetFacebookContacts(GetFacebookContactsResponseEntity aBaseResponseEntity);

	void GetMeGameRecommendations(GetMeGameRecommendationsResponseEntity aBaseResponseEntity);

	void GetGifts(GetGiftsResponseEntity aBaseResponseEntity);

	void GetGiftsCount(GetGiftsCountResponseEntity aBaseResponseEntity);

	void SendGift(SendGiftResponseEntity aBaseResponseEntity);

	void SendGiftExternal(SendGiftExternalResponseEntity aBaseResponseEntity);

	void RequestGift(RequestGiftResponseEntity aBaseResponseEntity);

	void GetGiftRequests(GetGiftRequestsResponseEntity aBaseResponseEntity);

	/**
	 * The two media posts and the profile image upload that follow likewise answer with the base
	 * entity alone.
	 */
	void PostFacebookMessageWithMedia(BaseResponseEntity aBaseResponseEntity);

	void PostTwitterMessageWithMedia(BaseResponseEntity aBaseResponseEntity);

	void PostMeProfileImageUpload(BaseResponseEntity aBaseResponseEntity);

	/**
	 * PostThirdParty, PostTwitter, PostFacebook and PostGplus, and the matching Delete callbacks
	 * below, each get a dedicated entity type rather than the base one.
	 */
	void PostThirdParty(PostThirdPartyResponseEntity post3rdResponse);

	void PostTwitter(PostTwitterResponseEntity aBaseResponse);

	void PostFacebook(PostFacebookResponseEntity aBaseResponse);

	void PostGplus(PostGplusResponseEntity aBaseResponse);

	void DeleteThirdParty(DeleteThirdPartyResponseEntity aBaseResponse);

	void DeleteTwitter(DeleteTwitterResponseEntity aBaseResponse);

	void DeleteFacebook(DeleteFacebookResponseEntity aBaseResponse);

	void DeleteGplus(DeleteGplusResponseEntity aBaseResponse);

	/**
	 * Unlike PostTwitter, this callback receives only the base entity, the same as
	 * PostTwitterMessageWithMedia.
	 */
	void PostTwitterMessage(BaseResponseEntity aBaseResponse);

	void PostMeFacebookContacts(PostMeFacebookContactsResponseEntity afbContacts);

	void GetMeUsersByAppUuid(GetUsersByAppUuidResponseEntity aUserResponse);

	/**
	 * Unlike SendGift and RequestGift, which get their own entity types, this callback receives
	 * only the base entity.
	 */
	void PostGiftContent(BaseResponseEntity aBaseResponse);

	/**
	 * The explicit public modifier changes nothing, because interface methods are already public.
	 */
	public void GetIdentities(GetIdentitiesResponseEntity aIdentityResponse);

	/**
	 * Shares GetIdentitiesResponseEntity with GetIdentities, so code that handles that entity type
	 * can serve both callbacks. Only the method called, not the argument type, tells which request
	 * the result belongs to.
	 */
	public void GetApplicationIdentities(GetIdentitiesResponseEntity aBaseResponse);
}
