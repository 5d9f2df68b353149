/*
 * Event raised before a form submit, holding screen, form, raw form data and the screen to follow,
 * as filled by parseScreenSetEvent.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class BeforeSubmitScreenSetEvent extends ScreenSetEvent {

    static BeforeSubmitScreenSetEvent create(String screen, String form, Object formData, String nextScreen) {
        return new AutoValue_BeforeSubmitScreenSetEvent(screen, form, formData, nextScreen);
    }

    public abstract String screen();

    public abstract String form();

    public abstract Object formData();

    public abstract String nextScreen();

}
