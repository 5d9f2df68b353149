// Stand-in for the Gigya sign-in SDK's JSON object (Gigya is not served by any registry).
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

public class GSObject {
    final JSONObject json;

    public GSObject() { json = new JSONObject(); }

    public GSObject(String json) throws Exception { this.json = new JSONObject(json); }

    GSObject(JSONObject json) { this.json = json; }

    public void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void put(String key, GSObject value) {
        try {
            json.put(key, value.json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object get(String key, Object defaultValue) {
        Object value = json.opt(key);
        if (value instanceof JSONObject) return new GSObject((JSONObject) value);
        return value == null || value == JSONObject.NULL ? defaultValue : value;
    }

    public String getString(String key, String defaultValue) { return json.has(key) && !json.isNull(key) ? json.optString(key) : defaultValue; }

    public int getInt(String key, int defaultValue) { return json.optInt(key, defaultValue); }

    public boolean getBool(String key, boolean defaultValue) { return json.optBoolean(key, defaultValue); }

    public GSObject getObject(String key, GSObject defaultValue) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? defaultValue : new GSObject(value);
    }

    public String toJsonString() { return json.toString(); }
}
