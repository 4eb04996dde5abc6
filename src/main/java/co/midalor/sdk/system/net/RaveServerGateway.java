/*
 * Builds Volley JSON requests against the configured server URL, with the current session id in an
 * "SID" header, and adds them to one shared request queue. createJSONRequest gives its handler
 * only the reply's "data" object, while createRequest, used by GGServiceManager, gives the whole
 * reply. A failed reply becomes a RaveException built from the error object in its body. A 401
 * outside the auth paths also makes the login manager open a new session.
 */
package co.midalor.sdk.system.net;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sends JSON requests to the backend (wire format: see AbsApiController). Requests made while
 * offline wait in GGServiceManager until the network returns.
 */
public class RaveServerGateway {

    /**
     * Static, so all gateways share one queue; the first constructor sets it and queueRequest uses
     * it.
     */
    private static RequestQueue sQueue;
    /**
     * Volatile, so a session id set on one thread is seen by requests built on another.
     */
    private static volatile String sSessionId;

    public interface RaveServerJSONResponseHandler {
        /**
         * data is the reply's "data" object; error is null on success.
         */
        void onResponse(JSONObject data, RaveException error);
    }

    /**
     * The request queue is made from the first context given.
     */
    public RaveServerGateway(Context context) {
        synchronized (RaveServerGateway.class) {
            if (sQueue == null) {
                sQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
    }

    public static void setSessionId(String sid) {
        sSessionId = sid;
    }

    public static String getSessionId() {
        return sSessionId;
    }

    /**
     * A date as the backend reads it: ISO 8601 in UTC, e.g. "2015-03-01T12:00:00Z".
     */
    public static String toServerDate(Date date) {
        // SimpleDateFormat is not thread-safe, so each call builds its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public JsonObjectRequest createJSONPOSTRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        return createJSONRequest(Request.Method.POST, path, body, handler);
    }

    public JsonObjectRequest createJSONGETRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        return createJSONRequest(Request.Method.GET, path, body, handler);
    }

    /**
     * @param method a Volley Request.Method value
     * @param path   the path below the server URL, starting with "/"
     */
    public JsonObjectRequest createJSONRequest(int method, String path, JSONObject body, final RaveServerJSONResponseHandler handler) {
        // The session id is read when the request is built, not when it is sent.
        return createRequest(method, path, body == null ? null : body.toString(), sSessionId, new RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                handler.onResponse(response == null ? null : response.optJSONObject("data"), error);
            }
        });
    }

    /**
     * The handler gets the whole reply. The SID given is the one sent.
     */
    JsonObjectRequest createRequest(int method, final String path, String body, String sid, final RaveServerJSONResponseHandler handler) {
        final Map<String, String> headers = new HashMap<String, String>();
        // Without a session id, the header is left out rather than sent empty.
        if (sid != null) {
            headers.put("SID", sid);
        }
        JsonObjectRequest request = new JsonObjectRequest(method, RaveSettings.get(RaveSettings.General.ServerURL) + path, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handler.onResponse(response, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RaveException exception = toException(error);
                        // The handler is told first. A 401 code, taken from the body's error code
                        // or else the HTTP status, then also triggers a new session, except for
                        // paths starting with "/auth".
                        handler.onResponse(null, exception);
                        // The backend no longer knows the session: open a new one
                        if (exception.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !path.startsWith("/auth")) {
                            MidaLor.getManager().getLoginManager().onInvalidSIDError();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // Volley's response cache is bypassed and there are no retries. The timeout comes from
        // settings, with a retry count of 0 and a backoff multiplier of 1, so a timed-out request
        // fails once.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(RaveSettings.getAsInteger(RaveSettings.General.NetworkTimeout), 0, 1f));
        return request;
    }

    private static RaveException toException(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            // No HTTP reply arrived, for example on a timeout or with no connection, so the Volley
            // error is wrapped as it is.
            return new RaveException(error);
        }
        try {
            JSONObject body = new JSONObject(new String(response.data, "UTF-8")).getJSONObject("error");
            // A code in the body overrides the status. Example: a 404 whose body is
            // {"error":{"message":"x"}} gives code 404 and message "x".
            return new RaveException(body.optInt("code", response.statusCode), body.optString("message"));
        } catch (Exception e) {
            // A body that is not JSON, or has no error object, falls back to the status, for
            // example "HTTP 500".
            return new RaveException(response.statusCode, "HTTP " + response.statusCode);
        }
    }

    public void queueRequest(final Request<?> request) {
        if (!NetworkUtils.isNetworkConnected()) {
            GGServiceManager.getInstance().addPendingAction(new Runnable() {
                @Override
                public void run() {
                    // The retry calls queueRequest again, so a request replayed while still
                    // offline goes back into the pending list.
                    queueRequest(request);
                }
            });
            return;
        }
        sQueue.add(request);
    }
}
