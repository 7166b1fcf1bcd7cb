/*
 * Handles a client's request to fit a tire compound on a car during a pit stop. The packet carries
 * the car's entity id and a compound key. The server resolves both, requires the sender to be the
 * car's m_6688_ and canUsePitStopMenu() to be true, then installs the set, plays a sound at the
 * car's position and sends the player a message.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.physics.TireCompound;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPitStopTirePacket {

    private final int carId;
    private final String compoundKey;

    public ServerboundPitStopTirePacket(int carId, String compoundKey) {
        this.carId = carId;
        this.compoundKey = compoundKey;
    }

    /**
     * The write order here must match decode: the car id first, then the compound key string.
     */
    public static void encode(ServerboundPitStopTirePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.carId);
        buffer.m_130070_(packet.compoundKey);
    }

    public static ServerboundPitStopTirePacket decode(FriendlyByteBuf buffer) {
        return new ServerboundPitStopTirePacket(buffer.m_130242_(), buffer.m_130277_());
    }

    public static void handle(ServerboundPitStopTirePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // An unknown key makes byKey return null, and the request is dropped with no feedback,
            // as it is for each failed check below.
            TireCompound compound = TireCompound.byKey(packet.compoundKey);
            if (compound == null) {
                return;
            }

            Entity entity = player.m_9236_().m_6815_(packet.carId);
            if (!(entity instanceof FormulaCarEntity car)) {
                return;
            }

            // Only the player who is the car's m_6688_ may change its tires.
            if (car.m_6688_() != player) {
                return;
            }

            if (!car.canUsePitStopMenu()) {
                return;
            }

            car.installPitStopTireSet(compound);
            car.m_9236_().m_6263_(null, car.m_20185_(), car.m_20186_(), car.m_20189_(),
                SoundEvents.f_12013_,
                SoundSource.NEUTRAL,
                0.9F, 1.0F);
            // The item name key is built from compound.key(), so a compound whose key is k shows
            // item.formula_mc.formula_tire_k.
            player.m_5661_(
                Component.m_237110_(
                    "message.formula_mc.pit_stop_tires_installed",
                    Component.m_237115_("item.formula_mc.formula_tire_" + compound.key())
                ),
                true
            );
        });
        context.setPacketHandled(true);
    }
}
