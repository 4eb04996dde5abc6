// Stand-in for the Facebook Android SDK 3.x com.facebook.AccessTokenSource.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
