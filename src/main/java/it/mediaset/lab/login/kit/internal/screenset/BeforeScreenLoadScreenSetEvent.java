/*
 * Event raised before a screen change, adding the next screen's name to the inherited current
 * screen.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class BeforeScreenLoadScreenSetEvent extends ScreenLoadScreenSetEvent {

    static BeforeScreenLoadScreenSetEvent create(String currentScreen, String nextScreen) {
        return new AutoValue_BeforeScreenLoadScreenSetEvent(currentScreen, nextScreen);
    }

    public abstract String nextScreen();

}
