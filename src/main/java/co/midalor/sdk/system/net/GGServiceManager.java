/*
 * Sends each API controller's action to the backend and reports the outcome back to that
 * controller. executeAction serializes the action's entity and hands a request to a lazily made
 * RaveServerGateway. When offline, it keeps a Runnable in the pending list and reports error 205
 * right away; sendPendingActions later replays the list in order. scheduleAction repeats an action
 * on the main thread's Handler, with one Runnable per id.
 */
package co.midalor.sdk.system.net;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.system.net.action.IActionController;
import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.controllers.AbsApiController;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the controllers' actions through the gateway, keeps what is sent while offline (reported
 * with error 205) until the network returns, and repeats scheduled actions.
 */
public class GGServiceManager implements IActionController {

    public static final int ERROR_QUEUED_OFFLINE = 205;

    private static GGServiceManager sInstance;

    private RaveServerGateway mGateway;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mPending = new ArrayList<Runnable>();
    private final SparseArray<Runnable> mScheduled = new SparseArray<Runnable>();

    public static synchronized GGServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GGServiceManager();
        }
        return sInstance;
    }

    @Override
    public void executeAction(final AbsApiController<?> controller, final AbsNetworkAction<?> action) {
        // The session id is read now and captured, so a request replayed later still carries the
        // id current when it was made.
        final String sid = RaveServerGateway.getSessionId();
        if (!NetworkUtils.isNetworkConnected()) {
            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    send(controller, action, sid);
                }
            });
            // The error is reported at once, while the action stays queued and is sent only when
            // sendPendingActions runs.
            controller.onActionError(action, ERROR_QUEUED_OFFLINE, "No network: the request is sent when the network returns");
            return;
        }
        send(controller, action, sid);
    }

    private void send(final AbsApiController<?> controller, final AbsNetworkAction<?> action, String sid) {
        String body = null;
        try {
            if (action.getEntity() != null) {
                body = AbsApiController.MAPPER.writeValueAsString(action.getEntity());
            }
        } catch (IOException e) {
            // Code -1 marks a body that could not be serialized; nothing is sent.
            controller.onActionError(action, -1, e.getMessage());
            return;
        }
        if (mGateway == null) {
            mGateway = new RaveServerGateway(NetworkUtils.getContext());
        }
        // The method's ordinal is passed as a Volley Request.Method value, so that enum's
        // constants must stay in Volley's order (GET 0, POST 1, and so on). The handler gets the
        // whole reply, not just its data object.
        mGateway.queueRequest(mGateway.createRequest(action.getMethod().ordinal(), controller.getActionPath(action), body, sid,
                new RaveServerGateway.RaveServerJSONResponseHandler() {
                    @Override
                    public void onResponse(JSONObject response, RaveException error) {
                        if (error != null) {
                            controller.onActionError(action, error.getErrorCode(), error.getMessage());
                        } else {
                            controller.onActionResponse(action, response);
                        }
                    }
                }));
    }

    @Override
    public void scheduleAction(final int id, final AbsApiController<?> controller, final AbsNetworkAction<?> action, final long intervalMs) {
        // Replacing an id first stops its previous repeat, so one id does not get two loops.
        removeScheduledAction(id);
        Runnable repeat = new Runnable() {
            @Override
            public void run() {
                executeAction(controller, action);
                // The Runnable reposts itself after each send. The first send runs on the next
                // main-loop turn and then every intervalMs, and each run made offline queues
                // another pending copy.
                mHandler.postDelayed(this, intervalMs);
            }
        };
        mScheduled.put(id, repeat);
        mHandler.post(repeat);
    }

    public void removeScheduledAction(int id) {
        Runnable repeat = mScheduled.get(id);
        if (repeat != null) {
            // Removing the callbacks drops the next posted run, which ends the loop.
            mHandler.removeCallbacks(repeat);
            mScheduled.remove(id);
        }
    }

    public synchronized void addPendingAction(Runnable send) {
        mPending.add(send);
    }

    /**
     * Sends again, in order, what was kept while offline.
     */
    public void sendPendingActions() {
        List<Runnable> pending;
        synchronized (this) {
            // The list is copied and cleared under the lock, then run outside it. A send that
            // finds the network gone again therefore adds to the fresh list instead of the one
            // being walked.
            pending = new ArrayList<Runnable>(mPending);
            mPending.clear();
        }
        for (Runnable send : pending) {
            send.run();
        }
    }
}
