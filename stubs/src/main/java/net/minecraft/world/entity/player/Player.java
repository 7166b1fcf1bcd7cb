// Plain stand-in of the host's API for this mod: Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: account, inventory, abilities, permission level, and the messages it received (kept
 * so a run can read them).
 */
public abstract class Player extends LivingEntity {
    /** A message shown to the player. */
    public record ReceivedMessage(Component text) {}

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final List<ReceivedMessage> receivedMessages = new ArrayList<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();
    private int permissionLevel;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile.getId() != null) {
            setUUID(gameProfile.getId());
        }
    }

    /** A player known only by name; the id is derived from the name. */
    protected Player(Level level, String name) {
        this(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** Creative mode: instabuild, invulnerable and flight on or off together. */
    public void setCreative(boolean creative) {
        abilities.f_35937_ = creative;
        abilities.invulnerable = creative;
    }

    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** isSecondaryUseActive: sneaking. */
    public boolean m_36341_() {
        return isShiftKeyDown();
    }

    /** isLocalPlayer: only the client's own player says yes. */
    public boolean m_7578_() {
        return false;
    }

    /** The client's own player is moved by this instance; server players by the server. */
    @Override
    public boolean m_6109_() {
        return m_7578_() || super.m_6109_();
    }

    /** On the server, a sneaking passenger gets off its vehicle (and stops sneaking). */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() != null && !m_9236_().f_46443_ && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        }
    }

    /** displayClientMessage: kept in the received messages. */
    public void m_5661_(Component message, boolean actionBar) {
        receivedMessages.add(new ReceivedMessage(message));
    }

    /** sendSystemMessage: kept in the received messages. */
    @Override
    public void m_213846_(Component message) {
        receivedMessages.add(new ReceivedMessage(message));
    }

    /** Returns the messages received so far and forgets them. */
    public List<ReceivedMessage> takeReceivedMessages() {
        List<ReceivedMessage> taken = new ArrayList<>(receivedMessages);
        receivedMessages.clear();
        return taken;
    }

    /** drop: the stack goes on the ground (kept in the dropped items list). */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack != null && !stack.m_41619_()) {
            droppedItems.add(stack);
        }
    }

    public List<ItemStack> getDroppedItems() {
        return Collections.unmodifiableList(droppedItems);
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getOffhand();
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.OFFHAND_SLOT, stack);
    }

    /** The stack worn or held in a slot: armour slots are inventory slots 36 (feet) to 39 (head). */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot.isArmor() ? inventory.m_8020_(armorSlot(slot)) : m_21120_(slot == EquipmentSlot.MAINHAND
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot.isArmor()) {
            inventory.setItem(armorSlot(slot), stack);
        } else {
            setItemInHand(slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, stack);
        }
    }

    private static int armorSlot(EquipmentSlot slot) {
        return Inventory.ARMOR_START + slot.ordinal() - EquipmentSlot.FEET.ordinal();
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return abilities.invulnerable || super.m_6673_(source);
    }
}
