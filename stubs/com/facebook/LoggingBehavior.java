// Stand-in for the Facebook Android SDK 3.x com.facebook.LoggingBehavior.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS, INCLUDE_ACCESS_TOKENS, INCLUDE_RAW_RESPONSES, DEVELOPER_ERRORS
}
