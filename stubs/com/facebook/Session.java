// Stand-in for the Facebook Android SDK 3.x com.facebook.Session: logins open for the account handed to signIn.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** The Facebook account the user signs in with; null makes a login end as cancelled by the user. */
    static JSONObject user;
    static String userToken;
    static final List<JSONObject> friends = new ArrayList<JSONObject>();
    private static Session active;

    private final SharedPreferencesTokenCachingStrategy cache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String token;
    private ArrayList<String> permissions = new ArrayList<String>();

    /** Hands the stand-in the user's account (null id: nobody signs in). friends are id, name pairs. */
    public static void signIn(String id, String name, String token, String... friendIdsAndNames) {
        user = id == null ? null : GraphData.user(id, name);
        userToken = token;
        friends.clear();
        for (int i = 0; i + 1 < friendIdsAndNames.length; i += 2) {
            friends.add(GraphData.user(friendIdsAndNames[i], friendIdsAndNames[i + 1]));
        }
    }

    Session(Context context) {
        cache = new SharedPreferencesTokenCachingStrategy(context);
        Bundle cached = cache.load();
        if (TokenCachingStrategy.hasTokenInformation(cached)) {
            token = cached.getString(TokenCachingStrategy.TOKEN_KEY);
            permissions = cached.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY);
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(null);
        return session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
        Session session = new Session(context);
        session.addCallback(callback);
        setActiveSession(session);
        session.open(accessToken.getToken());
        return session;
    }

    /**
     * The caching strategy is ignored here; the session saves to its own SharedPreferences cache
     * instead.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
        if (bundle.getString(TokenCachingStrategy.TOKEN_KEY) == null) {
            return null;
        }
        Session session = new Session(context);
        session.token = bundle.getString(TokenCachingStrategy.TOKEN_KEY);
        session.permissions = bundle.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY);
        session.state = SessionState.valueOf(bundle.getString("com.facebook.Session.state"));
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        bundle.putString(TokenCachingStrategy.TOKEN_KEY, session.token);
        bundle.putStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY, session.permissions);
        bundle.putString("com.facebook.Session.state", session.state.name());
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return token;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * No login screen is shown: a new session opens at once with the signed-in account's token, or
     * closes as cancelled by the user when none is set, whereas the SDK shows its login UI here.
     */
    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Cannot call openForRead on a session in state " + state);
        }
        if (request != null) {
            addCallback(request.callback);
            permissions.addAll(request.permissions);
        }
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            change(SessionState.OPENED, null);
            return;
        }
        change(SessionState.OPENING, null);
        if (user == null) {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("User canceled log in."));
        } else {
            open(userToken);
        }
    }

    /**
     * Permissions are granted at once without a dialog, unless nobody is signed in or the
     * session's token is not that account's, which counts as a cancel.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        }
        addCallback(request.callback);
        if (user == null || !token.equals(userToken)) {
            change(state, new FacebookOperationCanceledException("User canceled operation."));
            return;
        }
        permissions.addAll(request.permissions);
        cache.save(token, permissions);
        change(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    /**
     * Always false here; the SDK returns true when the result belongs to its pending login and
     * finishes that login.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void close() {
        if (!isClosed()) {
            change(state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : SessionState.CLOSED, null);
        }
    }

    public void closeAndClearTokenInformation() {
        cache.clear();
        token = null;
        close();
    }

    private void open(String accessToken) {
        token = accessToken;
        cache.save(token, permissions);
        change(SessionState.OPENED, null);
    }

    /** Callbacks hear of each change later on the main thread, as with the real SDK. */
    private void change(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> copy = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusCallback callback : copy) {
                callback.call(this, newState, exception);
            }
        });
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The id is ignored here, unlike the SDK, which opens the session for that application.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static final class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        /**
         * The activity is ignored here; the SDK starts its login screen from it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
