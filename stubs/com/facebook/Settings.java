// Stand-in for the Facebook Android SDK 3.x com.facebook.Settings.
package com.facebook;

public final class Settings {
    public static String getSdkVersion() {
        return "3.18.1";
    }

    /** The stand-in writes no log, so there is nothing to turn on. */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
