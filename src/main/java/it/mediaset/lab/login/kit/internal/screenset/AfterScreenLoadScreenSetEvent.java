/*
 * Screen-set event carrying only a current screen name. create passes that name unchanged, so it
 * may be null.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class AfterScreenLoadScreenSetEvent extends ScreenLoadScreenSetEvent {

    static AfterScreenLoadScreenSetEvent create(final String currentScreen) {
        return new AutoValue_AfterScreenLoadScreenSetEvent(currentScreen);
    }

}
