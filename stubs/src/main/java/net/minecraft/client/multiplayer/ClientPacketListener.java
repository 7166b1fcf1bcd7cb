// Plain stand-in of the host's API for this mod: ClientPacketListener.
package net.minecraft.client.multiplayer;

/** The client's side of the connection to a server; present while logged in. */
public class ClientPacketListener {
}
