/*
 * Builds the "users" actions and sends each one once through initAction. getActionPath turns the
 * uuid into "/users/<uuid>" and the email search into "/users/search?email=…".
 */
package co.midalor.sdk.system.net.action.v2.users;

import android.os.Handler;

import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.controllers.AbsApiController;

/**
 * Builds each "users" action (any user's public data); each method returns the operation id.
 */
public class UsersApiController extends AbsApiController<IUsersApiResponseProcessor> {

    private static final String PATH_SEGMENT = "users";

    protected UsersApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, PATH_SEGMENT);
    }

    /**
     * The reply goes to the processor method named GetUsersByUuid, because dispatch matches the
     * action's simple class name.
     */
    public int getUsersByUuid(String uuid) {
        return initAction(new GetUsersByUuid(uuid));
    }

    public int checkUser(String email) {
        return initAction(new CheckUser(email));
    }

    @Override
    public int getScheduledActionId(IAction<?> action) {
        // Only the interval form of initAction uses this id, and this controller only calls the
        // one-shot form.
        return -1;
    }
}
