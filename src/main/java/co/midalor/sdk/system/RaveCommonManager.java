/*
 * Requests game recommendations for the configured application ID, saves them in a cache of its
 * own and publishes them to the operation callback. The constructor registers this object as the
 * common API controller's response processor, so the controller answers through
 * GetGameRecommendations. getGamesRecommendationsList reads that cache and sends no request.
 */
package co.midalor.sdk.system;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.system.cache.RaveCommonCache;
import co.midalor.sdk.system.dao.Application;
import co.midalor.sdk.system.net.action.v2.common.CommonApiController;
import co.midalor.sdk.system.net.action.v2.common.ICommonApiResponseProcessor;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;

import java.util.List;

/**
 * Fetches the data that needs no user session (the recommended games) into its own cache.
 */
public class RaveCommonManager extends RaveOperationManager implements ICommonApiResponseProcessor {

    private final CommonApiController common;
    private final RaveCommonCache cache;

    public RaveCommonManager(RaveSessionMediator mediator) {
        common = mediator.getApiController(CommonApiController.class);
        common.setResponseProcessor(this);
        cache = new RaveCommonCache(mediator.getContext());
    }

    public RaveCommonCache getCache() {
        return cache;
    }

    public void getGameRecommendations(int offset, int limit) {
        // The application ID is read from RaveSettings on every call; offset and limit are passed
        // through unchanged.
        bind("GetGameRecommendations", common.getGameRecommendations(RaveSettings.get(RaveSettings.General.ApplicationID), offset, limit));
    }

    public List<Application> getGamesRecommendationsList() {
        return cache.getDao(Application.class);
    }

    @Override
    public void GetGameRecommendations(GetMeGameRecommendationsResponseEntity aResponseEntity) {
        // Saved before publishing, so a callback that calls getGamesRecommendationsList already
        // sees the new list.
        cache.saveDao(Application.class, aResponseEntity.getData());
        publish("GetGameRecommendations", aResponseEntity.getData());
    }
}
