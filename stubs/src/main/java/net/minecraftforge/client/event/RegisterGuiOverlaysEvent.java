// Plain stand-in of the host's API for this mod: RegisterGuiOverlaysEvent.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

/**
 * Fired on the mod bus so mods add HUD overlays. The list starts with the vanilla overlays; each
 * overlay is drawn in list order, so later ones are drawn above earlier ones.
 */
public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    private final String modId;
    private final List<NamedOverlay> overlays = new ArrayList<>();

    /** @param modId namespace of the ids mods register through this event */
    public RegisterGuiOverlaysEvent(String modId) {
        this.modId = modId;
        for (VanillaGuiOverlay vanilla : VanillaGuiOverlay.values()) {
            overlays.add(new NamedOverlay(vanilla.id(), vanilla.type()));
        }
    }

    /** Adds an overlay drawn just above the overlay with id {@code other} (on top if unknown). */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath(modId, id);
        for (NamedOverlay existing : overlays) {
            if (existing.id().equals(key)) {
                throw new IllegalStateException("Overlay already registered: " + key);
            }
        }
        int at = overlays.size();
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).id().equals(other)) {
                at = i + 1;
                break;
            }
        }
        overlays.add(at, new NamedOverlay(key, overlay));
    }

    /** Every overlay, bottom first. */
    public List<NamedOverlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    /** One overlay and its id. */
    public record NamedOverlay(ResourceLocation id, IGuiOverlay overlay) {
    }
}
