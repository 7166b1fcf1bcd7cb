// Plain stand-in of the host's API for this mod: Commands.
package net.minecraft.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/** The server's command dispatcher, with the game's own /gamemode, and the builder helper the mod's command tree uses. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(m_82127_("gamemode").requires(source -> source.m_6761_(2))
                .then(m_82127_("creative").executes(context -> gameMode(context.getSource(), true)))
                .then(m_82127_("survival").executes(context -> gameMode(context.getSource(), false))));
    }

    /** Plain: the player's abilities follow the game mode. */
    private static int gameMode(CommandSourceStack source, boolean creative) throws CommandSyntaxException {
        source.m_81375_().setCreative(creative);
        source.m_288197_(() -> Component.m_237113_("Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode"), true);
        return Command.SINGLE_SUCCESS;
    }

    /** A literal node builder. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Plain: runs a command line (a leading '/' is dropped) and returns its result. A line that does
     * not parse sends the error to the source as a failure and returns 0.
     */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
