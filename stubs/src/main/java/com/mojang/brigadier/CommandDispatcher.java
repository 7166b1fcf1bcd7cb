// Plain stand-in of the host's API for this mod: CommandDispatcher (Brigadier).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree. {@link #execute} splits the input into words, walks literal nodes the
 * source may use ({@code requires}), and runs the command of the node the last word reached.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds (or merges) a top-level command. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /**
     * Runs {@code input} (without a leading slash) for {@code source} and returns the command's
     * result.
     *
     * @throws CommandSyntaxException when a word matches no usable node, or the last node reached
     *     has no command
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        boolean matchedAny = false;
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) {
                end = input.length();
            }
            String word = input.substring(cursor, end);
            CommandNode<S> child = node.getChild(word);
            if (word.isEmpty() || child == null || !child.canUse(source)) {
                throw new CommandSyntaxException(
                        matchedAny ? "Incorrect argument for command" : "Unknown command",
                        input, matchedAny ? cursor : 0);
            }
            node = child;
            matchedAny = true;
            cursor = end < input.length() ? end + 1 : end;
        }
        if (!matchedAny || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
