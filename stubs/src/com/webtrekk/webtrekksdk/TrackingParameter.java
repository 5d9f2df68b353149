// Stand-in for Webtrekk's tracking parameters (not served by any registry).
package com.webtrekk.webtrekksdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackingParameter {
    public enum Parameter { ACTION_NAME, ACTION, MEDIA_ACTION }

    public final Map<String, String> values = new LinkedHashMap<>();

    public TrackingParameter add(Parameter key, String value) {
        values.put(key.name(), value);
        return this;
    }

    public TrackingParameter add(Parameter key, String index, String value) {
        values.put(key.name() + ":" + index, value);
        return this;
    }
}
