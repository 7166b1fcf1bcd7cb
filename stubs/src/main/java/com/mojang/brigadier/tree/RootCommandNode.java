// Plain stand-in of the host's API for this mod: RootCommandNode (Brigadier).
package com.mojang.brigadier.tree;

/** The nameless root whose children are the registered commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
