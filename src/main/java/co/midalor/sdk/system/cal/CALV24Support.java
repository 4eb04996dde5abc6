/*
 * Keeps cross-app login state in two files on external storage so other apps can pick it up: a
 * Properties file under the .midalor directory and a separate username file written with
 * DataOutputStream.writeUTF. save checks the RaveAutoCrossAppLogin setting and hands a CALData to
 * writeCALData. writeCALData writes the username file for non-anonymous users, then rewrites the
 * whole Properties file tagged with the current RaveServerURL. readCALData reads both files, drops
 * the Properties record if its server differs from ours, and picks one record by anonymity and
 * file modification time, while clearCALData deletes both files.
 */
package co.midalor.sdk.system.cal;

import android.content.Context;
import android.os.Environment;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.system.RaveCrossAppLoginManager;
import co.midalor.sdk.system.RaveCrossAppLoginManager.CALData;
import co.midalor.util.logger.RaveLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Handles Cross App Login communication for SDK version 2.4.x shared data (and the v2.3 shared username file).
 */
public class CALV24Support {
    private static final String TAG = "CALV24Support";

    private static final String FILENAME_23_CAL = "co.midalor.sdk.shared_username";

    private static final String DIRNAME_24 = ".midalor";
    private static final String FILENAME_24_CAL = "sdk.shared_cal_data";
    private static final String CAL_KEY_24_SERVER = "v2.4_server";
    private static final String CAL_KEY_24_USERNAME = "v2.4_username";
    private static final String CAL_KEY_24_UUID = "v2.4_user_uuid";
    private static final String CAL_KEY_24_IS_ANONYMOUS = "v2.4_is_anonymous";

    private Context context;

    public CALV24Support(final Context context) {
        this.context = context;
    }

    /**
     * Call with all pertinent info whenever the user changes (log in or log out)
     *
     * @param username
     * @param uuid
     * @param isAnonymous
     */
    @SuppressWarnings("deprecation")
    public void save(String username, String uuid, boolean isAnonymous) {
        // Nothing is written unless the RaveAutoCrossAppLogin setting is true; writeCALData itself
        // does not check the setting, so callers that invoke it directly write regardless.
        if (RaveSettings.getAsBoolean("RaveAutoCrossAppLogin")) {
            CALData data = new CALData();
            data.username = username;
            data.uuid = uuid;
            data.isAnonymous = isAnonymous;
            writeCALData(data);
        }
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
     * The username file is written first and the Properties file second; each step only logs on
     * failure, so one file can be updated while the other is not.
     */
    @SuppressWarnings("deprecation")
    public void writeCALData(CALData data) {
        // Anonymous users never reach the username file, so readv23SharedUsername only yields
        // registered users; an anonymous save leaves any earlier username file as it was.
        if (!data.isAnonymous) {
            // We also need to save the username for v2.3 applications
            //
            writev23SharedUsername(data.username);
        }

        // The directory is created on demand; if it is absent and mkdirs fails, the method returns
        // before either Properties write.
        File sdcard = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_24);
        if (!sdcard.exists() && !sdcard.mkdirs()) {
            RaveLog.e(TAG, "Unable to create shared data dir " + sdcard.getPath() + "!");
            return;
        }

        File sdcardFile = new File(sdcard, FILENAME_24_CAL);

        // Writability is checked on the directory rather than the file, because the file may not
        // exist yet.
        if (!sdcard.canWrite()) {
            RaveLog.e(TAG, "Unable to write to " + sdcardFile.getPath());
            return;
        }

        // A fresh Properties object replaces the file, so keys from an earlier save are dropped;
        // saving with a null uuid, for example, removes a previously stored uuid.
        Properties props = new Properties();
        props.put(CAL_KEY_24_SERVER, RaveSettings.get("RaveServerURL"));
        if (data.uuid != null) {
            props.put(CAL_KEY_24_UUID, data.uuid);
        }
        if (data.username != null) {
            props.put(CAL_KEY_24_USERNAME, data.username);
        }
        // Stored as the text true or false, which readv24CALData parses back with Boolean.valueOf.
        props.put(CAL_KEY_24_IS_ANONYMOUS, Boolean.toString(data.isAnonymous));
        try {
            FileOutputStream out = new FileOutputStream(sdcardFile);
            // store writes this comment and a date comment line ahead of the key=value pairs;
            // Properties.load on the read side skips them.
            props.store(out, "Rave Social 2.10.3-78");
            out.close();
        } catch (Exception e) {
            RaveLog.e(TAG, "Error saving cross app login data", e);
        }
        return;
    }

    /**
     * Returns the v24 record, the username-file record, or null when neither exists; the branches
     * below decide which wins when both are present.
     */
    @SuppressWarnings("deprecation")
    public CALData readCALData() {
        CALData data24 = readv24CALData();
        CALData data23 = null;

        // Note, this will only ever return validly registered users
        //
        String username = readv23SharedUsername();
        // A record built from the username file has no uuid or server, and takes the file's
        // modification time, or 0 if the file is unreadable.
        if (username != null) {
            data23 = new CALData();
            data23.username = username;
            data23.isAnonymous = false;
            data23.lastModified = getv23ModifiedTimestamp();
            data23.server = null;
        }

        if (data24 != null && data23 == null) {
            RaveLog.d(TAG, "Using v24 CAL data");
            return data24;
        } else if (data24 == null && data23 != null) {
            RaveLog.d(TAG, "Using v23 CAL data");
            return data23;
        } else if (data24 != null && data23 != null) {
            // If we have both data sets, then:
            //
            // 1) If v24 is a valid user, use it.  If it's anonymous and v23 is newer, use v23.
            //
            if (!data24.isAnonymous) {
                RaveLog.d(TAG, "Using v24 CAL data");
                return data24;
            } else {
                // Both present and v24 anonymous: v24 is kept only when isNewerWithEpsilon(v24
                // time, v23 time) returns true; otherwise the registered username from the other
                // file is returned.
                if (RaveCrossAppLoginManager.isNewerWithEpsilon(data24.lastModified, data23.lastModified)) {
                    RaveLog.d(TAG, "Using v24 CAL data");
                    return data24;
                } else {
                    RaveLog.d(TAG, "Using v23 CAL data");
                    return data23;
                }
            }
        }

        // Reached only when both records are null.
        return null;
    }

    @SuppressWarnings("deprecation")
    public CALData readv24CALData() {
        File calFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_24 + "/" + FILENAME_24_CAL);

        // A missing or unreadable file means no record rather than an error.
        if (!calFile.exists() || !calFile.canRead()) {
            return null;
        }

        CALData data = null;
        try (FileInputStream in = new FileInputStream(calFile)) {
            Properties props = new Properties();
            props.load(in);

            data = new CALData();
            String server24 = props.getProperty(CAL_KEY_24_SERVER);
            // A record written for another server is rejected, and so is a file with no server
            // key, since equalsIgnoreCase(null) is false; server values differing only in letter
            // case still match.
            if (!RaveSettings.get("RaveServerURL").equalsIgnoreCase(server24)) {
                RaveLog.d(TAG, "Server in v24 CAL data does not match our server.  Not using data");
                return null;
            }
            data.server = server24;
            // A missing value defaults to false, and any text other than true (ignoring case) also
            // reads as false.
            data.isAnonymous = Boolean.valueOf(props.getProperty(CAL_KEY_24_IS_ANONYMOUS, "false"));
            data.username = props.getProperty(CAL_KEY_24_USERNAME);
            data.uuid = props.getProperty(CAL_KEY_24_UUID);
            // The timestamp is the file's own modification time, found by a second lookup of the
            // same path, not a value stored in the file.
            data.lastModified = getv24ModifiedTimestamp();

            return data;
        } catch (Exception e) {
            RaveLog.e(TAG, "Error reading cross app login data", e);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public void clearCALData() {
        File calFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_24 + "/" + FILENAME_24_CAL);
        // The Properties file is deleted only if writable; the username file below is deleted
        // without checks, and a missing file just makes delete return false, which is ignored.
        if (calFile.exists() && calFile.canWrite()) {
            calFile.delete();
        }

        File sharedUsername = getv23SharedUsernameFile();
        sharedUsername.delete();

        return;
    }

    /**
     * Returns 0 when the file is absent or unreadable, meaning no timestamp is available.
     */
    @SuppressWarnings("deprecation")
    private long getv24ModifiedTimestamp() {
        File calFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_24 + "/" + FILENAME_24_CAL);
        if (calFile.exists() && calFile.canRead()) {
            return calFile.lastModified();
        }
        return 0;
    }

    /**
     * The username file sits directly in the external storage root, not inside the .midalor
     * directory.
     */
    @SuppressWarnings("deprecation")
    private File getv23SharedUsernameFile() {
        File sdcard = Environment.getExternalStorageDirectory();
        return new File(sdcard, FILENAME_23_CAL);
    }

    @SuppressWarnings("deprecation")
    private long getv23ModifiedTimestamp() {
        File sharedUsername = getv23SharedUsernameFile();
        if (sharedUsername.exists() && sharedUsername.canRead()) {
            return sharedUsername.lastModified();
        }
        return 0;
    }

    /**
     * Reads the username shared by v2.3 applications.
     *
     * @return username, if it exists, else null
     */
    @SuppressWarnings("deprecation")
    private String readv23SharedUsername() {
        File sharedUsername = getv23SharedUsernameFile();
        if (sharedUsername.exists() && sharedUsername.canRead()) {
            // readUTF expects the two-byte length prefix that writeUTF produces; a short or
            // differently formatted file throws IOException, which is logged and yields null.
            try (DataInputStream sharedData = new DataInputStream(new FileInputStream(sharedUsername))) {
                return sharedData.readUTF();
            } catch (FileNotFoundException e) {
                RaveLog.e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                RaveLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Saves the username into a location that can be shared with v2.3 applications.
     *
     * @param username
     */
    @SuppressWarnings("deprecation")
    private void writev23SharedUsername(String username) {
        // A null username leaves any existing file untouched.
        if (username == null) {
            return;
        }
        File sharedUsername = getv23SharedUsernameFile();
        // An existing read-only file is skipped silently; a missing file is created by
        // FileOutputStream.
        if (sharedUsername.exists() && !sharedUsername.canWrite()) {
            return;
        }
        try {
            DataOutputStream sharedData = new DataOutputStream(new FileOutputStream(sharedUsername));
            sharedData.writeUTF(username);
            sharedData.close();
        } catch (FileNotFoundException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        }
        return;
    }

}
