/*
 * A screen-set load event that carries no data, made through a package-private factory.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public final class LoadScreenSetEvent extends ScreenSetEvent {

    static LoadScreenSetEvent create() {
        return new LoadScreenSetEvent();
    }

}
