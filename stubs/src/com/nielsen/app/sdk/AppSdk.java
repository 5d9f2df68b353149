// Stand-in for the Nielsen audience measurement SDK (not served by any registry): it measures
// nothing, it keeps the calls it is given so a run can read them.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppSdk {
    public static final List<String> calls = new ArrayList<>();

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        calls.add("init " + appInfo);
    }

    public void appInForeground(Context context) { calls.add("foreground"); }

    public void appInBackground(Context context) { calls.add("background"); }

    public void loadMetadata(JSONObject metadata) { calls.add("metadata " + metadata); }
}
