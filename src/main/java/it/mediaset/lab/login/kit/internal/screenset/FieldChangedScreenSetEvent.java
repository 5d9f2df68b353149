/*
 * Field change event naming screen, form and field, with the new value and its validity, which
 * parseScreenSetEvent reads from isValid, defaulting to false.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class FieldChangedScreenSetEvent extends ScreenSetEvent {

    static FieldChangedScreenSetEvent create(String screen, String form, String field, boolean valid, String value) {
        return new AutoValue_FieldChangedScreenSetEvent(screen, form, field, valid, value);
    }

    public abstract String screen();

    public abstract String form();

    public abstract String field();

    public abstract boolean isValid();

    public abstract String value();

}
