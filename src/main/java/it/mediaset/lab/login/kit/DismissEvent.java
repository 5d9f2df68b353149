/*
 * Immutable holder made through the package-private create factory, so code outside the package
 * can read one but not build one.
 */
package it.mediaset.lab.login.kit;

import java.util.Map;

/**
 * What a closed screen set reports to the app once the user has been refreshed.
 */
public final class DismissEvent {
  private final boolean cancelled;
  /**
   * The map is stored as passed, not copied, so later changes by the caller show through
   * eventData().
   */
  private final Map<String, ?> eventData;
  private final String screenSetId;
  private final String startPage;

  /**
   * The constructor is private, so create is the only way to make an instance.
   */
  private DismissEvent(boolean cancelled, Map<String, ?> eventData, String screenSetId, String startPage) {
    this.cancelled = cancelled;
    this.eventData = eventData;
    this.screenSetId = screenSetId;
    this.startPage = startPage;
  }

  static DismissEvent create(boolean cancelled, Map<String, ?> eventData, String screenSetId, String startPage) {
    return new DismissEvent(cancelled, eventData, screenSetId, startPage);
  }

  public boolean cancelled() { return cancelled; }

  public Map<String, ?> eventData() { return eventData; }

  public String screenSetId() { return screenSetId; }

  public String startPage() { return startPage; }
}
