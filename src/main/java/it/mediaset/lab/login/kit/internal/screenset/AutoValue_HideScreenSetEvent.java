/*
 * Immutable value holding one reason string, with null-safe equality and a hash from that field
 * alone. Its reason accessor is package-private, unlike the public accessors of the other
 * screen-set events.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_HideScreenSetEvent extends HideScreenSetEvent {

  private final String reason;

  AutoValue_HideScreenSetEvent(
      final String reason) {
    this.reason = reason;
  }

  @Override
  String reason() {
    return reason;
  }

  @Override
  public String toString() {
    return "HideScreenSetEvent{"
        + "reason=" + reason
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HideScreenSetEvent) {
      HideScreenSetEvent that = (HideScreenSetEvent) o;
      // Two events with null reasons are equal; a null reason and a non-null reason never are.
      return ((this.reason == null) ? (that.reason() == null) : this.reason.equals(that.reason()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (reason == null) ? 0 : this.reason.hashCode();
    return h$;
  }

}
