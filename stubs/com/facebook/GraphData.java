// Stand-in for the Facebook Android SDK 3.x graph objects: a GraphUser (or any GraphObject) over a JSONObject.
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class GraphData implements GraphUser {
    private final JSONObject json;

    GraphData(JSONObject json) {
        this.json = json;
    }

    /**
     * first_name and last_name are split here at the first space of name, whereas the real graph
     * API returns them as the account holds them.
     */
    static JSONObject user(String id, String name) {
        int space = name.indexOf(' ');
        return json("id", id, "name", name, "first_name", space < 0 ? name : name.substring(0, space),
                "last_name", space < 0 ? null : name.substring(space + 1));
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return json;
    }

    public Object getProperty(String propertyName) {
        return json.opt(propertyName);
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    public String getId() {
        return (String) getProperty("id");
    }

    public String getName() {
        return (String) getProperty("name");
    }

    public String getFirstName() {
        return (String) getProperty("first_name");
    }

    public String getMiddleName() {
        return (String) getProperty("middle_name");
    }

    public String getLastName() {
        return (String) getProperty("last_name");
    }

    public String getBirthday() {
        return (String) getProperty("birthday");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
