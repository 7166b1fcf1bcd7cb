// Plain stand-in of the host's API for this mod: ClientboundTeleportEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/**
 * Tells tracking clients where an entity is: its id, position, heading and pitch, taken when the packet
 * is made. The host's client mirror applies it to the entity with the same id.
 */
public class ClientboundTeleportEntityPacket {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.getXRot();
        this.onGround = entity.m_20096_();
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getyRot() {
        return yRot;
    }

    public float getxRot() {
        return xRot;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
