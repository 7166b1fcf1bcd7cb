// Plain stand-in of the host's API for this mod: LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health and items in its hands. */
public abstract class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20.0F;
    /** Ticks left of the pause after a hit (20 at a hit), and the amount of that hit. */
    private int invulnerableTime;
    private float lastHurt;
    private final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag compound) {
        if (compound.m_128441_("Health")) {
            health = compound.m_128457_("Health");
        }
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        compound.m_128350_("Health", health);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    /**
     * hurt: takes the amount off the health unless invulnerable to the source. In the first half of
     * the pause after a hit, only what a stronger hit adds over the last one is taken.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || health <= 0.0F) {
            return false;
        }
        float taken = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            taken = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        setHealth(health - taken);
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return handItems[hand.ordinal()];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        handItems[hand.ordinal()] = stack;
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }
}
