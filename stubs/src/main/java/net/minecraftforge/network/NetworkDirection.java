// Plain stand-in of the host's API for this mod: NetworkDirection.
package net.minecraftforge.network;

/** Which way a play packet travels. */
public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT;

    /** Whether the receiving side is the server. */
    public boolean isServerbound() {
        return this == PLAY_TO_SERVER;
    }
}
