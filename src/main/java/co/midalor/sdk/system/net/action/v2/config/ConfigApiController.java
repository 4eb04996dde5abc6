/*
 * Builds the action under the config path segment and hands it to the base class's initAction,
 * returning its operation id.
 */
package co.midalor.sdk.system.net.action.v2.config;

import android.os.Handler;

import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.controllers.AbsApiController;

/**
 * Builds each "config" action; each method returns the operation id.
 */
public class ConfigApiController extends AbsApiController<IConfigApiResponseProcessor> {

    private static final String PATH_SEGMENT = "config";

    protected ConfigApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, PATH_SEGMENT);
    }

    public int getConfig(String appUuid) {
        // The application id becomes the action's whole path below the config segment.
        return initAction(new GetConfig(appUuid));
    }

    @Override
    public int getScheduledActionId(IAction<?> action) {
        // Gives -1 for every action, so none of them has a repeat id.
        return -1;
    }
}
