// Stand-in for the Facebook Android SDK 3.x com.facebook.model.GraphObject.
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

public interface GraphObject {
    Object getProperty(String propertyName);

    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();
}
