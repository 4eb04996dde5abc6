/*
 * A process-wide singleton, created lazily by getInstance, that builds and holds the SDK managers.
 * init must run before the manager getters return anything but null and before onStart or onStop,
 * which call the scene view and login managers directly. Login providers are kept by type, and
 * onStart and onStop forward the activity lifecycle to each of them. destroy clears the init flag
 * and the server session id and drops the instance, so the next getInstance returns a new object
 * that needs init again.
 */
package co.midalor.sdk.system;

import android.app.Activity;
import android.content.Context;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.RootViewSource;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.system.net.NetworkUtils;
import co.midalor.sdk.system.net.RaveServerGateway;
import co.midalor.sdk.ui.RaveSceneViewManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's system layer: holds the managers behind MidaLor.
 */
public class RaveSystemManager {
    /**
     * Separate from the instance: callers set it, and destroy resets it.
     */
    private static boolean initializedInternal = false;
    private static RaveSystemManager instance;

    /**
     * Insertion order fixes the order of lifecycle calls; adding a provider of a type already
     * present replaces the earlier one.
     */
    private final Map<String, LoginProvider> loginProviders = new LinkedHashMap<String, LoginProvider>();
    /**
     * Kept so that a listener set before init is handed to the login manager once init creates it.
     */
    private RaveLoginStatusListener loginListener;
    private Context context;
    private Activity currentActivity;
    private RootViewSource rootViewSource;
    private RaveUiManager uiManager;
    private RaveSessionMediator mediator;
    private RaveServerGateway serverGateway;
    private RaveSessionManager authManager;
    private RaveMeManager meManager;
    private RaveCommonManager commonManager;
    private RaveUsersOperationManager usersManager;
    private RaveCachePolicy cachePolicy;
    private RaveConfigManager configManager;
    private RaveSceneViewManager sceneViewManager;
    private RaveLoginManager loginManager;

    public static boolean isInitializedInternal() {
        return initializedInternal;
    }

    public static void setIsInitializedInternal(boolean initialized) {
        initializedInternal = initialized;
    }

    public static synchronized RaveSystemManager getInstance() {
        if (instance == null) {
            instance = new RaveSystemManager();
        }
        return instance;
    }

    /**
     * Loads the settings plist (may be null), checks the required settings and builds the managers.
     * The login manager comes last: its constructor reaches the mediator through MidaLor.
     */
    public void init(Context context, InputStream settings) throws Exception {
        this.context = context;
        if (settings != null) {
            // The plist root must be a dictionary or the cast throws. Each value is turned into a
            // String, so a boolean true is stored as "true".
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(settings);
            for (Map.Entry<String, NSObject> e : dict.entrySet()) {
                RaveSettings.set(e.getKey(), String.valueOf(e.getValue().toJavaObject()));
            }
        }
        // Runs after the plist is loaded, so the values supplied there count toward the required
        // settings.
        RaveSettings.checkRequiredSettings();
        // NetworkUtils gets the context before any manager is built.
        NetworkUtils.setContext(this.context);
        mediator = new RaveSessionMediator(this.context);
        serverGateway = new RaveServerGateway(this.context);
        authManager = new RaveSessionManager(mediator);
        meManager = new RaveMeManager(mediator);
        commonManager = new RaveCommonManager(mediator);
        usersManager = new RaveUsersOperationManager(mediator);
        // Wraps the me manager's cache, so the me manager has to exist first.
        cachePolicy = new RaveCachePolicy(meManager.getCache());
        configManager = new RaveConfigManager(mediator);
        sceneViewManager = new RaveSceneViewManager();
        loginManager = new RaveLoginManager(this.context);
        // Passes on a listener that may have been set before init.
        loginManager.setLoginStatusListener(loginListener);
    }

    public void destroy() {
        setIsInitializedInternal(false);
        RaveServerGateway.setSessionId(null);
        // Only the static reference is dropped; a caller still holding this object keeps its
        // managers.
        instance = null;
    }

    public void addLoginProvider(LoginProvider provider) {
        loginProviders.put(provider.getType(), provider);
    }

    public LoginProvider getLoginProvider(String type) {
        return loginProviders.get(type);
    }

    public Collection<LoginProvider> getLoginProviders() {
        return loginProviders.values();
    }

    public void setLoginListener(RaveLoginStatusListener listener) {
        loginListener = listener;
        if (loginManager != null) {
            loginManager.setLoginStatusListener(listener);
        }
    }

    public void loginWith(String providerType) {
        // Throws NullPointerException when no provider of that type has been added.
        getLoginProvider(providerType).login();
    }

    public void onStart(Activity activity) {
        // The activity is recorded, the scene view manager and each provider are started, and
        // cross-app login is checked again on every start.
        currentActivity = activity;
        sceneViewManager.onStart(activity);
        for (LoginProvider lp : loginProviders.values()) {
            lp.onStart(activity);
        }
        loginManager.recheckCrossAppLogin();
    }

    public void onStop() {
        sceneViewManager.onStop();
        for (LoginProvider lp : loginProviders.values()) {
            lp.onStop();
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Context getApplicationContext() {
        return context;
    }

    public RootViewSource getRootViewSource() {
        return rootViewSource;
    }

    public void setRootViewSource(RootViewSource rootViewSource) {
        this.rootViewSource = rootViewSource;
    }

    public RaveUiManager getUiManager() {
        return uiManager;
    }

    /**
     * Installs the host's UI manager, which the GG fragments reach through getUiManager.
     */
    public void setUiManager(RaveUiManager uiManager) {
        this.uiManager = uiManager;
        // Gives the UI manager a reference back to this object; a null argument throws here after
        // the field is already set.
        uiManager.setGorillaGraphBasicManager(this);
    }

    public RaveSessionMediator getMediator() {
        return mediator;
    }

    public RaveServerGateway getServerGateway() {
        return serverGateway;
    }

    public RaveSessionManager getAuthManager() {
        return authManager;
    }

    public RaveMeManager getMeManager() {
        return meManager;
    }

    public RaveCommonManager getCommonManager() {
        return commonManager;
    }

    public RaveUsersOperationManager getUsersManager() {
        return usersManager;
    }

    public RaveCachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public RaveConfigManager getConfigManager() {
        return configManager;
    }

    public RaveSceneViewManager getSceneViewManager() {
        return sceneViewManager;
    }

    public RaveLoginManager getLoginManager() {
        // Null until init, and it is the last manager init creates.
        return loginManager;
    }
}
