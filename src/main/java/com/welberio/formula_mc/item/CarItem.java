/*
 * Spawns a formula car when the item is used on a block. On the server it creates the entity next
 * to the clicked face, turns it to the player's yaw, applies this item's skin and adds it to the
 * level, using up one item unless the player is in creative mode. On the client it only reports
 * success.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.entity.CarSkin;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.entity.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Spawn item for one specific car paint scheme; each skin gets its own item in the creative tab. */
public class CarItem extends Item {
    private final CarSkin skin;

    public CarItem(Properties properties, CarSkin skin) {
        super(properties);
        this.skin = skin;
    }

    public CarSkin getSkin() {
        return skin;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        if (level.f_46443_) {
            return InteractionResult.m_19078_(true);
        }
        // Offsetting by the clicked face places the car in the block beside that face: clicking
        // the top of a block at y 64 spawns it at y 65, and the 0.5 offsets centre it on that
        // block.
        BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        FormulaCarEntity car = ModEntityTypes.FORMULA_CAR.get().m_20615_(level);
        if (car == null) {
            return InteractionResult.FAIL;
        }
        Player player = ctx.m_43723_();
        float yaw = player != null ? player.m_146908_() : 0f;
        car.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0f);
        // Body and head yaw follow the placing player's facing.
        car.m_5618_(yaw);
        car.m_5616_(yaw);
        car.setSkin(skin);
        level.m_7967_(car);
        if (player == null || !player.m_150110_().f_35937_) {
            ctx.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
