package co.midalor.sdk.system.net.action.v2;

import java.io.Externalizable;

/**
 * An action sent to the backend, with a request entity of type T.
 */
public interface IAction<T> extends Externalizable {

    /**
     * The path below the controller's path segment.
     */
    public String getPath();

    /**
     * The id the controller's initAction returned for this action.
     */
    public int getOperationId();

    /**
     * Builds a request entity: the subclass fills pEntity, which is made before its constructor
     * body runs.
     */
    public static abstract class RequestEntityBuilder<T> {

        protected T pEntity;

        public RequestEntityBuilder() {
            pEntity = initRequestEntity();
        }

        public abstract T initRequestEntity();
    }
}
