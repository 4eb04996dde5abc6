/*
 * Every read deserializes a fresh list from the preferences file, and every write serializes and
 * commits the whole value. Callers therefore change a list in memory and must pass it back to
 * saveDao to keep the change. load and store are the raw JSON layer under the list methods, and
 * subclasses also use them for their own prefixed keys. A missing or unreadable entry reads as
 * null, which getDao turns into an empty list.
 */
package co.midalor.sdk.system.cache;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.system.dao.Application;
import co.midalor.sdk.system.net.controllers.AbsApiController;
import co.midalor.util.logger.RaveLog;

import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of entities as JSON in a preferences file, so they outlive the app's process; the
 * list of a class is stored under the class's simple name.
 */
public class RaveCache {

    private static final String TAG = "RaveCache";

    private final SharedPreferences prefs;

    public RaveCache(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected <T> T load(String key, JavaType type) {
        String json = prefs.getString(key, null);
        try {
            return json == null ? null : AbsApiController.MAPPER.<T>readValue(json, type);
        } catch (IOException e) {
            RaveLog.e(TAG, "Unreadable cache entry " + key, e);
            return null;
        }
    }

    protected void store(String key, Object value) {
        try {
            // commit writes synchronously, so the value is on disk when store returns; if
            // serializing fails, the old value stays.
            prefs.edit().putString(key, AbsApiController.MAPPER.writeValueAsString(value)).commit();
        } catch (IOException e) {
            RaveLog.e(TAG, "Could not cache " + key, e);
        }
    }

    /**
     * The cached entities of a class; empty when none are.
     */
    public <T> List<T> getDao(Class<T> entityClass) {
        List<T> list = load(entityClass.getSimpleName(), TypeFactory.defaultInstance().constructCollectionType(List.class, entityClass));
        return list != null ? list : new ArrayList<T>();
    }

    public <T> void saveDao(Class<T> entityClass, List<T> entities) {
        store(entityClass.getSimpleName(), entities);
    }

    public List<Application> loadApps(int offset, int limit) {
        List<Application> apps = getDao(Application.class);
        // Both bounds are clamped to the list size, and offset and limit are expected to be
        // non-negative. With 5 apps, offset 4 and limit 3 give subList(4, 5), one app; offset 7
        // gives subList(5, 5), which is empty.
        return apps.subList(Math.min(offset, apps.size()), Math.min(offset + limit, apps.size()));
    }

    public void clear() {
        // Removes every key in this file, including any that a subclass stored through store.
        prefs.edit().clear().commit();
    }
}
