/*
 * Immutable UnknownScreenSetEvent holding one non-null raw event, with its equality, hash and text
 * form all based on that event.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_UnknownScreenSetEvent extends UnknownScreenSetEvent {

  private final Object event;

  AutoValue_UnknownScreenSetEvent(
      Object event) {
    // Rejecting null here lets equals and hashCode dereference event without checks.
    if (event == null) {
      throw new NullPointerException("Null event");
    }
    this.event = event;
  }

  @Override
  Object event() {
    return event;
  }

  @Override
  public String toString() {
    return "UnknownScreenSetEvent{"
        + "event=" + event
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any UnknownScreenSetEvent compares equal when its event() is equal.
    if (o instanceof UnknownScreenSetEvent) {
      UnknownScreenSetEvent that = (UnknownScreenSetEvent) o;
      return this.event.equals(that.event());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.event.hashCode();
    return h;
  }

}
