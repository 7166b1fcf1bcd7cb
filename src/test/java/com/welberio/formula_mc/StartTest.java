package com.welberio.formula_mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.ClientDriverRosterState;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.race.RaceSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The start: the mod booted in the stand-in host as the console start boots it. */
class StartTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
    }

    private static long ours(IForgeRegistry<?> registry) {
        return registry.getKeys().stream().filter(key -> key.getNamespace().equals(WelbeRio.MODID)).count();
    }

    @Test
    void loadRegistersEverything() {
        assertEquals(10, ours(ForgeRegistries.BLOCKS));
        assertEquals(50, ours(ForgeRegistries.ITEMS));
        assertEquals(4, ours(ForgeRegistries.SOUND_EVENTS));
        assertNotNull(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(WelbeRio.MODID, "formula_car")));
        List<Item> tab = ModItems.FORMULA_TAB.get().getDisplayItems().stream().map(ItemStack::m_41720_).toList();
        assertEquals(50, tab.size());
        assertEquals(ForgeRegistries.ITEMS.getValue(new ResourceLocation(WelbeRio.MODID, "formula_tire_hard")),
                tab.get(11));
        assertEquals(24, ModNetwork.CHANNEL.messageTypes().size());
    }

    @Test
    void configIsWrittenAndReadInRange() throws Exception {
        Path file = gameDir.resolve("config/formula_mc-common.toml");
        String written = Files.readString(file);
        for (String key : List.of("steerRampTime", "steerReturnTime", "telemetryLog", "carCollisionMassKg", "wetSoakTime")) {
            assertTrue(written.contains(key), key);
        }
        Files.writeString(file, written.replace("steerRampTime = 0.34", "steerRampTime = 0.5")
                .replace("wetSoakTime = 120.0", "wetSoakTime = 99999.0"));
        ModConfig.loadAll(gameDir.resolve("config"));
        assertEquals(0.5, FormulaConfig.STEER_RAMP_TIME.get());
        assertEquals(1200.0, FormulaConfig.WET_SOAK_TIME.get());
    }

    @Test
    void legacyIdsAreRemapped() {
        MissingMappingsEvent event = new MissingMappingsEvent()
                .addMissing(ForgeRegistries.Keys.ENTITY_TYPES, new ResourceLocation(WelbeRio.MODID, "formula1_car"))
                .addMissing(ForgeRegistries.Keys.ITEMS, new ResourceLocation(WelbeRio.MODID, "red_bull_helmet"))
                .addMissing(ForgeRegistries.Keys.ITEMS, new ResourceLocation(WelbeRio.MODID, "f1_tire_soft"))
                .addMissing(ForgeRegistries.Keys.ITEMS, new ResourceLocation(WelbeRio.MODID, "f1_tire_x"));
        MinecraftForge.EVENT_BUS.post(event);
        List<MissingMappingsEvent.Mapping<EntityType<?>>> cars = event.getAllMappings(ForgeRegistries.Keys.ENTITY_TYPES);
        assertEquals("formula_car", ForgeRegistries.ENTITY_TYPES.getKey(cars.get(0).getTarget()).m_135815_());
        List<MissingMappingsEvent.Mapping<Item>> items = event.getAllMappings(ForgeRegistries.Keys.ITEMS);
        assertEquals("racing_driver_helmet", ForgeRegistries.ITEMS.getKey(items.get(0).getTarget()).m_135815_());
        assertEquals("formula_tire_soft", ForgeRegistries.ITEMS.getKey(items.get(1).getTarget()).m_135815_());
        assertEquals(null, items.get(2).getTarget());
    }

    @Test
    void sessionStateIsClearedOnLogoutAndStop() {
        host.tick(1);
        assertFalse(ClientDriverRosterState.entries().isEmpty(), "the roster came with the login");
        RaceSession.setFormationLap(true);
        host.stop();
        assertTrue(ClientDriverRosterState.entries().isEmpty());
        assertFalse(RaceSession.isFormationLap());
    }
}
