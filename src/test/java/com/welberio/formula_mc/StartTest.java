/*
 * Boots the mod once in a Host under a temporary game directory and checks what start-up leaves
 * behind: registry entries in the mod's namespace, the creative tab, the network channel, the
 * written common config, loading of a world saved with older ids, and clearing of client roster
 * and race session state on logout and reopen. All tests share the one static host and game
 * directory, so the world, inventory and config edits made by one test are still there for
 * whichever test runs after it.
 */
package com.welberio.formula_mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.ClientDriverRosterState;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.race.RaceSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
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

    /**
     * Counts only registry keys whose namespace is the mod id, so vanilla entries are left out;
     * the totals below are exact, so adding or removing a registration changes them.
     */
    private static long ours(IForgeRegistry<?> registry) {
        return registry.getKeys().stream().filter(key -> key.getNamespace().equals(WelbeRio.MODID)).count();
    }

    @Test
    void loadRegistersEverything() {
        assertEquals(10, ours(ForgeRegistries.BLOCKS));
        assertEquals(50, ours(ForgeRegistries.ITEMS));
        assertEquals(4, ours(ForgeRegistries.SOUND_EVENTS));
        assertNotNull(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(WelbeRio.MODID, "formula_car")));
        // The tab's display items, in order; the check at index 11 fails if entries ahead of the
        // hard tyre are added, removed or reordered.
        List<Item> tab = ModItems.FORMULA_TAB.get().getDisplayItems().stream().map(ItemStack::m_41720_).toList();
        assertEquals(50, tab.size());
        assertEquals(ForgeRegistries.ITEMS.getValue(new ResourceLocation(WelbeRio.MODID, "formula_tire_hard")),
                tab.get(11));
        assertEquals(24, ModNetwork.CHANNEL.messageTypes().size());
    }

    @Test
    void configIsWrittenAndReadInRange() throws Exception {
        // The file must already exist after boot, written with its default values.
        Path file = gameDir.resolve("config/formula_mc-common.toml");
        String written = Files.readString(file);
        for (String key : List.of("steerRampTime", "steerReturnTime", "telemetryLog", "carCollisionMassKg", "wetSoakTime")) {
            assertTrue(written.contains(key), key);
        }
        // The replacements match the default text exactly; if a default changes, nothing is
        // replaced and the assertions fail. wetSoakTime is written as 99999.0 and read back as
        // 1200.0, so loading clamps it to an upper bound of 1200.0, while 0.5 for steerRampTime is
        // kept as written.
        Files.writeString(file, written.replace("steerRampTime = 0.34", "steerRampTime = 0.5")
                .replace("wetSoakTime = 120.0", "wetSoakTime = 99999.0"));
        // Reloads every config from the directory so the edited file takes effect without a
        // restart.
        ModConfig.loadAll(gameDir.resolve("config"));
        assertEquals(0.5, FormulaConfig.STEER_RAMP_TIME.get());
        assertEquals(1200.0, FormulaConfig.WET_SOAK_TIME.get());
    }

    @Test
    void legacyIdsAreRemapped() throws Exception {
        host.setBlock(new BlockPos(0, -1, 0), "track_block");
        host.give("car_ferrari", 1);
        host.useOn(new BlockPos(0, -1, 0), Direction.UP);
        for (String item : List.of("formula_tire_soft", "formula_tire_hard", "racing_driver_helmet")) {
            host.give(item, 1);
        }
        // Stopping the host saves the placed car and the three items to saves/world.json.
        host.stop();
        // An old world: the names the mod had before.
        Path save = gameDir.resolve("saves/world.json");
        Files.writeString(save, Files.readString(save).replace("formula_mc:formula_car", "formula_mc:formula1_car")
                .replace("formula_tire_soft", "f1_tire_soft").replace("formula_tire_hard", "f1_tire_x")
                .replace("racing_driver_helmet", "red_bull_helmet"));
        host.open("Dev", 4);
        Inventory inventory = host.player.m_150109_();
        List<String> items = IntStream.range(0, inventory.m_6643_()).mapToObj(inventory::m_8020_)
                .filter(stack -> !stack.m_41619_()).map(ItemStack::toString).toList();
        // The stack renamed to f1_tire_x does not come back, while f1_tire_soft and
        // red_bull_helmet load as their current items, one each.
        assertEquals(List.of("1 formula_mc:formula_tire_soft", "1 formula_mc:racing_driver_helmet"), items);
        // The car saved as formula1_car loads as a FormulaCarEntity.
        assertInstanceOf(FormulaCarEntity.class, host.nearestEntity());
    }

    @Test
    void sessionStateIsClearedOnLogoutAndStop() {
        // One tick after login is enough for the driver roster to reach the client.
        host.tick(1);
        assertFalse(ClientDriverRosterState.entries().isEmpty(), "the roster came with the login");
        host.logout();
        assertTrue(ClientDriverRosterState.entries().isEmpty());
        host.login("Dev", 4);
        // Set on the server just before reopening, the formation-lap flag must read false on the
        // reopened world.
        RaceSession.setFormationLap(true);
        host.reopen();
        assertFalse(RaceSession.isFormationLap());
    }
}
