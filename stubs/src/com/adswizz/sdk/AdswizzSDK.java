// Stand-in for the AdsWizz SDK (not served by any registry): it keeps what the app hands it and
// serves no ad. decorateURL returns the URL unchanged.
package com.adswizz.sdk;

import android.app.Application;

import com.adswizz.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

public final class AdswizzSDK {
    public static final List<LoggingBehavior> loggingBehaviors = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();
    private static boolean initialized;

    private AdswizzSDK() {}

    public static void addLoggingBehavior(LoggingBehavior behavior) { loggingBehaviors.add(behavior); }

    public static void init(Application application, String installationId, String playerId, AdswizzSDKServer server, AdswizzSDKConfig config) {
        initialized = true;
        events.add("init " + installationId + " " + playerId + " " + server.url);
    }

    public static boolean isInitialized() { return initialized; }

    public static String decorateURL(String url) { return url; }

    public static void onPlay(String url) { events.add("play " + url); }

    public static void onPauseOrOnStopPlayingAd() { events.add("pauseOrStopAd"); }

    public static void onStop() { events.add("stop"); }
}
