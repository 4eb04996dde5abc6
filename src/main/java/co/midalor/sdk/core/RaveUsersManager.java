/*
 * Gives access to the current user and to user lookups, built on the me-manager and users-manager
 * returned by MidaLor.getManager(). Most methods first install an IOperationCallback on one of
 * those managers and then start the operation. The callback turns the raw result (a dao User, a
 * list of Users, or a list of identity strings) into RaveUser objects and a listener call.
 * currentUser holds the signed-in user: getCurrent rebuilds it from the local cache, and
 * updateCurrent and pushCurrent refresh it from server results. Listeners are called through
 * callSafely overloads, which skip null listeners and log anything a listener throws.
 */
package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveAccessTokenManager;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveUsersManager extends RaveCoreManager
{
    protected final static String TAG = RaveUsersManager.class.getName();
    /**
     * The RaveUser last handed out for the cached login ID. It is updated in place with
     * setUserData, so callers holding it see refreshed data. It is reset to null when there is no
     * ID or the ID changes.
     */
    protected RaveUser currentUser;

    public RaveUsersManager(Context ctx) {
        super(ctx);
    }

    /**
     * Returns null when there is no cached login ID. Otherwise it loads that ID's dao user from
     * the me-manager cache and either wraps it in a new RaveUser or refreshes the existing one. On
     * a cache miss it returns whatever currentUser already holds. For example, if the cached ID is
     * "A", currentUser holds "B" and the cache misses, the result is null.
     */
    public RaveUser getCurrent() {
        String uuid = MidaLor.getManager().getLoginManager().getCachedRaveID();
        User daoUser = null;
        if (uuid == null) {
            RaveLog.d(TAG, "There is no current user, current user UUID is null");
            currentUser = null;
        }
        if (uuid != null) {
            // Drops another user's object so that setUserData below never overwrites it with this
            // user's data.
            if (currentUser != null && !uuid.equals(currentUser.getRaveId()))
                currentUser = null;

            daoUser = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);

            if (daoUser == null) {
                RaveLog.i(TAG, "No cached user for uuid "+uuid);
            }

            if (daoUser != null) {
                if (currentUser == null)
                    currentUser = new RaveUser(daoUser);
                else
                    currentUser.setUserData(daoUser);
            }
        }

        return currentUser;
    }

    /**
     * Installs the me-manager callback used by updateMe and pushCurrent. On a User result it
     * refreshes the login manager's account state, then updates or creates currentUser, then
     * reports success with a null exception. A result that is not a User calls no listener. An
     * error reaches the listener as a RaveException.
     */
    private void setUpdateCurrentUserListener(final RaveCompletionListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int code, Object object) {
                if (object instanceof User) {
                    User user = (User) object;

                    MidaLor.getManager().getLoginManager().updateAccount(MidaLor.isLoggedIn(),
                            false, null, true, null);

                    if (currentUser != null)
                        currentUser.setUserData(user);
                    else
                        currentUser = new RaveUser(user);

                    callSafely(TAG, listener, null);
                }
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                callSafely(TAG, listener, createException(errorCode, errorMessage));
            }
        });
    }

    /**
     * An empty source counts as unset. With a source set, getMeThirdParty runs first and its
     * result object is ignored. Only after it succeeds does updateMe fetch and store the current
     * user, so the listener hears once, from the second step or from a first-step error.
     */
    public void updateCurrent(final RaveCompletionListener listener) {
        // if third party source exists, update third party account
        String source = RaveSettings.get("RaveThirdPartySource");
        if (source != null && !"".equals(source)) {
            MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
                @Override
                public void publishResult(int code, Object object) {
                    // updateMe replaces this callback before calling getMe, so the second result
                    // is delivered to the current-user callback.
                    updateMe(listener);
                }

                @Override
                public void error(int errorCode, String errorMessage) {
                    callSafely(TAG, listener, createException(errorCode, errorMessage));
                }
            });
            MidaLor.getManager().getMeManager().getMeThirdParty(source, null);
        } else {
            updateMe(listener);
        }
    }

    /**
     * The callback is set before getMe starts so that the result is routed to
     * setUpdateCurrentUserListener's handler.
     */
    private void updateMe(final RaveCompletionListener listener) {
        setUpdateCurrentUserListener(listener);
        MidaLor.getManager().getMeManager().getMe();
    }

    /**
     * Sends currentUser's dao data with putMe and expects currentUser to be non-null, for example
     * after getCurrent has found a user. The User that comes back replaces currentUser's data.
     */
    public void pushCurrent(final RaveCompletionListener listener) {
        setUpdateCurrentUserListener(listener);
        MidaLor.getManager().getMeManager().putMe(currentUser.getDaoUser());
    }

    /**
     * Uses the generic completion callback, so currentUser is not refreshed here.
     */
    public void pushProfilePicture(String iconPath, final RaveCompletionListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().postProfileImage(iconPath);
    }

    /**
     * Calls the listener only for a List that is empty or whose first element is a User. Only that
     * first element is checked. For example, an empty list yields an empty RaveUser list and a
     * null exception. Any other result, or a null listener, produces no call.
     */
    protected IOperationManager.IOperationCallback createUsersListenerCallbackAdapter(final RaveUsersManager.RaveUsersListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int code, Object object) {
                if (listener != null && object instanceof List && (((List<?>) object).size() == 0 ||
                        ((List<?>) object).get(0) instanceof User)) {
                    List<User> users = (List<User>) object;

                    callSafely(TAG, listener, convertUsers(users), null);
                }
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                if (listener != null)
                    callSafely(TAG, listener, null, createException(errorCode, errorMessage));
            }
        };
    }

    /**
     * Each fetchRandomUsersForApplication overload installs the same adapter and differs only in
     * the arguments passed to getRandomUsersForApplication.
     */
    public void fetchRandomUsersForApplication(final RaveUsersManager.RaveUsersListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getRandomUsersForApplication();
    }

    public void fetchRandomUsersForApplication(String applicationUuid, final RaveUsersManager.RaveUsersListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationUuid);
    }

    /**
     * includeOnlyNonFriends and quantity are passed through unchanged to the me-manager.
     */
    public void fetchRandomUsersForApplication(String applicationUuid,
                                               boolean includeOnlyNonFriends,
                                               int quantity,
                                               final RaveUsersManager.RaveUsersListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationUuid, includeOnlyNonFriends, quantity);
    }

    /**
     * Reads only the local cache and starts no request. Unlike getCurrent, it returns a new
     * RaveUser on each call, and null on a miss.
     */
    public RaveUser getUserById(String uuid) {
        User user = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
        if (user == null) {
            return null;
        }
        return new RaveUser(user);
    }

    /**
     * Goes through the users-manager rather than the me-manager. The listener is told only of
     * completion or error, not the user.
     */
    public void updateUserById(String uuid, final RaveCompletionListener listener) {
        MidaLor.getManager().getUsersManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getUsersManager().getUsersByUuid(uuid);
    }

    /**
     * Delegates to the static RaveAccessTokenManager, passing this manager's context.
     */
    public void fetchAccessToken(AccessTokenListener listener) {
        RaveAccessTokenManager.fetchAccessToken(getContext(), listener);
    }

    /**
     * Both identity fetches share createIdentitiesListenerCallbackAdapter and differ only in the
     * me-manager call they start.
     */
    public void fetchIdentities(final RaveIdentitiesListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getIdentities();
    }

    public void fetchIdentitiesForApplication(final RaveIdentitiesListener listener) {
        MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getIdentitiesForApplication();
    }

    /**
     * Only checkThirdPartyAccountExists can report hasPassword as true. checkAccountExists always
     * passes false.
     */
    public interface RaveAccountExistsListener {
        void onComplete(boolean accountExists, boolean hasPassword, RaveException e);
    }

    /**
     * Checks account existence on Rave server
     * return exists: true if account associated with the given email exists.
     */
    public void checkThirdPartyAccountExists(String emailStr, final RaveAccountExistsListener listener) {
        // A null email is reported synchronously through the listener, not thrown.
        if (emailStr == null) {
            callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
            return;
        }

        String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
        if (thirdPartySource == null) {
            callSafely(TAG, listener, false, false, new RaveException("No RaveThirdPartySource set"));
            return;
        }

        String path = null;
        try {
            path = "/" + thirdPartySource + "/email/verify?email=" + URLEncoder.encode(emailStr, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            callSafely(TAG, listener, false, false, new RaveException(uee));
            return;
        }

        // On success, the response must carry boolean keys "exists" and "has_password". A missing
        // or invalid key raises JSONException, which is reported as false, false with the wrapped
        // exception.
        JsonObjectRequest req = getServerGateway().createJSONGETRequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException err) {
                if (err != null) {
                    callSafely(TAG, listener, false, false, err);
                } else {
                    try {
                        boolean accountExists = response.getBoolean("exists");
                        boolean hasPassword = response.getBoolean("has_password");

                        callSafely(TAG, listener, accountExists, hasPassword, err);
                    } catch (JSONException e) {
                        callSafely(TAG, listener, false, false, new RaveException(e));
                    }

                }

            }
        });

        // Nothing is sent until the request is queued, and the handler runs later.
        getServerGateway().queueRequest(req);
    }

    /**
     * Checks account existence on Rave server
     * return exists: true if account associated with the given email exists.
     */
    public void checkAccountExists(String emailStr, final RaveAccountExistsListener listener) {
        if (emailStr == null) {
            callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
            return;
        }

        // Any non-empty List counts as an existing account. An empty list or a non-List result
        // gives false. hasPassword is always false here.
        MidaLor.getManager().getUsersManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int code, Object object) {
                if (object instanceof List && ((List<?>) object).size() > 0) {
                    callSafely(TAG, listener, true, false, null);
                } else {
                    callSafely(TAG, listener, false, false, null);
                }
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                callSafely(TAG, listener, false, false, createException(errorCode, errorMessage));
            }
        });
        MidaLor.getManager().getUsersManager().checkUser(emailStr);
    }

    /**
     * Keeps the input order and pre-sizes the list to the input length.
     */
    private static List<RaveUser> convertUsers(List<User> usersFromManager) {
        List<RaveUser> users = new ArrayList<RaveUser>(usersFromManager.size());
        for (User u : usersFromManager) {
            users.add(new RaveUser(u));
        }
        return users;
    }

    public interface RaveUsersListener {
        void onComplete(List<RaveUser> users, RaveException e);
    }

    public interface RaveIdentitiesListener {
        void onComplete(List<String> identities, RaveException e);
    }

    /**
     * Mirrors the users adapter but checks for String elements and passes the list itself to the
     * listener.
     */
    protected IOperationManager.IOperationCallback createIdentitiesListenerCallbackAdapter(final RaveUsersManager.RaveIdentitiesListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int code, Object object) {
                if (listener != null && object instanceof List && (((List<?>) object).size() == 0 ||
                        ((List<?>) object).get(0) instanceof String)) {
                    List<String> identities = (List<String>) object;

                    callSafely(TAG, listener, identities, null);
                }
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                if (listener != null)
                    callSafely(TAG, listener, null, createException(errorCode, errorMessage));
            }
        };
    }

    /**
     * Catches Throwable so that a failing listener is logged with its class name instead of
     * propagating into the callback that invoked it.
     */
    protected void callSafely(String tag, RaveIdentitiesListener listener, List<String> identities, RaveException e) {
        if (listener != null) {
            try {
                listener.onComplete(identities, e);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    private void callSafely(String tag, RaveAccountExistsListener listener, boolean exists, boolean hasPassword, RaveException e) {
        if (listener != null) {
            try {
                listener.onComplete(exists, hasPassword, e);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }
}
