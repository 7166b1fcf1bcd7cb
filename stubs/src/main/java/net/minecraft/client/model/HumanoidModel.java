// Plain stand-in of the host's API for this mod: HumanoidModel.
package net.minecraft.client.model;

/** The model of a humanoid body that armor is drawn over (no geometry here). */
public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> {
    public HumanoidModel() {
    }
}
