// Plain stand-in of the host's API for this mod: LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The player this client controls, in the client level. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** This is the client's own player. */
    @Override
    public boolean m_7578_() {
        return true;
    }
}
