/*
 * Creates one auth network action per call (registration, device registration, session open,
 * session close), fills it from the caller's request builder, optionally tags it with an enter
 * type, and hands it to the inherited initAction, whose int result is returned unchanged. The
 * constructor passes the "auth" path segment, the handler and the action controller to the base
 * controller, which is typed to deliver results to an IAuthApiResponseProcessor.
 */
package co.midalor.sdk.system.net.action.v2.auth;

import android.os.Handler;

import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.enums.EnterType;
import co.midalor.sdk.system.net.controllers.AbsApiController;
import co.midalor.util.logger.RaveLog;

public class AuthApiController extends AbsApiController<IAuthApiResponseProcessor> implements IAuthApiController {

    private static final String TAG = AuthApiController.class.getSimpleName();

    private static final String PATH_SEGMENT = "auth";

    protected AuthApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, PATH_SEGMENT);
        RaveLog.d(TAG, "ActionController :" + actionController);
    }

    @Override
    public int postRegister(EnterType type, PostRegister.PostRegisterEntityBuilder requestEntityBuilder) {
        PostRegister postAction = new PostRegister();
        postAction.initEntity(requestEntityBuilder);
        // A null type leaves the action's enter type empty, so its request path gets no type
        // suffix.
        if (type != null) {
            postAction.setEnterType(type);
        }
        return initAction(postAction);
    }

    @Override
    public int postDevice(PostDevice.PostDeviceEntityBuilder requestEntityBuilder) {
        PostDevice postAction = new PostDevice();
        postAction.initEntity(requestEntityBuilder);
        return initAction(postAction);
    }

    @Override
    public int postSessions(EnterType type, PostSessions.PostSessionsEntityBuilder requestEntityBuilder) {
        PostSessions postAction = new PostSessions();
        postAction.initEntity(requestEntityBuilder);
        if (type != null) {
            postAction.setEnterType(type);
        }
        return initAction(postAction);
    }

    @Override
    public int deleteSessions() {
        return initAction(new DeleteSessions());
    }

    @Override
    public int getScheduledActionId(IAction<?> action) {
        // Returns -1 for any action, without looking at it.
        return -1;
    }

}
