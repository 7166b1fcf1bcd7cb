// Plain stand-in of the host's API for this mod: NetworkRegistry.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Makes channels and keeps the list of them. */
public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    /**
     * A name that is already registered is added again in this stub, whereas Forge throws
     * IllegalArgumentException for a duplicate channel name.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion,
                clientAcceptedVersions, serverAcceptedVersions);
        synchronized (CHANNELS) {
            CHANNELS.add(channel);
        }
        return channel;
    }

    public static List<SimpleChannel> channels() {
        synchronized (CHANNELS) {
            return Collections.unmodifiableList(new ArrayList<>(CHANNELS));
        }
    }
}
