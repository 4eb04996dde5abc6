/*
 * Callbacks for auth results, one for each action in this package: registration, session open,
 * session close and device registration. Each receives the parsed response entity, except session
 * close, which gets only the base response entity; AuthApiController is typed on this interface.
 */
package co.midalor.sdk.system.net.action.v2.auth;

import co.midalor.sdk.system.net.action.v2.auth.pojo.PostDeviceResponseEntity;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostRegisterResponseEntity;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostSessionsResponseEntity;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;

public interface IAuthApiResponseProcessor extends IBaseResponseProcessor {

	public void PostRegister(PostRegisterResponseEntity responseEntity);

	public void PostSessions(PostSessionsResponseEntity responseEntity);

	public void DeleteSessions(BaseResponseEntity responseEntity);

	public void PostDevice(PostDeviceResponseEntity responseEntity);

}
