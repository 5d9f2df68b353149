/*
 * Event for a hide notice, carrying only the reported reason string.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class HideScreenSetEvent extends ScreenSetEvent {

    static HideScreenSetEvent create(String reason) {
        return new AutoValue_HideScreenSetEvent(reason);
    }

    abstract String reason();

}
