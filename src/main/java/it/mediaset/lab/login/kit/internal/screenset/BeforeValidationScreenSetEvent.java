/*
 * Pre-validation event with screen, form and raw form data, built through the package-private
 * create factory.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class BeforeValidationScreenSetEvent extends ScreenSetEvent {

    static BeforeValidationScreenSetEvent create(String screen, String form, Object formData) {
        return new AutoValue_BeforeValidationScreenSetEvent(screen, form, formData);
    }

    public abstract String screen();

    public abstract String form();

    public abstract Object formData();

}
