// Plain stand-in of the host's API for this mod: ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's copy of the world; the host mirrors the server's entities into it. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
