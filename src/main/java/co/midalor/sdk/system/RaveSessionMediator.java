/*
 * Creates the API controllers lazily and caches them by class, and also hands out the application
 * context and the user-entity cache. The first getApiController call for a class looks up its
 * (Handler, IActionController) constructor and builds the controller with the main-looper handler
 * and the GGServiceManager instance. Later calls return that same object.
 */
package co.midalor.sdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.cache.RaveMeCache;
import co.midalor.sdk.system.net.GGServiceManager;
import co.midalor.sdk.system.net.action.IActionController;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the API controllers, one per class (their constructors are protected, so they are made
 * reflectively), all answering on the main thread and sending through GGServiceManager.
 */
public class RaveSessionMediator {

    private final Context context;
    /**
     * Bound to the main looper, so each controller built here is given a main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Class<?>, Object> controllers = new HashMap<Class<?>, Object>();
    private final RaveMeCache daoSession;

    public RaveSessionMediator(Context context) {
        this.context = context;
        daoSession = new RaveMeCache(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * synchronized keeps two threads from building two controllers of one class.
     */
    public synchronized <T> T getApiController(Class<T> controllerClass) {
        Object controller = controllers.get(controllerClass);
        if (controller == null) {
            try {
                Constructor<T> constructor = controllerClass.getDeclaredConstructor(Handler.class, IActionController.class);
                constructor.setAccessible(true);
                controller = constructor.newInstance(handler, GGServiceManager.getInstance());
            } catch (Exception e) {
                // A class without a (Handler, IActionController) constructor, or one whose
                // constructor throws, fails here with its name in the message and is not cached.
                throw new RuntimeException("Cannot create " + controllerClass.getName(), e);
            }
            controllers.put(controllerClass, controller);
        }
        return controllerClass.cast(controller);
    }

    /**
     * The cache of the current user's entities.
     */
    public RaveMeCache getDaoSession() {
        return daoSession;
    }

    public void setFacebookToken(String token) {
        // The token goes into the login manager's cache under the provider type "Facebook".
        MidaLor.getManager().getLoginManager().cacheToken("Facebook", token);
    }
}
