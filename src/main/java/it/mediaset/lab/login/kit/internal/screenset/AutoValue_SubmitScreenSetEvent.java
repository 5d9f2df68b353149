/*
 * Immutable value holding screen and form names and an untyped form model. Equality is null-safe
 * over all three fields, and the hash mixes them in declaration order.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_SubmitScreenSetEvent extends SubmitScreenSetEvent {

  private final String screen;
  private final String form;
  /**
   * The model is stored by reference, so its own equals, hashCode and toString decide how this
   * event compares, hashes and prints.
   */
  private final Object formModel;

  AutoValue_SubmitScreenSetEvent(
      final String screen,
      final String form,
      final Object formModel) {
    this.screen = screen;
    this.form = form;
    this.formModel = formModel;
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
  public Object formModel() {
    return formModel;
  }

  @Override
  public String toString() {
    return "SubmitScreenSetEvent{"
        + "screen=" + screen + ", "
        + "form=" + form + ", "
        + "formModel=" + formModel
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SubmitScreenSetEvent) {
      SubmitScreenSetEvent that = (SubmitScreenSetEvent) o;
      // Both screen and form must match before the models are compared; a null field on one side
      // matches only a null on the other.
      return ((this.screen == null) ? (that.screen() == null) : this.screen.equals(that.screen()))
           && ((this.form == null) ? (that.form() == null) : this.form.equals(that.form()))
           && ((this.formModel == null) ? (that.formModel() == null) : this.formModel.equals(that.formModel()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With screen "a" and form and model null, the hash is ((1000003 ^ 97) * 1000003) * 1000003 in
    // int arithmetic, since "a".hashCode() is 97.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (screen == null) ? 0 : this.screen.hashCode();
    h$ *= 1000003;
    h$ ^= (form == null) ? 0 : this.form.hashCode();
    h$ *= 1000003;
    h$ ^= (formModel == null) ? 0 : this.formModel.hashCode();
    return h$;
  }

}
