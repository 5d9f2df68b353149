/*
 * Shared base of screen-load events, exposing the current screen's name.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class ScreenLoadScreenSetEvent extends ScreenSetEvent {

    public abstract String currentScreen();

}
