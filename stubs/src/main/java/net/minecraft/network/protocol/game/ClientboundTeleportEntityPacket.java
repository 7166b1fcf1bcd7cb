// Plain stand-in of the host's API for this mod: ClientboundTeleportEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/**
 * Tells tracking clients where an entity is. The host's client mirror copies every entity's position
 * after each server tick, so nothing reads this packet.
 */
public class ClientboundTeleportEntityPacket {
    public ClientboundTeleportEntityPacket(Entity entity) {
    }
}
