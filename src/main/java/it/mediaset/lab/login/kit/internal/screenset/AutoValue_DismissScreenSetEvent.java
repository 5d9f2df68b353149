/*
 * Immutable value recording a cancelled flag, a map of event data, a screen-set id and a start
 * page. Equality covers all four fields, and the hash mixes them in that order.
 */
package it.mediaset.lab.login.kit.internal.screenset;

import java.util.Map;

final class AutoValue_DismissScreenSetEvent extends DismissScreenSetEvent {

  private final boolean cancelled;
  /**
   * The map is assigned as given, not copied or wrapped, so changes made through the caller's
   * reference show up in eventData(), equals and hashCode.
   */
  private final Map<String,?> eventData;
  private final String screenSetId;
  private final String startPage;

  AutoValue_DismissScreenSetEvent(
      final boolean cancelled,
      final Map<String,?> eventData,
      final String screenSetId,
      final String startPage) {
    this.cancelled = cancelled;
    this.eventData = eventData;
    this.screenSetId = screenSetId;
    this.startPage = startPage;
  }

  @Override
  public boolean cancelled() {
    return cancelled;
  }

  @Override
  public Map<String,?> eventData() {
    return eventData;
  }

  @Override
  public String screenSetId() {
    return screenSetId;
  }

  @Override
  public String startPage() {
    return startPage;
  }

  @Override
  public String toString() {
    return "DismissScreenSetEvent{"
        + "cancelled=" + cancelled + ", "
        + "eventData=" + eventData + ", "
        + "screenSetId=" + screenSetId + ", "
        + "startPage=" + startPage
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DismissScreenSetEvent) {
      DismissScreenSetEvent that = (DismissScreenSetEvent) o;
      // The boolean is compared first. Map equality then follows the map's own equals, which under
      // the Map contract compares entries, not insertion order or implementation.
      return (this.cancelled == that.cancelled())
           && ((this.eventData == null) ? (that.eventData() == null) : this.eventData.equals(that.eventData()))
           && ((this.screenSetId == null) ? (that.screenSetId() == null) : this.screenSetId.equals(that.screenSetId()))
           && ((this.startPage == null) ? (that.startPage() == null) : this.startPage.equals(that.startPage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, the values Boolean.hashCode returns. Later steps
    // multiply by an odd constant and XOR fixed values, so two events differing only in cancelled
    // always hash differently.
    h$ ^= this.cancelled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (eventData == null) ? 0 : this.eventData.hashCode();
    h$ *= 1000003;
    h$ ^= (screenSetId == null) ? 0 : this.screenSetId.hashCode();
    h$ *= 1000003;
    h$ ^= (startPage == null) ? 0 : this.startPage.hashCode();
    return h$;
  }

}
