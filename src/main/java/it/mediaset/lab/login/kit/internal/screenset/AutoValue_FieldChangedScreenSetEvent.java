/*
 * Immutable value describing a change to one form field: screen, form, field name, a validity flag
 * and the field's string value. Equality covers all five fields, and the hash combines them in
 * declaration order.
 */
package it.mediaset.lab.login.kit.internal.screenset;

final class AutoValue_FieldChangedScreenSetEvent extends FieldChangedScreenSetEvent {

  private final String screen;
  private final String form;
  private final String field;
  /**
   * A primitive flag, so it is never null and is compared with == rather than equals.
   */
  private final boolean isValid;
  private final String value;

  AutoValue_FieldChangedScreenSetEvent(
      final String screen,
      final String form,
      final String field,
      final boolean isValid,
      final String value) {
    this.screen = screen;
    this.form = form;
    this.field = field;
    this.isValid = isValid;
    this.value = value;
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
  public String field() {
    return field;
  }

  @Override
  public boolean isValid() {
    return isValid;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return "FieldChangedScreenSetEvent{"
        + "screen=" + screen + ", "
        + "form=" + form + ", "
        + "field=" + field + ", "
        + "isValid=" + isValid + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FieldChangedScreenSetEvent) {
      FieldChangedScreenSetEvent that = (FieldChangedScreenSetEvent) o;
      // The validity flag is checked between field and value, and two events differing only in
      // isValid are not equal.
      return ((this.screen == null) ? (that.screen() == null) : this.screen.equals(that.screen()))
           && ((this.form == null) ? (that.form() == null) : this.form.equals(that.form()))
           && ((this.field == null) ? (that.field() == null) : this.field.equals(that.field()))
           && (this.isValid == that.isValid())
           && ((this.value == null) ? (that.value() == null) : this.value.equals(that.value()));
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
    h$ ^= (field == null) ? 0 : this.field.hashCode();
    h$ *= 1000003;
    // 1231 for true and 1237 for false match Boolean.hashCode. The final step multiplies by an odd
    // constant and XORs the same value hash, so a differing flag always gives a differing final
    // hash when the other fields match.
    h$ ^= this.isValid ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (value == null) ? 0 : this.value.hashCode();
    return h$;
  }

}
