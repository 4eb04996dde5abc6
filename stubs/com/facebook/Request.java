// Stand-in for the Facebook Android SDK 3.x com.facebook.Request: graph calls answered from the signed-in account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    /** App requests sent through the requests dialog, by id. */
    static final Map<String, JSONObject> appRequests = new HashMap<String, JSONObject>();
    private static int requestCount;

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, response -> callback.onCompleted((GraphUser) response.getGraphObject(), response));
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, response -> {
            List<GraphUser> users = null;
            if (response.getGraphObject() != null) {
                users = new ArrayList<GraphUser>();
                JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
                for (int i = 0; i < data.length(); i++) {
                    users.add(new GraphData(data.optJSONObject(i)));
                }
            }
            callback.onCompleted(users, response);
        });
    }

    /**
     * Each request runs on its own here; the SDK sends them together as one batched HTTP call.
     */
    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answered on the main thread without any network call; the SDK sends the request off the main
     * thread and calls back when it returns.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Response response = execute();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Only "me", "me/friends" and stored app request ids are answered, from the signed-in account;
     * any other path gives an error response instead of a graph call.
     */
    private Response execute() {
        if (session == null || !session.isOpened() || Session.user == null || !session.getAccessToken().equals(Session.userToken)) {
            return new Response(null, new FacebookRequestError("Error validating access token"));
        }
        JSONObject result;
        if (graphPath.equals("me")) {
            result = Session.user;
        } else if (graphPath.equals("me/friends")) {
            result = GraphData.json("data", new JSONArray(Session.friends));
        } else if (!appRequests.containsKey(graphPath)) {
            return new Response(null, new FacebookRequestError("Unsupported get request: " + graphPath));
        } else if (httpMethod == HttpMethod.DELETE) {
            appRequests.remove(graphPath);
            result = GraphData.json("success", true);
        } else {
            result = appRequests.get(graphPath);
        }
        return new Response(new GraphData(result), null);
    }

    /** Stores a request sent from the signed-in user and answers its id. */
    public static String addAppRequest(Bundle params, String[] to) {
        String id = String.valueOf(1000 + requestCount++);
        appRequests.put(id, GraphData.json("id", id, "message", params.getString("message"), "data", params.getString("data"),
                "from", Session.user, "to", new JSONArray(Arrays.asList(to))));
        return id;
    }
}
