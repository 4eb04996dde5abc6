package co.midalor.sdk.system.net.action;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.controllers.AbsApiController;

/**
 * Sends the actions of the API controllers and reports each result back to its controller.
 */
public interface IActionController {

    public void executeAction(AbsApiController<?> controller, AbsNetworkAction<?> action);

    /**
     * Sends the action now and then every intervalMs until removed by its id.
     */
    public void scheduleAction(int id, AbsApiController<?> controller, AbsNetworkAction<?> action, long intervalMs);
}
