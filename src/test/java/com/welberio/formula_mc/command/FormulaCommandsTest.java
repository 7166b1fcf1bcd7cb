/*
 * Runs the /formula subcommands through a Host as the host's player, as the console, and as other
 * players joined with levels 2 and 0, checking the command results, chat replies, inventories, and
 * the race session and client state the commands change. One Ferrari is placed in boot() and
 * shared by every test, which is why each reset reports "1 cars reset". host.messages() is called
 * before commands to clear earlier chat, so that the list read afterwards holds only the replies
 * of the commands being checked.
 */
package com.welberio.formula_mc.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.AdminRaceControlScreen;
import com.welberio.formula_mc.client.ClientRaceControlState;
import com.welberio.formula_mc.client.ClientRaceStartState;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.network.ClientboundRaceStartPacket;
import com.welberio.formula_mc.race.RaceSession;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The /formula commands, typed by the player, the console and a player without permission. */
class FormulaCommandsTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static FormulaCarEntity car;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        host.setBlock(new BlockPos(0, -1, 0), "minecraft:stone");
        host.give("car_ferrari", 1);
        host.useOn(new BlockPos(0, -1, 0), Direction.UP);
        car = (FormulaCarEntity) host.nearestEntity();
        host.messages();
    }

    /**
     * Sums stack sizes over every slot whose item's registry path equals itemId; the namespace is
     * not compared.
     */
    private static int count(Inventory inventory, String itemId) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_().equals(itemId)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    @Test
    void giveCommandsFillTheInventoryOrDropAndNeedAPlayer() {
        host.messages();
        // A command that succeeds returns 1.
        assertEquals(1, host.command("/formula give_tire inter"));
        assertEquals(List.of("Gave Intermediate Tire"), host.messages());
        assertEquals(1, count(host.player.m_150109_(), "formula_tire_inter"));
        // Both commands give the same race_control_key item with the same reply, so the count is 2
        // after one of each.
        host.command("/formula give_race_control_key");
        host.command("/formula give_admin_key");
        assertEquals(2, count(host.player.m_150109_(), "race_control_key"));
        assertEquals(List.of("Gave a Race Control Key", "Gave a Race Control Key"), host.messages());

        // A level-2 player with every slot filled: give_tire still returns 1, and the tyre ends up
        // among the player's dropped items.
        ServerPlayer full = host.join("Full", 2);
        for (int slot = 0; slot < full.m_150109_().m_6643_(); slot++) {
            full.m_150109_().setItem(slot, new ItemStack(ModItems.RACE_CONTROL_KEY.get()));
        }
        // performPrefixedCommand takes the command text without the leading slash.
        CommandSourceStack source = CommandSourceStack.forPlayer(host.server, full);
        assertEquals(1, host.server.getCommands().performPrefixedCommand(source, "formula give_tire wet"));
        assertEquals("formula_tire_wet",
                ForgeRegistries.ITEMS.getKey(full.getDroppedItems().get(0).m_41720_()).m_135815_());

        // The console has no player to receive the tyre, so the command returns 0 and reports why
        // in the console's last message.
        assertEquals(0, host.consoleCommand("formula give_tire hard"));
        List<Component> console = host.server.getConsoleMessages();
        assertEquals("Only a player can receive tires", console.get(console.size() - 1).getString());
    }

    @Test
    void modeResetsCarsAndReachesTheClient() {
        host.messages();
        // Starts the car's lap timer, adds a penalty and lights a broadcast race start, so the
        // mode command below has state to clear.
        car.onLapTimerBlock(new BlockPos(0, -1, 0));
        car.addPenaltyTicks(100);
        RaceSession.setMode(RaceSession.Mode.RACE);
        RaceSession.startRaceLights(host.level.m_46467_());
        ClientboundRaceStartPacket.broadcast(host.server);
        // One tick delivers the start packet, which locks the client's start.
        host.tick(1);
        assertTrue(car.isLapTimerRunning());
        assertTrue(ClientRaceStartState.isStartLocked(host.client));

        // Setting the mode, here the same race mode again, resets each car: timer stopped, penalty
        // back to 0, and the cleared start sent to the client.
        assertEquals(1, host.command("/formula mode race"));
        assertEquals(List.of("Session mode set to Race (1 cars reset)"), host.messages());
        assertFalse(car.isLapTimerRunning());
        assertEquals(0, car.getPenaltyTicks());
        assertFalse(ClientRaceStartState.isStartLocked(host.client), "the cleared start reached the client");

        // A qualification stage is given as a mode argument; it sets the mode to qualification and
        // the stage to q3, both seen on the client.
        host.command("/formula mode q3");
        assertEquals(List.of("Qualification stage set to Q3 (1 cars reset)"), host.messages());
        assertEquals("qualification", ClientRaceControlState.modeKey());
        assertEquals("q3", ClientRaceControlState.qualificationStageKey());

        ServerPlayer guest = host.join("Guest", 0);
        // For a level-0 player the command returns 0, the mode stays qualification, and the reply
        // starts with "Unknown command".
        assertEquals(0, host.server.getCommands().performPrefixedCommand(
                CommandSourceStack.forPlayer(host.server, guest), "formula mode race"));
        assertEquals(RaceSession.Mode.QUALIFICATION, RaceSession.mode());
        assertTrue(guest.takeReceivedMessages().get(0).text().getString().startsWith("Unknown command"));
    }

    @Test
    void statusAndResetKeepTheModeAndClearResults() {
        host.command("/formula mode race");
        // A recorded result so that reset has something to clear.
        RaceSession.recordDriverResult(UUID.randomUUID(), "Dev", 1200, 1200, 1);
        host.messages();
        assertEquals(1, host.command("/formula mode status"));
        // status only reports the mode; reset clears results and resets cars but leaves the mode
        // at Race.
        assertEquals(1, host.command("/formula mode reset"));
        assertEquals(List.of("Current session mode: Race", "Session results cleared (1 cars reset)"),
                host.messages());
        assertTrue(RaceSession.results().isEmpty());
        assertEquals(RaceSession.Mode.RACE, RaceSession.mode());
    }

    @Test
    void raceControlOpensTheScreenAndTyposAreRefused() {
        // Opens the admin race-control screen on the client; the next line closes it so the alias
        // can open it again.
        assertEquals(1, host.command("/formula race_control"));
        assertInstanceOf(AdminRaceControlScreen.class, host.client.f_91080_);
        host.client.m_91152_(null);
        // The admin alias opens the same screen, seen by its "Race Control" title in the rendered
        // frame.
        assertEquals(1, host.command("/formula admin"));
        assertTrue(host.render().contains("Race Control"));

        host.messages();
        // An unknown compound fails argument parsing, so the command returns 0 with an argument
        // error.
        assertEquals(0, host.command("/formula give_tire supersoft"));
        assertTrue(host.messages().get(0).startsWith("Incorrect argument for command"));
    }
}
