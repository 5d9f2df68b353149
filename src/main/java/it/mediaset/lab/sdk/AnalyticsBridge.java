package it.mediaset.lab.sdk;

import java.util.Map;

/**
 * What a kit calls to have an analytics hit dispatched to every analytics kit.
 */
public interface AnalyticsBridge {
    void trackAnalytics(AnalyticsHit analyticsHit);

    void trackAnalytics(AnalyticsHitType type, String name, Map<String, ?> params);
}
