/*
 * Immutable holder for the current screen name of an after-screen-load event, with null-safe value
 * equality and a hash built from that one field.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_AfterScreenLoadScreenSetEvent extends AfterScreenLoadScreenSetEvent {

  private final String currentScreen;

  AutoValue_AfterScreenLoadScreenSetEvent(
      final String currentScreen) {
    this.currentScreen = currentScreen;
  }

  @Override
  public String currentScreen() {
    return currentScreen;
  }

  @Override
  public String toString() {
    return "AfterScreenLoadScreenSetEvent{"
        + "currentScreen=" + currentScreen
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality is checked against the abstract type through currentScreen(). Any
    // AfterScreenLoadScreenSetEvent matches if its name is equal, or if both names are null.
    if (o instanceof AfterScreenLoadScreenSetEvent) {
      AfterScreenLoadScreenSetEvent that = (AfterScreenLoadScreenSetEvent) o;
      return ((this.currentScreen == null) ? (that.currentScreen() == null) : this.currentScreen.equals(that.currentScreen()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null name contributes 0, giving a hash of 1000003; otherwise the result is 1000003 XOR the
    // string's hash.
    h$ ^= (currentScreen == null) ? 0 : this.currentScreen.hashCode();
    return h$;
  }

}
