// Plain stand-in of the host's API for this mod: ClientPlayerNetworkEvent.
package net.minecraftforge.client.event;

/** Fired when the client's player joins or leaves a server. */
public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** The player has logged in. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** The player is logging out. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
