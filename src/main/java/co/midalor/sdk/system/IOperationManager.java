package co.midalor.sdk.system;

/**
 * A system manager that reports each request it starts to the callback set just before it.
 */
public interface IOperationManager {

    void setOperationCallback(IOperationCallback callback);

    interface IOperationCallback {

        void publishResult(int operationCode, Object result);

        void error(int code, String message);
    }
}
