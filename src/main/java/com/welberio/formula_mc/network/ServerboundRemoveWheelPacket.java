/*
 * Removes a wheel from a nearby, nearly stopped car for the sending player and returns the tire as
 * an item. The packet carries only the car's entity id. The server checks reach and speed, asks
 * the car to remove a wheel, gives the player the resulting stack, then plays a sound and sends a
 * message naming the compound.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.physics.TireCompound;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundRemoveWheelPacket {

    /**
     * This is compared after squaring, so the largest accepted m_20280_ value is 144.
     */
    private static final double MAX_REACH = 12.0D;
    /**
     * This is the ceiling for getSpeedMs(): a car at 2.0 can still be worked on, while 2.1 is
     * refused.
     */
    private static final double MAX_SPEED_MS = 2.0D;
    private final int carId;

    public ServerboundRemoveWheelPacket(int carId) {
        this.carId = carId;
    }

    /**
     * Only the car id is written, and decode reads it back in the same form.
     */
    public static void encode(ServerboundRemoveWheelPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.carId);
    }

    public static ServerboundRemoveWheelPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundRemoveWheelPacket(buffer.m_130242_());
    }

    public static void handle(ServerboundRemoveWheelPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            Entity entity = player.m_9236_().m_6815_(packet.carId);
            if (!(entity instanceof FormulaCarEntity car)) {
                return;
            }

            // A result above 144, such as 150, ends the request with no message, unlike the speed
            // and no-wheel cases.
            if (player.m_20280_(car) > MAX_REACH * MAX_REACH) {
                return;
            }

            if (car.getSpeedMs() > MAX_SPEED_MS) {
                player.m_5661_(Component.m_237115_("message.formula_mc.wheel_remove_moving"), true);
                return;
            }

            // removeWheelNearest is given the player and returns the removed compound, or null
            // when nothing was removed, which leads to the wheel_none message.
            TireCompound removed = car.removeWheelNearest(player);
            if (removed == null) {
                player.m_5661_(Component.m_237115_("message.formula_mc.wheel_none"), true);
                return;
            }

            // Whatever does not fit into the inventory is dropped at the player's feet
            ItemStack stack = ModItems.stackOf(removed);
            if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
                player.m_36176_(stack, false);
            }

            car.m_9236_().m_6263_(null, car.m_20185_(), car.m_20186_(), car.m_20189_(),
                SoundEvents.f_12016_,
                SoundSource.NEUTRAL,
                0.8F, 0.9F);
            // The message names the compound through item.formula_mc.formula_tire_ plus its key,
            // the same scheme the pit-stop packet uses.
            player.m_5661_(
                Component.m_237110_("message.formula_mc.wheel_removed",
                    Component.m_237115_("item.formula_mc.formula_tire_" + removed.key())),
                true
            );
        });
        context.setPacketHandled(true);
    }
}
