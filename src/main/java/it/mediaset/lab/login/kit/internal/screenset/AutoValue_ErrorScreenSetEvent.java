/*
 * Immutable value holding the screen, form and untyped response of an error event. Equality is
 * null-safe over all three fields, and the hash combines them in declaration order.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_ErrorScreenSetEvent extends ErrorScreenSetEvent {

  private final String screen;
  private final String form;
  /**
   * The response is an untyped Object, so callers must check and cast it, and its own equals and
   * hashCode decide this event's equality.
   */
  private final Object response;

  AutoValue_ErrorScreenSetEvent(
      final String screen,
      final String form,
      final Object response) {
    this.screen = screen;
    this.form = form;
    this.response = response;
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
  public Object response() {
    return response;
  }

  @Override
  public String toString() {
    return "ErrorScreenSetEvent{"
        + "screen=" + screen + ", "
        + "form=" + form + ", "
        + "response=" + response
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ErrorScreenSetEvent) {
      ErrorScreenSetEvent that = (ErrorScreenSetEvent) o;
      // Any ErrorScreenSetEvent is accepted. An AfterSubmitScreenSetEvent with identical screen,
      // form and response is not equal, because the instanceof test is on this abstract type.
      return ((this.screen == null) ? (that.screen() == null) : this.screen.equals(that.screen()))
           && ((this.form == null) ? (that.form() == null) : this.form.equals(that.form()))
           && ((this.response == null) ? (that.response() == null) : this.response.equals(that.response()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (screen == null) ? 0 : this.screen.hashCode();
    h$ *= 1000003;
    h$ ^= (form == null) ? 0 : this.form.hashCode();
    h$ *= 1000003;
    h$ ^= (response == null) ? 0 : this.response.hashCode();
    return h$;
  }

}
