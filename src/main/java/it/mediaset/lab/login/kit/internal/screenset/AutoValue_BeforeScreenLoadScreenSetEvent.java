/*
 * Immutable value holding a current and a next screen name, compared and hashed by both names with
 * nulls allowed.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_BeforeScreenLoadScreenSetEvent extends BeforeScreenLoadScreenSetEvent {

  private final String currentScreen;
  private final String nextScreen;

  AutoValue_BeforeScreenLoadScreenSetEvent(
      final String currentScreen,
      final String nextScreen) {
    this.currentScreen = currentScreen;
    this.nextScreen = nextScreen;
  }

  @Override
  public String currentScreen() {
    return currentScreen;
  }

  @Override
  public String nextScreen() {
    return nextScreen;
  }

  @Override
  public String toString() {
    return "BeforeScreenLoadScreenSetEvent{"
        + "currentScreen=" + currentScreen + ", "
        + "nextScreen=" + nextScreen
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BeforeScreenLoadScreenSetEvent) {
      BeforeScreenLoadScreenSetEvent that = (BeforeScreenLoadScreenSetEvent) o;
      // Both names must match position by position, or both be null; a pair with the two names
      // swapped is not equal.
      return ((this.currentScreen == null) ? (that.currentScreen() == null) : this.currentScreen.equals(that.currentScreen()))
           && ((this.nextScreen == null) ? (that.nextScreen() == null) : this.nextScreen.equals(that.nextScreen()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With both names null the hash is 1000003 * 1000003 with int overflow, since each null
    // contributes 0 and leaves the product unchanged.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (currentScreen == null) ? 0 : this.currentScreen.hashCode();
    h$ *= 1000003;
    h$ ^= (nextScreen == null) ? 0 : this.nextScreen.hashCode();
    return h$;
  }

}
