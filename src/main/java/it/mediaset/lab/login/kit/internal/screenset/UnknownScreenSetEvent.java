/*
 * Wraps an arbitrary event object; create returns the AutoValue-generated implementation that
 * holds it.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class UnknownScreenSetEvent extends ScreenSetEvent {

    static UnknownScreenSetEvent create(Object event) {
        return new AutoValue_UnknownScreenSetEvent(event);
    }

    abstract Object event();

}
