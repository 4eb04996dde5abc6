package co.midalor.sdk.system.net.action.v2.pojo;

import co.midalor.sdk.system.net.action.v2.IAction;

/**
 * Base of the response processors. Each success goes to the processor method named like the
 * action's class; every failure of any action comes here.
 */
public interface IBaseResponseProcessor {

	/**
	 * @param errorCode the backend's error code, or 205 when the action was queued because there
	 *                  is no network (it is sent again when the network returns)
	 * @param action    the action that failed; getOperationId() is the id initAction returned
	 */
	public void onActionError(int errorCode, String message, IAction<?> action);
}
