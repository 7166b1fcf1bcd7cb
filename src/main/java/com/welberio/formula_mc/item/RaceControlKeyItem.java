/*
 * Opens the Race Control screen through a server packet when the key is used. The client only
 * reports success. The server checks the permission level and either sends
 * ClientboundOpenRaceControlPacket to that player or shows the translated refusal as an overlay
 * message and fails.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.network.ClientboundOpenRaceControlPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Only players with permission level 2 may open the Race Control screen with this key;
 *  everyone else just gets a denial message. */
public class RaceControlKeyItem extends Item {
    public RaceControlKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client copy of the call nothing happens beyond a success result; the check and
        // the packet belong to the server side.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!serverPlayer.m_20310_(2)) {
                serverPlayer.m_5661_(Component.m_237115_(
                        "message.formula_mc.race_control.no_permission"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            ClientboundOpenRaceControlPacket.sendTo(serverPlayer);
            return InteractionResultHolder.m_19092_(stack, false);
        }
        // A player on the server that is not a ServerPlayer is refused without a message.
        return InteractionResultHolder.m_19100_(stack);
    }
}
