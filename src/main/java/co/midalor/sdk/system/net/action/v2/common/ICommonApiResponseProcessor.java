package co.midalor.sdk.system.net.action.v2.common;

import co.midalor.sdk.system.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;
import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;

/**
 * Callbacks for responses from the "common" API calls, one method per call.
 */
public interface ICommonApiResponseProcessor extends IBaseResponseProcessor {

    void GetGameRecommendations(GetMeGameRecommendationsResponseEntity aResponseEntity);
}
