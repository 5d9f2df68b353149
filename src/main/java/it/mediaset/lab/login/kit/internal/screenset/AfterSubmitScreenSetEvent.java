/*
 * Carries a screen name, a form name and an untyped response object. create passes all three to
 * the concrete implementation unchanged, nulls included, and callers must check and cast
 * response() themselves.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class AfterSubmitScreenSetEvent extends ScreenSetEvent {

    static AfterSubmitScreenSetEvent create(final String screen,
                                            final String form,
                                            final Object response) {
        return new AutoValue_AfterSubmitScreenSetEvent(screen, form, response);
    }

    public abstract String screen();

    public abstract String form();

    public abstract Object response();

}
