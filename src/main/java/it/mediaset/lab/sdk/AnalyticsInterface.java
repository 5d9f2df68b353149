package it.mediaset.lab.sdk;

import java.util.Map;

/**
 * Implemented by the kits that receive the analytics hits the SDK dispatches.
 */
public interface AnalyticsInterface {
    void trackAnalytics(AnalyticsHit analyticsHit);

    void trackAnalytics(AnalyticsHitType type, String name, Map<String, ?> params);
}
