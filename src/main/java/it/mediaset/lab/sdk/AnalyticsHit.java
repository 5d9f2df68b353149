/*
 * Describes an analytics hit by its title, hit type and data map.
 */
package it.mediaset.lab.sdk;

import java.util.Map;

public interface AnalyticsHit {
    String analyticsTitle();
    AnalyticsHitType analyticsHitType();
    Map<String, ?> analyticsData();
}
