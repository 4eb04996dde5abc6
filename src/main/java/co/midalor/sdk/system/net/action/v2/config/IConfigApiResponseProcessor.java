package co.midalor.sdk.system.net.action.v2.config;

import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;

/**
 * Callbacks for responses from the "config" API calls, one method per call.
 */
public interface IConfigApiResponseProcessor extends IBaseResponseProcessor {

    void GetConfig(GetConfig.Response aResponseEntity);
}
