// Plain stand-in of the host's API for this mod: ServerStoppedEvent.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the FORGE bus once the server has stopped. */
public class ServerStoppedEvent extends Event {
}
