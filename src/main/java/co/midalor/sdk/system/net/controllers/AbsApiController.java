package co.midalor.sdk.system.net.controllers;

import android.os.Handler;

import co.midalor.sdk.system.net.RaveServerGateway;
import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.pojo.IBaseResponseProcessor;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Wire format of every backend call (actions and RaveServerGateway alike):
 * URL    <ServerURL>/<pathSegment>[/<action.getPath()>], e.g. https://host/auth/sessions/facebook,
 *        https://host/me (a GET action with path ""), query strings go in the action's path.
 * Header "SID: <session id>" when a session is open (the SID set through setSID, shared by all
 *        controllers and the gateway); JSON request bodies in snake_case (Jackson naming below).
 * Reply  success: HTTP 200, body {"data": <entity>}; the action's response class is the whole
 *        body (a BaseResponseEntity subclass), the gateway hands the "data" object to its handler.
 *        failure: HTTP status = error code (401, 403, 442, ...), body {"error": {"code": n,
 *        "message": "..."}}; code 205 means queued while offline, resent when the network returns.
 */
/**
 * Base of the API controllers: sends each action through the IActionController and hands its
 * response, on the Handler, to the processor method named like the action's class.
 */
public abstract class AbsApiController<P extends IBaseResponseProcessor> {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES)
            .setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final AtomicInteger sOperationIds = new AtomicInteger();
    private static int sAnsweredOperationId;

    private final Handler mHandler;
    private final IActionController mActionController;
    private final String mPathSegment;
    private P mResponseProcessor;

    protected AbsApiController(Handler handler, IActionController actionController, String pathSegment) {
        mHandler = handler;
        mActionController = actionController;
        mPathSegment = pathSegment;
    }

    /**
     * The id under which a scheduled action of this controller repeats, -1 for none.
     */
    public abstract int getScheduledActionId(IAction<?> action);

    /**
     * The operation id of the action whose response is being handed to its processor method.
     */
    public static int getAnsweredOperationId() {
        return sAnsweredOperationId;
    }

    public void setResponseProcessor(P responseProcessor) {
        mResponseProcessor = responseProcessor;
    }

    public void setSID(String sid) {
        RaveServerGateway.setSessionId(sid);
    }

    public String getSID() {
        return RaveServerGateway.getSessionId();
    }

    /**
     * Sends the action; returns its operation id.
     */
    protected int initAction(IAction<?> action) {
        AbsNetworkAction<?> networkAction = (AbsNetworkAction<?>) action;
        networkAction.setOperationId(sOperationIds.incrementAndGet());
        mActionController.executeAction(this, networkAction);
        return networkAction.getOperationId();
    }

    /**
     * Sends the action now and every intervalMs under getScheduledActionId(action), until
     * GGServiceManager.removeScheduledAction removes it; returns its operation id.
     */
    protected int initAction(IAction<?> action, long intervalMs) {
        AbsNetworkAction<?> networkAction = (AbsNetworkAction<?>) action;
        networkAction.setOperationId(sOperationIds.incrementAndGet());
        mActionController.scheduleAction(getScheduledActionId(action), this, networkAction, intervalMs);
        return networkAction.getOperationId();
    }

    /**
     * The gateway path of the action, e.g. "/auth/register".
     */
    public String getActionPath(IAction<?> action) {
        String path = action.getPath();
        return "/" + mPathSegment + (path == null || path.length() == 0 ? "" : "/" + path);
    }

    public void onActionResponse(final AbsNetworkAction<?> action, JSONObject response) {
        final Object entity;
        try {
            entity = MAPPER.readValue(response.toString(), action.getResponseClass());
        } catch (Exception e) {
            onActionError(action, -1, e.getMessage());
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResponseProcessor == null) {
                    return;
                }
                for (Method m : mResponseProcessor.getClass().getMethods()) {
                    if (m.getName().equals(action.getClass().getSimpleName())) {
                        sAnsweredOperationId = action.getOperationId();
                        try {
                            m.setAccessible(true);
                            m.invoke(mResponseProcessor, m.getParameterTypes().length == 2
                                    ? new Object[] {entity, action.getBundle()} : new Object[] {entity});
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } finally {
                            sAnsweredOperationId = 0;
                        }
                        return;
                    }
                }
            }
        });
    }

    public void onActionError(final AbsNetworkAction<?> action, final int code, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResponseProcessor != null) {
                    mResponseProcessor.onActionError(code, message, action);
                }
            }
        });
    }
}
