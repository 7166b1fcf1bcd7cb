/*
 * Registers the operator-only /formula command tree when Forge builds the server command
 * dispatcher. Its subcommands give tire items and the race control key, open the race control
 * screen on the caller's client, and change or reset the shared RaceSession. Handlers that change
 * the mode update RaceSession first, reset every Formula car in each level, report to the source,
 * and then broadcast the race-control and race-start packets so clients get the new state.
 * Commands that need a player send a translated failure and return 0 when the source is not a
 * player.
 */
package com.welberio.formula_mc.command;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.network.ClientboundOpenRaceControlPacket;
import com.welberio.formula_mc.network.ClientboundRaceControlPacket;
import com.welberio.formula_mc.network.ClientboundRaceStartPacket;
import com.welberio.formula_mc.physics.TireCompound;
import com.welberio.formula_mc.race.RaceSession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaModCommands {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> giveTire = Commands.m_82127_("give_tire");
        // Free practice and qualification each have three aliases; q1 to q3 also switch to
        // qualification, through setQualificationStage.
        LiteralArgumentBuilder<CommandSourceStack> setMode = Commands.m_82127_("mode")
            .then(Commands.m_82127_("free_practice")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.FREE_PRACTICE)))
            .then(Commands.m_82127_("practice")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.FREE_PRACTICE)))
            .then(Commands.m_82127_("fp")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.FREE_PRACTICE)))
            .then(Commands.m_82127_("qualification")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.QUALIFICATION)))
            .then(Commands.m_82127_("qualifying")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.QUALIFICATION)))
            .then(Commands.m_82127_("quali")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.QUALIFICATION)))
            .then(Commands.m_82127_("q1")
                .executes(context -> setQualificationStage(context.getSource(), RaceSession.QualificationStage.Q1)))
            .then(Commands.m_82127_("q2")
                .executes(context -> setQualificationStage(context.getSource(), RaceSession.QualificationStage.Q2)))
            .then(Commands.m_82127_("q3")
                .executes(context -> setQualificationStage(context.getSource(), RaceSession.QualificationStage.Q3)))
            .then(Commands.m_82127_("race")
                .executes(context -> setMode(context.getSource(), RaceSession.Mode.RACE)))
            .then(Commands.m_82127_("status")
                .executes(context -> showMode(context.getSource())))
            .then(Commands.m_82127_("reset")
                .executes(context -> resetSession(context.getSource())));
        // There is one child per TireCompound, named by its key, so a new compound gets its
        // subcommand without further edits. Each lambda captures its own loop variable.
        for (TireCompound compound : TireCompound.values()) {
            giveTire.then(Commands.m_82127_(compound.key())
                .executes(context -> giveTire(context.getSource(), compound)));
        }

        // The permission level 2 check on the root covers every subcommand; give_admin_key and
        // admin are aliases of the race control entries.
        dispatcher.register(Commands.m_82127_("formula")
            .requires(source -> source.m_6761_(2))
            .then(giveTire)
            .then(Commands.m_82127_("give_race_control_key")
                .executes(context -> giveRaceControlKey(context.getSource())))
            .then(Commands.m_82127_("give_admin_key")
                .executes(context -> giveRaceControlKey(context.getSource())))
            .then(setMode)
            .then(Commands.m_82127_("race_control")
                .executes(context -> openRaceControl(context.getSource())))
            .then(Commands.m_82127_("admin")
                .executes(context -> openRaceControl(context.getSource()))));
    }

    private static int giveTire(CommandSourceStack source, TireCompound compound) {
        ServerPlayer player;
        try {
            // This throws when the source is not a player, such as the server console, and the
            // catch turns that into a failure result.
            player = source.m_81375_();
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.m_237115_("commands.formula_mc.give_tire.not_player"));
            return 0;
        }

        ItemStack stack = ModItems.stackOf(compound);
        boolean added = player.m_150109_().m_36054_(stack);
        // Adding to the inventory shrinks the stack by the amount stored, so this check drops the
        // stack when the add fails and drops any remainder when only part of it fits.
        if (!added || !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }

        // The name comes from the compound key; a key of soft would give
        // item.formula_mc.formula_tire_soft.
        Component tireName = Component.m_237115_("item.formula_mc.formula_tire_" + compound.key());
        // The true flag sends the feedback to other operators and to the server log as well, while
        // showMode passes false.
        source.m_288197_(
            () -> Component.m_237110_("commands.formula_mc.give_tire.success", tireName),
            true
        );
        return 1;
    }

    private static int giveRaceControlKey(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.m_237115_("commands.formula_mc.race_control.not_player"));
            return 0;
        }

        ItemStack stack = new ItemStack(ModItems.RACE_CONTROL_KEY.get());
        boolean added = player.m_150109_().m_36054_(stack);
        if (!added || !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
        source.m_288197_(
            () -> Component.m_237115_("commands.formula_mc.give_race_control_key.success"),
            true
        );
        return 1;
    }

    private static int openRaceControl(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.m_237115_("commands.formula_mc.race_control.not_player"));
            return 0;
        }

        // This only opens the screen on the client and leaves RaceSession unchanged.
        ClientboundOpenRaceControlPacket.sendTo(player);
        return 1;
    }

    private static int setMode(CommandSourceStack source, RaceSession.Mode mode) {
        RaceSession.setMode(mode);
        // Switching to qualification re-applies the current stage with the overworld game time, so
        // that stage is stamped with the moment of the switch.
        if (mode == RaceSession.Mode.QUALIFICATION) {
            RaceSession.setQualificationStage(
                RaceSession.qualificationStage(),
                source.m_81377_().m_129783_().m_46467_()
            );
        }
        // The cars are reset after the mode changes, and the count goes into the feedback message.
        int resetCars = resetAllCars(source);
        source.m_288197_(
            () -> Component.m_237110_("commands.formula_mc.mode.set", modeName(mode), resetCars),
            true
        );
        // Both broadcasts come after every state change, so the packets carry the new mode and the
        // reset cars.
        ClientboundRaceControlPacket.broadcast(source.m_81377_());
        ClientboundRaceStartPacket.broadcast(source.m_81377_());
        return 1;
    }

    private static int setQualificationStage(
        CommandSourceStack source,
        RaceSession.QualificationStage stage
    ) {
        // A stage implies qualification, so the mode is set first, and then the stage is stamped
        // with the overworld time.
        RaceSession.setMode(RaceSession.Mode.QUALIFICATION);
        RaceSession.setQualificationStage(stage, source.m_81377_().m_129783_().m_46467_());
        int resetCars = resetAllCars(source);
        source.m_288197_(
            () -> Component.m_237110_(
                "commands.formula_mc.qualification_stage.set",
                stage.key().toUpperCase(Locale.ROOT),
                resetCars
            ),
            true
        );
        ClientboundRaceControlPacket.broadcast(source.m_81377_());
        ClientboundRaceStartPacket.broadcast(source.m_81377_());
        return 1;
    }

    private static int showMode(CommandSourceStack source) {
        source.m_288197_(
            () -> Component.m_237110_(
                "commands.formula_mc.mode.status",
                modeName(RaceSession.mode())
            ),
            false
        );
        return 1;
    }

    private static int resetSession(CommandSourceStack source) {
        // This clears the results but keeps the current mode, and it broadcasts only the
        // race-control packet.
        RaceSession.clearResults();
        int resetCars = resetAllCars(source);
        source.m_288197_(
            () -> Component.m_237110_("commands.formula_mc.mode.reset", resetCars),
            true
        );
        ClientboundRaceControlPacket.broadcast(source.m_81377_());
        // The command returns the number of cars reset, so a world with no Formula cars gives 0.
        return resetCars;
    }

    private static Component modeName(RaceSession.Mode mode) {
        return Component.m_237115_("commands.formula_mc.mode." + mode.key());
    }

    private static int resetAllCars(CommandSourceStack source) {
        int count = 0;
        // Every loaded level is searched. The box spans ±30,000,000 horizontally and the full
        // build height of each level, so any loaded car is found wherever it stands.
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            for (FormulaCarEntity car : level.m_45976_(
                FormulaCarEntity.class,
                new AABB(
                    -30_000_000D,
                    level.m_141937_(),
                    -30_000_000D,
                    30_000_000D,
                    level.m_151558_(),
                    30_000_000D
                )
            )) {
                // Each car's lap session state and race start penalty are cleared, and each car
                // counts once toward the total.
                car.resetLapSessionState();
                car.clearRaceStartPenalty();
                count++;
            }
        }
        return count;
    }

    private FormulaModCommands() {
    }
}
