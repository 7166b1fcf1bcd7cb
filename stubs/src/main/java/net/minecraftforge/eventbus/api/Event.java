// Plain stand-in of the host's API for this mod: Event.
package net.minecraftforge.eventbus.api;

/** Base of every event posted on an {@link IEventBus}. */
public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }
}
