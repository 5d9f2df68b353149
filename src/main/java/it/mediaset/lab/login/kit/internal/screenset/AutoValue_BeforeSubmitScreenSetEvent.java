/*
 * Immutable value holding a screen, a form, untyped form data and a next screen name. Equality is
 * null-safe over all four fields, and the hash combines them in that order.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_BeforeSubmitScreenSetEvent extends BeforeSubmitScreenSetEvent {

  private final String screen;
  private final String form;
  /**
   * Stored by reference. If this object is mutable and changes later, equals, hashCode and
   * toString reflect the change, and a hash taken earlier may no longer match.
   */
  private final Object formData;
  private final String nextScreen;

  AutoValue_BeforeSubmitScreenSetEvent(
      final String screen,
      final String form,
      final Object formData,
      final String nextScreen) {
    this.screen = screen;
    this.form = form;
    this.formData = formData;
    this.nextScreen = nextScreen;
  }

  @Override
  public String screen() {
    return screen;
  }

  @Override
  public String form() {
    return form;
  }

  @Override
  public Object formData() {
    return formData;
  }

  @Override
  public String nextScreen() {
    return nextScreen;
  }

  @Override
  public String toString() {
    return "BeforeSubmitScreenSetEvent{"
        + "screen=" + screen + ", "
        + "form=" + form + ", "
        + "formData=" + formData + ", "
        + "nextScreen=" + nextScreen
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BeforeSubmitScreenSetEvent) {
      BeforeSubmitScreenSetEvent that = (BeforeSubmitScreenSetEvent) o;
      // Fields are compared in declaration order and the check stops at the first mismatch, so
      // formData.equals runs only when screen and form already match.
      return ((this.screen == null) ? (that.screen() == null) : this.screen.equals(that.screen()))
           && ((this.form == null) ? (that.form() == null) : this.form.equals(that.form()))
           && ((this.formData == null) ? (that.formData() == null) : this.formData.equals(that.formData()))
           && ((this.nextScreen == null) ? (that.nextScreen() == null) : this.nextScreen.equals(that.nextScreen()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Runs four rounds of multiply-by-1000003 then XOR, one per field in declaration order; a null
    // field adds 0 but still advances the multiplier.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (screen == null) ? 0 : this.screen.hashCode();
    h$ *= 1000003;
    h$ ^= (form == null) ? 0 : this.form.hashCode();
    h$ *= 1000003;
    h$ ^= (formData == null) ? 0 : this.formData.hashCode();
    h$ *= 1000003;
    h$ ^= (nextScreen == null) ? 0 : this.nextScreen.hashCode();
    return h$;
  }

}
