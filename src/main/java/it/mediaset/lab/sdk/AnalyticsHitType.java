/*
 * Kinds of analytics hit; EVENT is the only constant.
 */
package it.mediaset.lab.sdk;

public enum AnalyticsHitType { EVENT }
