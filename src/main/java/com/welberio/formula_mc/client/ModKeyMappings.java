/*
 * Declares eleven key bindings in one controls category and registers each of them when the mod
 * bus fires RegisterKeyMappingsEvent. Each binding pairs a translation key with a default GLFW
 * keyboard key. Other client code polls the static fields, as LapLeaderboardKeyHandler does with
 * LAP_LEADERBOARD.
 */
package com.welberio.formula_mc.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModKeyMappings {
    /**
     * Translation key for the category heading that groups these bindings.
     */
    public static final String CATEGORY_FORMULA = "key.categories.formula_mc";

    /**
     * The GLFW code is only the default and players can rebind it, so code should read the mapping
     * rather than the raw key.
     */
    public static final KeyMapping TOGGLE_ERS_MODE = new KeyMapping(
            "key.formula_mc.toggle_ers",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            CATEGORY_FORMULA
    );

    public static final KeyMapping ACTIVATE_ERS = new KeyMapping(
            "key.formula_mc.activate_ers",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_SHIFT,
            CATEGORY_FORMULA
    );

    public static final KeyMapping GEAR_UP = new KeyMapping(
            "key.formula_mc.gear_up",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_SPACE,
            CATEGORY_FORMULA
    );

    public static final KeyMapping START_CLUTCH = new KeyMapping(
            "key.formula_mc.start_clutch",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            CATEGORY_FORMULA
    );

    public static final KeyMapping GEAR_DOWN = new KeyMapping(
            "key.formula_mc.gear_down",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_CONTROL,
            CATEGORY_FORMULA
    );

    public static final KeyMapping TOGGLE_TRANSMISSION = new KeyMapping(
            "key.formula_mc.toggle_transmission",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            CATEGORY_FORMULA
    );

    public static final KeyMapping REMOVE_WHEEL = new KeyMapping(
            "key.formula_mc.remove_wheel",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            CATEGORY_FORMULA
    );

    /**
     * Polled every client tick by LapLeaderboardKeyHandler, which requests leaderboard data while
     * the key is held.
     */
    public static final KeyMapping LAP_LEADERBOARD = new KeyMapping(
            "key.formula_mc.lap_leaderboard",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB,
            CATEGORY_FORMULA
    );

    public static final KeyMapping TIRE_WEAR_HUD = new KeyMapping(
            "key.formula_mc.tire_wear_hud",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            CATEGORY_FORMULA
    );

    public static final KeyMapping REAR_VIEW_CAMERA = new KeyMapping(
            "key.formula_mc.rear_view_camera",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F6,
            CATEGORY_FORMULA
    );

    public static final KeyMapping TRACK_MAP = new KeyMapping(
            "key.formula_mc.track_map",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F7,
            CATEGORY_FORMULA
    );

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // A new mapping must also be registered here, or it is left out of the controls options.
        event.register(TOGGLE_ERS_MODE);
        event.register(ACTIVATE_ERS);
        event.register(GEAR_UP);
        event.register(START_CLUTCH);
        event.register(GEAR_DOWN);
        event.register(TOGGLE_TRANSMISSION);
        event.register(REMOVE_WHEEL);
        event.register(LAP_LEADERBOARD);
        event.register(TIRE_WEAR_HUD);
        event.register(REAR_VIEW_CAMERA);
        event.register(TRACK_MAP);
    }
}
