/*
 * Auth operations of the auth API controller; each call builds and submits one action and returns
 * the int that AuthApiController gets from initAction.
 */
package co.midalor.sdk.system.net.action.v2.auth;

import co.midalor.sdk.system.net.action.v2.enums.EnterType;

public interface IAuthApiController {

    public int postRegister(EnterType type, PostRegister.PostRegisterEntityBuilder requestEntityBuilder);

    public int postDevice(PostDevice.PostDeviceEntityBuilder requestEntityBuilder);

    public int postSessions(EnterType type, PostSessions.PostSessionsEntityBuilder requestEntityBuilder);

    public int deleteSessions();
}
