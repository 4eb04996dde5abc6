/*
 * Keeps cross-app login state for several servers in one Properties file under the .midalor
 * directory on external storage, each server in a numbered group of keys such as entry.0.v3_server
 * and entry.1.v3_server. writeCALData loads the whole file through readRawProperties and finds the
 * current RaveServerURL's group with getEntryForServer, or else the first free index. It then
 * updates that group's keys and writes the whole file back, which keeps other servers' groups.
 * readCALData and getLastModifiedTimestamp look up only the group for the current server.
 */
package co.midalor.sdk.system.cal;

import android.content.Context;
import android.os.Environment;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.system.RaveCrossAppLoginManager.CALData;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Handles Cross App Login communication for SDK version 3.0.x shared data, stored as one entry per server.
 */
public class CALV30Support {
    private static final String TAG = "CALV30Support";

    private static final String DIRNAME_30 = ".midalor";
    private static final String FILENAME_30_CAL = "sdk.shared_cal_data.v3";
    private static final String CAL_ENTRY_PREFIX = "entry.";
    private static final String CAL_KEY_30_SERVER = "v3_server";
    private static final String CAL_KEY_30_USERNAME = "v3_username";
    private static final String CAL_KEY_30_UUID = "v3_user_uuid";
    private static final String CAL_KEY_30_IS_ANONYMOUS = "v3_is_anonymous";
    private static final String CAL_KEY_30_LAST_MODIFIED = "v3_last_modified";

    private Context context;

    /**
     * Carries the group index so writeCALData can overwrite the group it found instead of adding a
     * new one.
     */
    public static class MyCALData extends CALData {
        public int entryIdx;
    }

    public CALV30Support(final Context context) {
        this.context = context;
    }

    /**
     * Call when the user performs a log out
     */
    @SuppressWarnings("deprecation")
    public void logOut() {
        if (RaveSettings.getAsBoolean("RaveAutoCrossAppLogin")) {
        }
    }

    /**
     * The file is read twice, into props here and again inside getEntryForServer, and the index
     * found by the second read is applied to the properties from the first.
     */
    @SuppressWarnings("deprecation")
    public void writeCALData(CALData data) {
        File sdcard = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30);
        if (!sdcard.exists() && !sdcard.mkdirs()) {
            RaveLog.e(TAG, "Unable to create shared data dir " + sdcard.getPath() + "!");
            return;
        }

        File sdcardFile = new File(sdcard, FILENAME_30_CAL);

        if (!sdcard.canWrite()) {
            RaveLog.e(TAG, "Unable to write to " + sdcardFile.getPath());
            return;
        }

        String server = RaveSettings.get("RaveServerURL");

        //
        // Check for an existing entry
        //
        Properties props = readRawProperties();
        // Stays 0 when the file is missing or unreadable, so the first write creates the entry.0
        // group.
        int entryIdx = 0;
        if (props == null) {
            props = new Properties();
        } else {
            MyCALData oldData = getEntryForServer(server);
            if (oldData == null) {
                // This is a new server.  Get a new index
                //
                while (true) {
                    String serverKey = CAL_ENTRY_PREFIX + entryIdx + "." + CAL_KEY_30_SERVER;
                    String oldServerName = props.getProperty(serverKey);
                    if (oldServerName == null) {
                        break;
                    } else {
                        entryIdx++;
                    }
                }
            } else {
                entryIdx = oldData.entryIdx;
            }
        }
        String prefix = CAL_ENTRY_PREFIX + entryIdx + ".";

        props.put(prefix + CAL_KEY_30_SERVER, server);
        // A reused entry must not keep the previous user's uuid or username
        if (data.uuid != null) {
            props.put(prefix + CAL_KEY_30_UUID, data.uuid);
        } else {
            props.remove(prefix + CAL_KEY_30_UUID);
        }
        if (data.username != null) {
            props.put(prefix + CAL_KEY_30_USERNAME, data.username);
        } else {
            props.remove(prefix + CAL_KEY_30_USERNAME);
        }
        props.put(prefix + CAL_KEY_30_IS_ANONYMOUS, Boolean.toString(data.isAnonymous));
        // The write time is stored per group inside the file, so writing one server's group leaves
        // the other groups' timestamps unchanged.
        props.put(prefix + CAL_KEY_30_LAST_MODIFIED, Long.toString(System.currentTimeMillis()));

        // Replaces the whole file; other servers' groups survive only because they were loaded
        // into props above.
        writeRawProperties(sdcardFile, props);
    }

    public MyCALData readCALData() {
        return getEntryForServer(RaveSettings.get("RaveServerURL"));
    }

    /**
     * Returns the first group whose server matches ignoring case, or null when the file is
     * missing, unreadable or has no match before the first index without a server key.
     */
    @SuppressWarnings("deprecation")
    private MyCALData getEntryForServer(String server) {
        MyCALData data = null;

        Properties props = readRawProperties();
        if (props == null) {
            return null;
        } else {
            int entryIdx = 0;

            // This method runs on the assumption that number properties will be grouped together, starting at property 0, and increasing by 1
            //
            while (true) {
                String prefix = CAL_ENTRY_PREFIX + entryIdx + ".";
                String serverInFile = props.getProperty(prefix + CAL_KEY_30_SERVER);
                if (serverInFile == null) {
                    break;
                }
                if (serverInFile.equalsIgnoreCase(server)) {
                    data = new MyCALData();
                    data.server = serverInFile;
                    data.entryIdx = entryIdx;
                    data.uuid = props.getProperty(prefix + CAL_KEY_30_UUID);
                    data.username = props.getProperty(prefix + CAL_KEY_30_USERNAME);
                    data.isAnonymous = Boolean.valueOf(props.getProperty(prefix + CAL_KEY_30_IS_ANONYMOUS, "false"));
                    // A non-numeric value makes Long.valueOf throw NumberFormatException, which
                    // nothing here catches, so it reaches the caller.
                    data.lastModified = Long.valueOf(props.getProperty(prefix + CAL_KEY_30_LAST_MODIFIED, "0"));
                    break;
                }
                entryIdx++;
            }
        }

        return data;
    }

    @SuppressWarnings("deprecation")
    private Properties readRawProperties() {
        File calFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/" + FILENAME_30_CAL);

        // A missing or unreadable file yields null, which writeCALData treats as an empty file and
        // readers treat as no entry.
        if (!calFile.exists() || !calFile.canRead()) {
            return null;
        }

        Properties props = null;
        try (FileInputStream in = new FileInputStream(calFile)) {
            props = new Properties();
            props.load(in);
        } catch (Exception e) {
            RaveLog.e(TAG, "Error reading cross app login data", e);
            // A load failure also yields null, so a following writeCALData starts from an empty
            // Properties and replaces the file with a single group.
            return null;
        }
        return props;
    }

    private void writeRawProperties(File propsFile, Properties props) {
        try {
            FileOutputStream out = new FileOutputStream(propsFile);
            props.store(out, "Rave Social 2.10.3-78");
            out.close();
        } catch (Exception e) {
            RaveLog.e(TAG, "Error saving cross app login data", e);
        }
        return;
    }

    @SuppressWarnings("deprecation")
    public void clearCALData() {
        File calFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/" + FILENAME_30_CAL);
        // Deletes the shared file, which removes the groups for every server, not just the current
        // one.
        if (calFile.exists() && calFile.canWrite()) {
            calFile.delete();
        }
        return;
    }

    @SuppressWarnings("deprecation")
    public long getLastModifiedTimestamp() {
        // Stays 0 when the current server has no group; otherwise it is the stored write time,
        // which reads as 0 if that key is missing.
        long modifiedTimestamp = 0;
        CALData data = readCALData();
        if (data != null) {
            modifiedTimestamp = data.lastModified;
        }
        return modifiedTimestamp;
    }
}
