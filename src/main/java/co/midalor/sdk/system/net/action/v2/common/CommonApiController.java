/*
 * Builds the actions under the common path segment and hands each one to the base class's
 * initAction, whose operation id every public method returns.
 */
package co.midalor.sdk.system.net.action.v2.common;

import android.os.Handler;

import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.controllers.AbsApiController;

/**
 * Builds each "common" action (data not bound to a user); each method returns the operation id.
 */
public class CommonApiController extends AbsApiController<ICommonApiResponseProcessor> {

    private static final String PATH_SEGMENT = "common";

    protected CommonApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, PATH_SEGMENT);
    }

    public int getGameRecommendations(String appUuid, int offset, int limit) {
        // Uses the form that needs an application id; MeApiController.getGameRecommendations asks
        // for the same data for the current user.
        return initAction(new GetGameRecommendations(appUuid, offset, limit));
    }

    @Override
    public int getScheduledActionId(IAction<?> action) {
        // Gives -1 for every action, the value MeApiController also returns for the actions it
        // does not repeat.
        return -1;
    }
}
