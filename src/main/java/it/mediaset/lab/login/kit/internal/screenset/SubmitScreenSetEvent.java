/*
 * Submit event with screen, form and submitted form model; its create factory is package-private,
 * so instances come from this package.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class SubmitScreenSetEvent extends ScreenSetEvent {

    static SubmitScreenSetEvent create(String screen, String form, Object formModel) {
        return new AutoValue_SubmitScreenSetEvent(screen, form, formModel);
    }

    public abstract String screen();

    public abstract String form();

    public abstract Object formModel();

}
