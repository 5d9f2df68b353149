/*
 * Error event for a screen and form, keeping the response exactly as the plugin event gave it.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class ErrorScreenSetEvent extends ScreenSetEvent {

    static ErrorScreenSetEvent create(String screen, String form, Object response) {
        return new AutoValue_ErrorScreenSetEvent(screen, form, response);
    }

    public abstract String screen();

    public abstract String form();

    public abstract Object response();

}
