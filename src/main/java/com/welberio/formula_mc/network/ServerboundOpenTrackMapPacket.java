/*
 * Opens the track map from the sending player's inventory, with a per-player cooldown of
 * OPEN_COOLDOWN_TICKS kept under LAST_OPEN_TICK in that player's persistent data.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.item.TrackMapItem;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ServerboundOpenTrackMapPacket {
    private static final String LAST_OPEN_TICK = "WelbeRioTrackMapLastOpenTick";
    private static final long OPEN_COOLDOWN_TICKS = 10L;

    public static void encode(ServerboundOpenTrackMapPacket packet, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenTrackMapPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundOpenTrackMapPacket();
    }

    public static void handle(ServerboundOpenTrackMapPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            long now = player.m_284548_().m_46467_();
            CompoundTag persistentData = player.getPersistentData();
            long last = persistentData.m_128454_(LAST_OPEN_TICK);
            // A request is refused only when the m_128441_ check on the key passes, now is not
            // before last, and fewer than 10 ticks have passed. With last at 100, now 105 is
            // refused and now 110 opens. A stored tick ahead of now never blocks.
            if (persistentData.m_128441_(LAST_OPEN_TICK) && now >= last && now - last < OPEN_COOLDOWN_TICKS) {
                return;
            }
            // The tick is stored before opening, so every accepted request restarts the cooldown.
            persistentData.m_128356_(LAST_OPEN_TICK, now);
            TrackMapItem.openTrackMapFromInventory(player);
        });
        context.setPacketHandled(true);
    }
}
