/*
 * Event emitted when the screen-set dialog closes: the cancel flag, the dismiss payload as a map,
 * and the screen-set id and start page of its stream.
 */
package it.mediaset.lab.login.kit.internal.screenset;

import java.util.Map;

public abstract class DismissScreenSetEvent extends ScreenSetEvent {

    static DismissScreenSetEvent create(boolean cancelled, Map<String, ?> eventData, String screenSetId, String startPage) {
        return new AutoValue_DismissScreenSetEvent(cancelled, eventData, screenSetId, startPage);
    }

    public abstract boolean cancelled();

    public abstract Map<String, ?> eventData();
    public abstract String screenSetId();
    public abstract String startPage();

}
