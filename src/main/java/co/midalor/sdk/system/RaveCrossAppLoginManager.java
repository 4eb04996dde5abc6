package co.midalor.sdk.system;

import android.content.Context;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.system.cal.CALV24Support;
import co.midalor.sdk.system.cal.CALV30Support;

/**
 * Cross app login: shares the current user with the other apps on this device that talk to the
 * same server, through the v3 and the older v2.4/v2.3 shared files.
 */
public class RaveCrossAppLoginManager {

    /**
     * File times may be a second coarse, so a timestamp this close to another still counts as newer.
     */
    private static final long EPSILON_MS = 1000;

    public static class CALData {
        public String username;
        public String uuid;
        public boolean isAnonymous;
        public long lastModified;
        public String server;
    }

    public static class CALResult extends CALData {
        public boolean needsNewSID;
    }

    private final CALV24Support v24;
    private final CALV30Support v30;

    public RaveCrossAppLoginManager(Context context) {
        v24 = new CALV24Support(context);
        v30 = new CALV30Support(context);
    }

    public static boolean isNewerWithEpsilon(long first, long second) {
        return first + EPSILON_MS >= second;
    }

    /**
     * Reads the newest shared user. A new session is needed when it is another user and either
     * nothing is cached here or the shared user is registered (an own guest is not swapped for
     * another app's guest).
     */
    public CALResult update(String username, String raveId, boolean isAnonymous) {
        CALResult result = new CALResult();
        if (!RaveSettings.getAsBoolean("RaveAutoCrossAppLogin")) {
            return result;
        }
        CALData data = v30.readCALData();
        CALData old = v24.readCALData();
        if (data == null || (old != null && !isNewerWithEpsilon(data.lastModified, old.lastModified))) {
            data = old;
        }
        if (data == null) {
            return result;
        }
        result.username = data.username;
        result.uuid = data.uuid;
        result.isAnonymous = data.isAnonymous;
        boolean otherUser = data.uuid != null ? !data.uuid.equals(raveId) : data.username != null && !data.username.equals(username);
        result.needsNewSID = otherUser && ((raveId == null && username == null) || !data.isAnonymous);
        return result;
    }

    public void save(String username, String uuid, boolean isAnonymous) {
        if (RaveSettings.getAsBoolean("RaveAutoCrossAppLogin")) {
            CALData data = new CALData();
            data.username = username;
            data.uuid = uuid;
            data.isAnonymous = isAnonymous;
            v30.writeCALData(data);
            v24.writeCALData(data);
        }
    }

    public void clearCALData() {
        v30.clearCALData();
        v24.clearCALData();
    }

    public void logOut() {
        v30.logOut();
        v24.logOut();
    }
}
