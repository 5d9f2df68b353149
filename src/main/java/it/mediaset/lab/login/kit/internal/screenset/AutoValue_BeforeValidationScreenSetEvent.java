/*
 * Immutable value with a screen, a form and untyped form data. Fields are compared one by one,
 * with a null matching only a null, and all three feed the hash.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_BeforeValidationScreenSetEvent extends BeforeValidationScreenSetEvent {

  private final String screen;
  private final String form;
  private final Object formData;

  AutoValue_BeforeValidationScreenSetEvent(
      final String screen,
      final String form,
      final Object formData) {
    this.screen = screen;
    this.form = form;
    // Form data is kept as the same reference passed in, so its own equals and hashCode decide
    // this event's equality.
    this.formData = formData;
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
  public String toString() {
    return "BeforeValidationScreenSetEvent{"
        + "screen=" + screen + ", "
        + "form=" + form + ", "
        + "formData=" + formData
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BeforeValidationScreenSetEvent) {
      BeforeValidationScreenSetEvent that = (BeforeValidationScreenSetEvent) o;
      // Accepts any BeforeValidationScreenSetEvent and reads its fields through accessors, so the
      // comparison works even when the other object is a different implementation.
      return ((this.screen == null) ? (that.screen() == null) : this.screen.equals(that.screen()))
           && ((this.form == null) ? (that.form() == null) : this.form.equals(that.form()))
           && ((this.formData == null) ? (that.formData() == null) : this.formData.equals(that.formData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With all three fields null the hash is 1000003 cubed with int overflow, since every null
    // adds 0 after its multiply.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (screen == null) ? 0 : this.screen.hashCode();
    h$ *= 1000003;
    h$ ^= (form == null) ? 0 : this.form.hashCode();
    h$ *= 1000003;
    h$ ^= (formData == null) ? 0 : this.formData.hashCode();
    return h$;
  }

}
