/*
 * Registers every item and the creative tab for the mod through two deferred registers, and offers
 * lookups for the per-compound tire items and per-skin car items. Block items wrap blocks from
 * ModBlocks, helmets and suits go through small factory methods, and tires and cars are registered
 * in loops over their enums and stored in enum maps. The tab icon and contents are read lazily
 * from these fields and maps, so lookups and the tab work only after ITEMS and CREATIVE_TABS have
 * fired their registry events.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.block.ModBlocks;
import com.welberio.formula_mc.entity.CarSkin;
import com.welberio.formula_mc.physics.TireCompound;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Every item registration for the mod lives here. */
public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "formula_mc");
    /**
     * Tabs are keyed by the vanilla registry key rather than a Forge registry, but go through the
     * same deferred mechanism.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "formula_mc");

    // Block items for the mod's blocks.
    public static final RegistryObject<Item> LAP_TIMER_BLOCK =
            ITEMS.register("lap_timer_block", () -> new BlockItem(ModBlocks.LAP_TIMER_BLOCK.get(),
                    new Item.Properties()));
    /**
     * Each block item calls ModBlocks get() inside its supplier, so the block must exist only when
     * the item registry event runs, not when this class loads.
     */
    public static final RegistryObject<Item> SECTOR_1_BLOCK =
            ITEMS.register("sector_1_block", () -> new BlockItem(ModBlocks.SECTOR_1_BLOCK.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> SECTOR_2_BLOCK =
            ITEMS.register("sector_2_block", () -> new BlockItem(ModBlocks.SECTOR_2_BLOCK.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> SECTOR_3_BLOCK =
            ITEMS.register("sector_3_block", () -> new BlockItem(ModBlocks.SECTOR_3_BLOCK.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> PIT_STOP_BLOCK =
            ITEMS.register("pit_stop_block", () -> new BlockItem(ModBlocks.PIT_STOP_BLOCK.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> PIT_STOP_LINE_BLOCK =
            ITEMS.register("pit_stop_line_block", () -> new BlockItem(
                    ModBlocks.PIT_STOP_LINE_BLOCK.get(), new Item.Properties()));
    public static final RegistryObject<Item> PIT_STOP_EXIT_BLOCK =
            ITEMS.register("pit_stop_exit_block", () -> new BlockItem(
                    ModBlocks.PIT_STOP_EXIT_BLOCK.get(), new Item.Properties()));
    public static final RegistryObject<Item> TRACK_BLOCK = ITEMS.register("track_block",
            () -> new BlockItem(ModBlocks.TRACK_BLOCK.get(), new Item.Properties()));
    public static final RegistryObject<Item> PIT_LANE_BLOCK =
            ITEMS.register("pit_lane_block", () -> new BlockItem(ModBlocks.PIT_LANE_BLOCK.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> TOOL_CABINET =
            ITEMS.register("tool_cabinet", () -> new BlockItem(ModBlocks.TOOL_CABINET.get(),
                    new Item.Properties()));
    /**
     * The race control key and the track map are limited to stacks of one.
     */
    public static final RegistryObject<Item> RACE_CONTROL_KEY =
            ITEMS.register("race_control_key", () -> new RaceControlKeyItem(
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> TRACK_MAP =
            ITEMS.register("track_map", () -> new TrackMapItem(new Item.Properties().m_41487_(1)));
    /**
     * Field order sets only the registration order; tab order comes from the helmet list below.
     */
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_ORANGE_BLACK =
            registerRacingHelmet("racing_driver_helmet_orange_black");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_RED =
            registerRacingHelmet("racing_driver_helmet_red");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_BLACK =
            registerRacingHelmet("racing_driver_helmet_black");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_CHARCOAL_WHITE =
            registerRacingHelmet("racing_driver_helmet_charcoal_white");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_GREEN =
            registerRacingHelmet("racing_driver_helmet_green");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_BLUE_PURPLE =
            registerRacingHelmet("racing_driver_helmet_blue_purple");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET =
            registerRacingHelmet("racing_driver_helmet");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_DARK_BLUE =
            registerRacingHelmet("racing_driver_helmet_dark_blue");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_WHITE_BLUE =
            registerRacingHelmet("racing_driver_helmet_white_blue");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_SILVER =
            registerRacingHelmet("racing_driver_helmet_silver");
    public static final RegistryObject<Item> RACING_DRIVER_HELMET_WHITE_RED =
            registerRacingHelmet("racing_driver_helmet_white_red");
    /**
     * Sets the creative-tab order for helmets, with the plain variant first and the rest in
     * declaration order; a new helmet field that is left out of this list is registered but never
     * shown in the tab.
     */
    private static final List<RegistryObject<Item>> RACING_DRIVER_HELMETS = List.of(
            RACING_DRIVER_HELMET, RACING_DRIVER_HELMET_ORANGE_BLACK, RACING_DRIVER_HELMET_RED,
            RACING_DRIVER_HELMET_BLACK, RACING_DRIVER_HELMET_CHARCOAL_WHITE,
            RACING_DRIVER_HELMET_GREEN, RACING_DRIVER_HELMET_BLUE_PURPLE,
            RACING_DRIVER_HELMET_DARK_BLUE, RACING_DRIVER_HELMET_WHITE_BLUE,
            RACING_DRIVER_HELMET_SILVER, RACING_DRIVER_HELMET_WHITE_RED);
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_ORANGE_BLACK =
            registerRacingSuit("racing_driver_suit_orange_black");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_RED =
            registerRacingSuit("racing_driver_suit_red");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_BLACK =
            registerRacingSuit("racing_driver_suit_black");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_CHARCOAL_WHITE =
            registerRacingSuit("racing_driver_suit_charcoal_white");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_GREEN =
            registerRacingSuit("racing_driver_suit_green");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_BLUE_PURPLE =
            registerRacingSuit("racing_driver_suit_blue_purple");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT =
            registerRacingSuit("racing_driver_suit");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_DARK_BLUE =
            registerRacingSuit("racing_driver_suit_dark_blue");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_WHITE_BLUE =
            registerRacingSuit("racing_driver_suit_white_blue");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_SILVER =
            registerRacingSuit("racing_driver_suit_silver");
    public static final RegistryObject<Item> RACING_DRIVER_SUIT_WHITE_RED =
            registerRacingSuit("racing_driver_suit_white_red");
    /**
     * Suits follow the same rule as helmets: the plain suit leads, and any suit missing here is
     * registered but absent from the tab.
     */
    private static final List<RegistryObject<Item>> RACING_DRIVER_SUITS = List.of(
            RACING_DRIVER_SUIT, RACING_DRIVER_SUIT_ORANGE_BLACK, RACING_DRIVER_SUIT_RED,
            RACING_DRIVER_SUIT_BLACK, RACING_DRIVER_SUIT_CHARCOAL_WHITE,
            RACING_DRIVER_SUIT_GREEN, RACING_DRIVER_SUIT_BLUE_PURPLE,
            RACING_DRIVER_SUIT_DARK_BLUE, RACING_DRIVER_SUIT_WHITE_BLUE,
            RACING_DRIVER_SUIT_SILVER, RACING_DRIVER_SUIT_WHITE_RED);

    // One item per tire compound and per car skin, registered in bulk so adding a TireCompound or
    // CarSkin entry needs no further changes here.
    private static final Map<TireCompound, RegistryObject<Item>> TIRES =
            new EnumMap<>(TireCompound.class);
    /**
     * Both maps are filled in the static block below during class initialisation, before tire() or
     * car() can read them.
     */
    private static final Map<CarSkin, RegistryObject<Item>> CARS =
            new EnumMap<>(CarSkin.class);
    static {
        // Registry names come from the compound key, so a key x gives formula_tire_x, and each
        // tire stacks to four. Each loop iteration has its own compound variable, which lets the
        // supplier capture it. Two compounds with the same key would make the second register call
        // throw on the duplicate name.
        for (TireCompound compound : TireCompound.values()) {
            RegistryObject<Item> obj = ITEMS.register("formula_tire_" + compound.key(),
                    () -> new FormulaTireItem(
                            new Item.Properties().m_41487_(4), compound));
            TIRES.put(compound, obj);
        }
        for (CarSkin skin : CarSkin.values()) {
            // Cars register as car_ plus the skin key, so RED_BULL becomes car_red_bull, and each
            // car stacks to one.
            RegistryObject<Item> obj = ITEMS.register("car_" + skin.key(),
                    () -> new CarItem(
                            new Item.Properties().m_41487_(1), skin));
            CARS.put(skin, obj);
        }
    }

    /**
     * The icon and contents are suppliers, so car() and tire() run when the game asks for them
     * rather than when this class loads.
     */
    public static final RegistryObject<CreativeModeTab> FORMULA_TAB =
            CREATIVE_TABS.register("formula_mc",
                    () -> CreativeModeTab.builder()
                            .m_257941_(Component.m_237115_("itemGroup.formula_mc"))
                            .m_257737_(() -> new ItemStack(car(CarSkin.defaultSkin())))
                            .m_257501_((params, output) -> {
                                // Tab order is cars by skin ordinal, then tires by compound
                                // ordinal, then blocks and tools, then helmets and suits; moving
                                // these calls moves the entries in the tab.
                                for (CarSkin skin : CarSkin.values()) {
                                    output.m_246326_(car(skin));
                                }
                                for (TireCompound compound : TireCompound.values()) {
                                    output.m_246326_(tire(compound));
                                }
                                output.m_246326_(LAP_TIMER_BLOCK.get());
                                output.m_246326_(SECTOR_1_BLOCK.get());
                                output.m_246326_(SECTOR_2_BLOCK.get());
                                output.m_246326_(SECTOR_3_BLOCK.get());
                                output.m_246326_(PIT_STOP_BLOCK.get());
                                output.m_246326_(PIT_STOP_LINE_BLOCK.get());
                                output.m_246326_(PIT_STOP_EXIT_BLOCK.get());
                                output.m_246326_(TRACK_BLOCK.get());
                                output.m_246326_(PIT_LANE_BLOCK.get());
                                output.m_246326_(TOOL_CABINET.get());
                                output.m_246326_(RACE_CONTROL_KEY.get());
                                output.m_246326_(TRACK_MAP.get());
                                for (RegistryObject<Item> racingHelmet : RACING_DRIVER_HELMETS) {
                                    output.m_246326_(racingHelmet.get());
                                }
                                for (RegistryObject<Item> racingSuit : RACING_DRIVER_SUITS) {
                                    output.m_246326_(racingSuit.get());
                                }
                            })
                            .m_257652_());

    private ModItems() {}

    /**
     * The item id is passed both as the registry name and as a constructor argument, so the two
     * always match.
     */
    private static RegistryObject<Item> registerRacingHelmet(String itemId) {
        return ITEMS.register(itemId,
                () -> new RacingDriverHelmetItem(itemId, new Item.Properties().m_41487_(1)));
    }

    /**
     * Suits pair their id with their registry name in the same way.
     */
    private static RegistryObject<Item> registerRacingSuit(String itemId) {
        return ITEMS.register(itemId,
                () -> new RacingDriverSuitItem(itemId, new Item.Properties().m_41487_(1)));
    }

    /**
     * A null compound makes the EnumMap return null, so this call then throws; if the item
     * registry has not fired yet, the RegistryObject get() fails instead.
     */
    public static Item tire(TireCompound compound) {
        return TIRES.get(compound).get();
    }

    public static Item car(CarSkin skin) {
        return CARS.get(skin).get();
    }

    /**
     * Builds a new one-item stack on each call.
     */
    public static ItemStack stackOf(TireCompound compound) {
        return new ItemStack(tire(compound));
    }
}
