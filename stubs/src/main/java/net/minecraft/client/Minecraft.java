// Plain stand-in of the host's API for this mod: Minecraft.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.Event;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * The client: its player and level (the host fills both), options and keys, the current screen,
 * sounds, textures, the camera, the entity renderers and the HUD overlays. The host sets the single
 * instance with {@link #setInstance}, ticks it with {@link #tick()} and draws a frame with
 * {@link #renderFrame}.
 */
public class Minecraft {
    /** Default GUI size: a 1920x1080 window at GUI scale 3. */
    public static final int DEFAULT_GUI_WIDTH = 640;
    public static final int DEFAULT_GUI_HEIGHT = 360;

    private static Minecraft instance;

    /** The client's player, or null before login. */
    public LocalPlayer f_91074_;
    /** The client level, or null before login. */
    public ClientLevel f_91073_;
    /** Options. */
    public final Options f_91066_ = new Options();
    /** The screen shown, or null. */
    public Screen f_91080_;
    /** Font. */
    public final Font f_91062_ = new Font();

    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Camera camera = new Camera();
    private final ForgeGui gui = new ForgeGui();
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();
    private final List<RegisterGuiOverlaysEvent.NamedOverlay> overlays = new ArrayList<>();
    private ClientPacketListener connection;
    private int guiWidth = DEFAULT_GUI_WIDTH;
    private int guiHeight = DEFAULT_GUI_HEIGHT;
    private int mouseX = -1;
    private int mouseY = -1;
    private Frame lastFrame;

    /** The client instance. */
    public static Minecraft m_91087_() {
        return instance;
    }

    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    /**
     * Shows a screen (null closes it): the old one is told it was removed; for a new one the held
     * key mappings are released (keys now go to the screen) and it is set up.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    /** Whether the game is paused: a screen that pauses is shown. */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    /** The connection to the server, or null when not logged in. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    // ---- keys ----

    /** A key goes down: a shown screen gets it, otherwise every mapping bound to it is pressed. */
    public void pressKey(int keyCode) {
        if (f_91080_ != null) {
            f_91080_.m_7933_(keyCode, 0, 0);
        } else {
            KeyMapping.setKeyDown(keyCode, true);
        }
    }

    /** A key goes up: every mapping bound to it is released. */
    public void releaseKey(int keyCode) {
        KeyMapping.setKeyDown(keyCode, false);
    }

    /** The mouse wheel turns: a shown screen gets it at the mouse position; true when it took it. */
    public boolean scrollMouse(double delta) {
        return f_91080_ != null && f_91080_.m_6050_(mouseX, mouseY, delta);
    }

    // ---- renderers and overlays ----

    /** Makes the renderers the event collected. */
    public void addEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> entry : event.getRenderers().entrySet()) {
            entityRenderers.put(entry.getKey(), entry.getValue().create(context));
        }
    }

    /** Takes the overlays the event collected, bottom first. */
    public void setGuiOverlays(RegisterGuiOverlaysEvent event) {
        overlays.clear();
        overlays.addAll(event.getOverlays());
    }

    // ---- tick and frame ----

    /** One client tick of the client's own parts: the shown screen and the sounds. */
    public void tick() {
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        soundManager.tick();
    }

    /** The game's own keys, taken early in the client tick: each F5 click moves the view on to the next camera type. */
    public void handleKeybinds() {
        while (f_91066_.keyTogglePerspective.m_90859_()) {
            CameraType[] types = CameraType.values();
            f_91066_.m_92157_(types[(f_91066_.m_92176_().ordinal() + 1) % types.length]);
        }
    }

    /**
     * Draws one frame. With a player, the camera follows it and the two viewport events are
     * handed to {@code poster} (the host posts them on the Forge bus) and their results kept;
     * every entity of the client level that has a renderer is rendered, and the armour players wear
     * (the camera's own player only when the view is not first person); in a level the HUD
     * overlays are drawn; then the shown screen. Returns what the frame drew.
     */
    public Frame renderFrame(float partialTick, Consumer<? super Event> poster) {
        double fov = f_91066_.getFov();
        if (f_91074_ != null) {
            camera.setup(f_91074_, partialTick);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(
                    camera, partialTick, camera.getYaw(), camera.getPitch(), camera.getRoll());
            poster.accept(angles);
            camera.setAngles(angles.getYaw(), angles.getPitch(), angles.getRoll());
            ViewportEvent.ComputeFov fovEvent = new ViewportEvent.ComputeFov(camera, partialTick, fov);
            poster.accept(fovEvent);
            fov = fovEvent.getFOV();
        }

        MultiBufferSource.Recorder buffers = new MultiBufferSource.Recorder();
        if (f_91073_ != null) {
            for (Entity entity : f_91073_.getAllEntities()) {
                EntityRenderer<?> renderer = entityRenderers.get(entity.getType());
                if (renderer != null) {
                    buffers.setSubject(entity.getType().getName() + " " + entity.m_19879_());
                    renderer.renderEntity(entity, partialTick, buffers);
                }
                if (entity instanceof Player player && (entity != f_91074_ || !f_91066_.m_92176_().m_90612_())) {
                    renderArmor(player, partialTick, buffers);
                }
            }
        }

        GuiGraphics graphics = new GuiGraphics();
        if (f_91073_ != null) {
            for (RegisterGuiOverlaysEvent.NamedOverlay overlay : overlays) {
                overlay.overlay().render(gui, graphics, partialTick, guiWidth, guiHeight);
            }
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        lastFrame = new Frame(graphics, buffers, camera.getPosition(), camera.getYaw(), camera.getPitch(), fov);
        return lastFrame;
    }

    /** The player model's armour layer: each worn piece drawn by the armour model its item gives. */
    private static void renderArmor(Player player, float partialTick, MultiBufferSource.Recorder buffers) {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.m_41619_() && IClientItemExtensions.of(stack).getHumanoidArmorModel(player, stack, slot,
                    new HumanoidModel<>()) instanceof GeoArmorRenderer<?> armor) {
                buffers.setSubject(player.getScoreboardName() + " " + slot.name().toLowerCase() + " armour");
                armor.render(new PoseStack(), buffers, partialTick);
            }
        }
    }

    /** The last frame drawn, or null. */
    public Frame getLastFrame() {
        return lastFrame;
    }

    /** What one frame drew: the GUI text, the model draws, and the view it used. */
    public record Frame(GuiGraphics gui, MultiBufferSource.Recorder buffers, net.minecraft.world.phys.Vec3 cameraPosition,
                        float yaw, float pitch, double fov) {
        /** The strings the HUD and screen drew, in order. */
        public List<String> texts() {
            return gui.getStrings();
        }
    }
}
