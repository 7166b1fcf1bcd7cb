/*
 * Carries a player's driving controls for one car entity from client to server: throttle,
 * steering, boost, gear, ersMode, gearbox mode, yaw and clutch. The shorter constructors chain
 * into the full one and fill in defaults. encode and decode move the nine fields in one fixed
 * order. handle runs on the server thread and forwards the values to
 * FormulaCarEntity.applyDriverInputFromPacket only when the sender is the car's m_6688_().
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCarInputPacket {
    private final int entityId;
    private final float throttle;
    private final float steer;
    private final boolean boost;
    private final int gear;
    private final int ersMode;
    private final boolean autoGearbox;
    private final float carYaw;
    private final boolean clutch;

    public ServerboundCarInputPacket(int entityId, float throttle, float steer, boolean boost, int gear, int ersMode, boolean autoGearbox, float carYaw, boolean clutch) {
        this.entityId = entityId;
        this.throttle = throttle;
        this.steer = steer;
        this.boost = boost;
        this.gear = gear;
        this.ersMode = ersMode;
        this.autoGearbox = autoGearbox;
        this.carYaw = carYaw;
        this.clutch = clutch;
    }

    public ServerboundCarInputPacket(int entityId, float throttle, float steer, boolean boost, int gear, int ersMode, boolean autoGearbox, float carYaw) {
        this(entityId, throttle, steer, boost, gear, ersMode, autoGearbox, carYaw, false);
    }

    public ServerboundCarInputPacket(int entityId, float throttle, float steer, boolean boost, int gear, int ersMode, boolean autoGearbox) {
        this(entityId, throttle, steer, boost, gear, ersMode, autoGearbox, Float.NaN);
    }

    public ServerboundCarInputPacket(int entityId, float throttle, float steer, boolean boost) {
        this(entityId, throttle, steer, boost, 0, 0, true);
    }

    /**
     * Shortest form. Following the chain, (7, 1f, 0f) becomes boost false, gear 0, ersMode 0,
     * autoGearbox true, carYaw Float.NaN and clutch false. NaN is forwarded to the car unchanged.
     */
    public ServerboundCarInputPacket(int entityId, float throttle, float steer) {
        this(entityId, throttle, steer, false);
    }

    /**
     * The write order is the wire format and must mirror decode field for field. Adding a field
     * means changing both methods and the channel's PROTOCOL_VERSION.
     */
    public static void encode(ServerboundCarInputPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeFloat(msg.throttle);
        buf.writeFloat(msg.steer);
        buf.writeBoolean(msg.boost);
        buf.m_130130_(msg.gear);
        buf.m_130130_(msg.ersMode);
        buf.writeBoolean(msg.autoGearbox);
        buf.writeFloat(msg.carYaw);
        buf.writeBoolean(msg.clutch);
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads consume the buffer in
     * exactly the order encode wrote it.
     */
    public static ServerboundCarInputPacket decode(FriendlyByteBuf buf) {
        return new ServerboundCarInputPacket(
                buf.m_130242_(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readFloat(),
                buf.readBoolean()
        );
    }

    public static void handle(ServerboundCarInputPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Queued onto the server's main thread instead of running on the network thread, because
        // the work reads the world and drives an entity.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            Entity entity = player.m_9236_().m_6815_(msg.entityId);
            // Stale ids, and ids of entities that are not FormulaCarEntity, are dropped silently.
            if (!(entity instanceof FormulaCarEntity car)) {
                return;
            }

            // Only the player returned by the car's m_6688_() may control it; input from any other
            // player is ignored.
            if (car.m_6688_() != player) {
                return;
            }

            car.applyDriverInputFromPacket(player, msg.throttle, msg.steer, msg.boost, msg.gear, msg.ersMode, msg.autoGearbox, msg.carYaw, msg.clutch);
        });
        // Marked handled right away; the queued work still runs later.
        context.setPacketHandled(true);
    }
}
