// Plain stand-in of the host's API for this mod: DamageSource.
package net.minecraft.world.damagesource;

/** A kind of damage, named by a plain message id. */
public class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
