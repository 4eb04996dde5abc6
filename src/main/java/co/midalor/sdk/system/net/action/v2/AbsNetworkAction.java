/*
 * Holds one backend request as data: a path, an HTTP method, the class the reply is parsed into,
 * an optional request entity, an operation id and a Bundle made on first use. Subclasses pass the
 * first three to the constructor and may set the entity through initEntity with a
 * RequestEntityBuilder, while setOperationId stamps the id after construction. writeExternal emits
 * path, method, response class, id, entity class and entity JSON in that order, and readExternal
 * must read them back in exactly that order. The Bundle is not part of the written form.
 */
package co.midalor.sdk.system.net.action.v2;

import android.os.Bundle;

import co.midalor.sdk.system.net.controllers.AbsApiController;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An action with its path, HTTP method, response class and request entity. Externalized as these
 * fields, the entity written as JSON with its class.
 */
public abstract class AbsNetworkAction<T> implements IAction<T> {

    /**
     * The ordinal is Volley's Request.Method value.
     */
    public enum ActionMethod {
        /**
         * The constants are tied to Volley by their ordinal, so adding one or changing their order
         * changes the method sent.
         */
        GET, POST, PUT, DELETE
    }

    private String mPath;
    private ActionMethod mMethod;
    private Class<?> mResponseClass;
    private T mEntity;
    private int mOperationId;
    private Bundle mBundle;

    protected AbsNetworkAction(String path, ActionMethod method, Class<?> responseClass) {
        mPath = path;
        mMethod = method;
        mResponseClass = responseClass;
    }

    public void initEntity(IAction.RequestEntityBuilder<T> builder) {
        // Takes the object the builder made in its own constructor; a builder whose
        // initRequestEntity returns null leaves the action with no entity, and writeExternal then
        // writes null for both class and JSON.
        mEntity = builder.pEntity;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    public ActionMethod getMethod() {
        return mMethod;
    }

    public Class<?> getResponseClass() {
        return mResponseClass;
    }

    public T getEntity() {
        return mEntity;
    }

    @Override
    public int getOperationId() {
        return mOperationId;
    }

    public void setOperationId(int operationId) {
        mOperationId = operationId;
    }

    /**
     * Extra data kept with the action and handed to the processor methods that take a Bundle.
     */
    public Bundle getBundle() {
        // Made on first use, so actions that never touch the Bundle do not carry one.
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        return mBundle;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        mPath = (String) input.readObject();
        mMethod = (ActionMethod) input.readObject();
        mResponseClass = (Class<?>) input.readObject();
        mOperationId = input.readInt();
        Class<T> entityClass = (Class<T>) input.readObject();
        String json = (String) input.readObject();
        // A null class means no entity was written; otherwise the JSON is parsed into the recorded
        // runtime class, so a map built by MeApiController.body comes back as a LinkedHashMap.
        mEntity = entityClass == null ? null : AbsApiController.MAPPER.readValue(json, entityClass);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(mPath);
        output.writeObject(mMethod);
        output.writeObject(mResponseClass);
        output.writeInt(mOperationId);
        // The class goes out before the JSON so that reading knows the target type before it
        // parses.
        output.writeObject(mEntity == null ? null : mEntity.getClass());
        output.writeObject(mEntity == null ? null : AbsApiController.MAPPER.writeValueAsString(mEntity));
    }
}
