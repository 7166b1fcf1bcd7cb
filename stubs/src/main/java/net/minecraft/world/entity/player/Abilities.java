// Plain stand-in of the host's API for this mod: Abilities.
package net.minecraft.world.entity.player;

/** What a player may do (creative mode sets all of these). */
public class Abilities {
    /** instabuild: blocks and items are not used up. */
    public boolean f_35937_;
    public boolean invulnerable;
}
