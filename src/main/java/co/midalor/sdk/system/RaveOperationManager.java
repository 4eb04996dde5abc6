package co.midalor.sdk.system;

import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.controllers.AbsApiController;
import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the operation managers: each request is bound to the callback set just before it was
 * started, so a later setOperationCallback does not take its result. Each answer, success or
 * failure, reaches the request with its operation id.
 */
public abstract class RaveOperationManager implements IOperationManager, IBaseResponseProcessor {

    private static class Operation {
        final String action;
        final int id;
        final IOperationCallback callback;

        Operation(String action, int id, IOperationCallback callback) {
            this.action = action;
            this.id = id;
            this.callback = callback;
        }
    }

    private IOperationCallback callback;
    private final List<Operation> operations = new ArrayList<Operation>();

    @Override
    public void setOperationCallback(IOperationCallback callback) {
        this.callback = callback;
    }

    protected void bind(String action, int operationId) {
        operations.add(new Operation(action, operationId, callback));
    }

    private Operation take(String action, int operationId) {
        for (int i = 0; i < operations.size(); i++) {
            Operation op = operations.get(i);
            if (op.id == operationId && (action == null || op.action.equals(action))) {
                return operations.remove(i);
            }
        }
        return null;
    }

    protected void publish(String action, Object result) {
        Operation op = take(action, AbsApiController.getAnsweredOperationId());
        if (op != null && op.callback != null) {
            op.callback.publishResult(op.id, result);
        }
    }

    /**
     * Also reports a request that could not start (e.g. an unreadable image) to the current callback.
     */
    protected void fail(int code, String message) {
        if (callback != null) {
            callback.error(code, message);
        }
    }

    @Override
    public void onActionError(int errorCode, String message, IAction<?> action) {
        Operation op = take(null, action.getOperationId());
        if (op != null && op.callback != null) {
            op.callback.error(errorCode, message);
        }
    }
}
