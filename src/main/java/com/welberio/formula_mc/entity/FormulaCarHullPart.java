/*
 * Gives the formula car extra box-shaped regions that belong to the parent car, each with a fixed
 * width and height and a package-visible forward offset. The part stores nothing: its data hooks,
 * including the two that take a CompoundTag, are empty. Interaction, damage and identity checks
 * are all handed to or matched against the parent entity.
 */
package com.welberio.formula_mc.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;

/** Forge entity-part hull shape for the car. Forwards interaction and damage to the parent, is not pushable and never collides with its own car, sibling parts or passengers. */
public class FormulaCarHullPart extends PartEntity<FormulaCarEntity> {
    final double forwardOffset;
    private final EntityDimensions size;

    public FormulaCarHullPart(FormulaCarEntity parent, double forwardOffset, float width, float height) {
        super(parent);
        this.forwardOffset = forwardOffset;
        this.size = EntityDimensions.m_20395_(width, height);
        // This refresh relies on size already being assigned, because m_6972_ returns that field
        // for every pose.
        this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return size;
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag compound) {}

    @Override
    protected void m_7380_(CompoundTag compound) {}

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    public boolean m_7337_(Entity other) {
        if (FormulaCarEntity.isFormulaCarCollisionProxy(other)) {
            return false;
        }
        if (other == getParent()) {
            return false;
        }
        if (other instanceof FormulaCarHullPart part && part.getParent() == getParent()) {
            return false;
        }
        if (other.m_20202_() == getParent()) {
            return false;
        }
        return super.m_7337_(other);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return getParent().m_6096_(player, hand);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is passed on only when this part is not invulnerable to the source, and the
        // result is whatever the parent reports.
        return !m_6673_(source) && getParent().m_6469_(source, amount);
    }

    @Override
    public boolean m_7306_(Entity other) {
        // Treating the parent as the same entity lets identity checks count any part as the car
        // itself.
        return this == other || getParent() == other;
    }
}
