// Stand-in for the Webtrekk tracking SDK (not served by any registry): it sends nothing, it keeps
// each tracked page and event so a run can read them.
package com.webtrekk.webtrekksdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Webtrekk {
    private static final Webtrekk instance = new Webtrekk();

    public final List<String> tracked = new ArrayList<>();
    private final Map<String, String> customParameter = new HashMap<>();
    private String customPageName;
    private int configResource;

    public static Webtrekk getInstance() { return instance; }

    public void initWebtrekk(Context context, int configResource) { this.configResource = configResource; }

    public void autoTrackActivity() {}

    public Map<String, String> getCustomParameter() { return customParameter; }

    public void setCustomPageName(String name) { customPageName = name; }

    public void track() { tracked.add("page " + customPageName + " " + customParameter); }

    public void track(TrackingParameter parameter) { tracked.add("event " + customPageName + " " + parameter.values); }
}
