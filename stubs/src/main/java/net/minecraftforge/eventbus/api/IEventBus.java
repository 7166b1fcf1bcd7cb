// Plain stand-in of the host's API for this mod: IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus: listeners are found by the type of their event parameter. */
public interface IEventBus {
    /**
     * Registers the {@link SubscribeEvent} methods of {@code target}: the static ones when it is a
     * {@link Class}, otherwise the instance methods of that object.
     */
    void register(Object target);

    /** Adds a listener for every event that is an instance of {@code eventType}. */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Calls every listener whose event type the event is an instance of, in registration order.
     *
     * @return whether the event ended up canceled
     */
    boolean post(Event event);
}
