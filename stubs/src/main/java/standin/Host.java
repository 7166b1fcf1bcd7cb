// Plain stand-in of the host program (Minecraft with Forge) for this mod: boots the mod as the
// loader would, runs one integrated server and one client in this JVM, and does the player's actions.
package standin;

import com.mojang.authlib.GameProfile;
import com.welberio.formula_mc.WelbeRio;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/** The stand-in host: one mod, one server with an overworld, one client and its player. */
public final class Host {
    public final Path gameDir;
    public final EventBus modBus = new EventBus("mod");
    /** The server, its overworld and the client's copy: new each time the world is opened. */
    public MinecraftServer server = new MinecraftServer();
    public ServerLevel level;
    public final Minecraft client = new Minecraft();
    public ClientLevel clientLevel = new ClientLevel();
    /** The client's player on the server, and its copy on the client. */
    public ServerPlayer player;
    public LocalPlayer localPlayer;
    /** The saved inventories of the players who have not logged in since the world was opened. */
    private Map<String, Map<Integer, ItemStack>> inventories;

    private Host(Path gameDir) {
        this.gameDir = gameDir;
        this.level = new ServerLevel(server, Level.OVERWORLD);
    }

    /** Boots the mod as Forge would, starts the server and logs one player in. */
    public static Host boot(Path gameDir) {
        Host host = new Host(gameDir);
        host.loadMod();
        host.startServer();
        host.login("Dev", 4);
        return host;
    }

    private void loadMod() {
        Minecraft.setInstance(client);
        FMLJavaModLoadingContext.setModEventBus(modBus);
        new WelbeRio();
        for (Class<?> type : modClasses()) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && List.of(sub.value()).contains(FMLEnvironment.dist)) {
                sub.bus().bus().get().register(type);
            }
        }
        ForgeRegistries.fireRegistration(modBus);
        modBus.post(new RegisterKeyMappingsEvent(client.f_91066_));
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        client.addEntityRenderers(renderers);
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(WelbeRio.MODID);
        modBus.post(overlays);
        client.setGuiOverlays(overlays);
        ModConfig.loadAll(gameDir.resolve("config"));
    }

    /** Every class of the mod, found beside WelbeRio's class file or in its jar. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> found = new ArrayList<>();
        try {
            Path root = Path.of(WelbeRio.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isDirectory(root)) {
                root = java.nio.file.FileSystems.newFileSystem(root).getPath("/");
            }
            Path base = root;
            try (Stream<Path> files = Files.walk(root.resolve("com/welberio/formula_mc"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = base.relativize(file).toString().replace('\\', '/');
                    if (name.endsWith(".class")) {
                        found.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'),
                                false, WelbeRio.class.getClassLoader()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void startServer() {
        server.addLevel(level);
        inventories = WorldSave.read(level, gameDir);
        LocalConnection.setServer(server);
        server.registerCommands();
        level.blocks().forEach(clientLevel::setBlock);
        client.f_91073_ = clientLevel;
    }

    /** Logs the client in as a new player with that permission level. */
    public void login(String name, int permissionLevel) {
        if (player != null) {
            throw new IllegalStateException("Already logged in: logout first");
        }
        player = join(name, permissionLevel);
        localPlayer = new LocalPlayer(clientLevel, name);
        localPlayer.setId(player.m_19879_());
        localPlayer.setUUID(player.m_20148_());
        localPlayer.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        localPlayer.setPermissionLevel(permissionLevel);
        clientLevel.m_7967_(localPlayer);
        client.f_91074_ = localPlayer;
        client.setConnection(new ClientPacketListener());
        LocalConnection.connect(server, player);
        // The client handles the login before the packets the server sends on PlayerLoggedInEvent.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        server.m_6846_().placeNewPlayer(player);
        mirror(); // the client gets the level's entities and its inventory
    }

    /** A player on the server with no client of its own (a second driver or an official). */
    public ServerPlayer join(String name, int permissionLevel) {
        return join(name, permissionLevel, new Vec3(0.5, 0, 0.5));
    }

    /** A player with no client of its own joins the server at that place. */
    public ServerPlayer join(String name, int permissionLevel, Vec3 at) {
        ServerPlayer joined = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        joined.setPermissionLevel(permissionLevel);
        joined.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        inventories.getOrDefault(name, Map.of()).forEach(joined.m_150109_()::setItem);
        inventories.remove(name);
        level.m_7967_(joined);
        if (player != null) {
            server.m_6846_().placeNewPlayer(joined);
        }
        return joined;
    }

    /** A player with no client of its own leaves the server. */
    public void leave(ServerPlayer left) {
        server.m_6846_().remove(left);
        left.m_146870_();
    }

    /** The client's player leaves: both sides see it log out. */
    public void logout() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.m_91152_(null);
        client.setConnection(null);
        LocalConnection.disconnect();
        server.m_6846_().remove(player);
        player.m_146870_();
        clientLevel.removeEntity(localPlayer);
        client.f_91074_ = null;
        player = null;
    }

    /** Saves the world in the game folder and stops the server (ServerStoppedEvent). */
    public void stop() {
        if (!server.isStopped()) {
            WorldSave.write(level, gameDir);
        }
        if (client.f_91074_ != null) {
            logout();
        }
        server.stop();
    }

    /** Save and Quit, then open the world again as the same player. */
    public void reopen() {
        String name = player.m_36316_().getName();
        int permissionLevel = player.getPermissionLevel();
        stop();
        open(name, permissionLevel);
    }

    /** Opens the saved world after {@link #stop()}: a new server starts from the save and the client logs in. */
    public void open(String name, int permissionLevel) {
        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD);
        clientLevel = new ClientLevel();
        startServer();
        login(name, permissionLevel);
    }

    // ── The tick loop ────────────────────────────────────────────────────────

    /** Runs that many game ticks: the server, then the client's copy of it, then the client. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            mirror();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            client.handleKeybinds();
            clientLevel.advanceTime();
            clientLevel.tickEntities();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            client.tick();
            for (KeyMapping mapping : KeyMapping.all()) {
                while (mapping.m_90859_()) {
                    // clicks nobody read this tick are dropped, as the game does
                }
            }
        }
    }

    /** Copies what the server's level holds to the client's, as the game's packets would. */
    public void mirror() {
        clientLevel.setGameTime(level.m_46467_());
        clientLevel.setWeather(level.isRaining(), level.isThundering());
        Set<Integer> alive = new HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            alive.add(entity.m_19879_());
            Entity copy = clientLevel.m_6815_(entity.m_19879_());
            if (copy == null) {
                copy = entity instanceof Player other ? new RemotePlayer(clientLevel, other.m_36316_())
                        : entity.getType().m_20615_(clientLevel);
                copy.setId(entity.m_19879_());
                copy.setUUID(entity.m_20148_());
                copy.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                copy.setRot(entity.m_146908_(), entity.getXRot());
                copy.setOldPosAndRot();
                copy.getEntityData().applyValues(entity.getEntityData().getAllValues());
                entity.getEntityData().takeDirtyValues();
                clientLevel.m_7967_(copy);
            } else {
                copy.getEntityData().applyValues(entity.getEntityData().takeDirtyValues());
                // What this client moves itself (its player, the car it drives) keeps its own position.
                if (!copy.m_6109_()) {
                    copy.m_6453_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                            entity.m_146908_(), entity.getXRot(), 3, false);
                }
            }
        }
        for (Entity entity : level.getAllEntities()) {
            Entity copy = clientLevel.m_6815_(entity.m_19879_());
            if (copy == null) {
                continue;
            }
            Entity vehicle = entity.m_20202_() == null ? null : clientLevel.m_6815_(entity.m_20202_().m_19879_());
            if (copy.m_20202_() != vehicle) {
                if (copy.m_20202_() != null) {
                    copy.stopRiding();
                }
                if (vehicle != null) {
                    copy.startRiding(vehicle, true);
                }
            }
        }
        for (Entity copy : clientLevel.getAllEntities()) {
            if (!alive.contains(copy.m_19879_())) {
                copy.m_146870_();
                clientLevel.removeEntity(copy);
            }
        }
        if (player != null && localPlayer != null) {
            Inventory from = player.m_150109_();
            Inventory to = localPlayer.m_150109_();
            for (int slot = 0; slot < from.m_6643_(); slot++) {
                to.setItem(slot, from.m_8020_(slot).copy());
            }
            to.selected = from.selected;
            localPlayer.m_150110_().f_35937_ = player.m_150110_().f_35937_;
        }
    }

    // ── The player's actions ─────────────────────────────────────────────────

    /** Runs a command line as the client's player; returns the command's result. */
    public int command(String line) {
        return server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(server, player), line);
    }

    /** Runs a command line from the server console. */
    public int consoleCommand(String line) {
        return server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /** Puts an item into the player's selected hotbar slot (the inventory when it is taken). */
    public ItemStack give(String itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(id(itemId));
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + itemId);
        }
        ItemStack stack = new ItemStack(item, count);
        Inventory inventory = player.m_150109_();
        if (inventory.getSelected().m_41619_()) {
            inventory.setItem(inventory.selected, stack);
        } else {
            inventory.m_36054_(stack);
        }
        mirror();
        return stack;
    }

    /** Selects a hotbar slot (0..8), as the number keys or the mouse wheel do. */
    public void select(int slot) {
        player.m_150109_().selected = slot;
        mirror();
    }

    /** The tooltip lines the held item shows when hovered, below its name. */
    public List<String> tooltip() {
        List<Component> lines = new ArrayList<>();
        ItemStack stack = localPlayer.m_21120_(InteractionHand.MAIN_HAND);
        if (!stack.m_41619_()) {
            stack.m_41720_().m_7373_(stack, clientLevel, lines, TooltipFlag.NORMAL);
        }
        return lines.stream().map(Component::getString).toList();
    }

    /** Sets a block (its default state) on both sides. */
    public void setBlock(BlockPos pos, String blockId) {
        Block block = ForgeRegistries.BLOCKS.getValue(id(blockId));
        if (block == null) {
            throw new IllegalArgumentException("Unknown block " + blockId);
        }
        BlockState state = block.m_49966_();
        level.setBlock(pos, state);
        clientLevel.setBlock(pos, state);
    }

    /** Uses the held item (or the bare hand) on a block's face: on the client, then on the server. */
    public InteractionResult useOn(BlockPos pos, Direction face) {
        useOn(localPlayer, clientLevel, pos, face);
        InteractionResult result = useOn(player, level, pos, face);
        mirror();
        return result;
    }

    /** A joined player (no client of its own) uses its held item on a block's face, on the server. */
    public InteractionResult useOn(ServerPlayer user, BlockPos pos, Direction face) {
        return useOn(user, level, pos, face);
    }

    private static InteractionResult useOn(Player user, Level in, BlockPos pos, Direction face) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = user.m_21120_(hand);
        BlockHitResult hit = new BlockHitResult(face, pos);
        if (!user.isShiftKeyDown() || stack.m_41619_()) {
            BlockState state = in.m_8055_(pos);
            InteractionResult result = state.m_60734_().m_6227_(state, in, pos, user, hand, hit);
            if (result.consumesAction()) {
                return result;
            }
        }
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(in, user, hand, stack, hit));
        return result.consumesAction() ? result : useItem(user, in);
    }

    /** Uses the held item in the air: on the client, then on the server. */
    public InteractionResult useItem() {
        useItem(localPlayer, clientLevel);
        InteractionResult result = useItem(player, level);
        mirror();
        return result;
    }

    private static InteractionResult useItem(Player user, Level in) {
        ItemStack stack = user.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        return stack.m_41720_().m_7203_(in, user, InteractionHand.MAIN_HAND).getResult();
    }

    /** Uses (right-clicks) an entity: its client copy, then the server's. */
    public InteractionResult useEntity(Entity target) {
        Entity copy = clientLevel.m_6815_(target.m_19879_());
        if (copy != null) {
            copy.m_6096_(localPlayer, InteractionHand.MAIN_HAND);
        }
        InteractionResult result = target.m_6096_(player, InteractionHand.MAIN_HAND);
        mirror();
        return result;
    }

    /** The entity nearest the player (players left out), or null. */
    public Entity nearestEntity() {
        Entity best = null;
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Player) && (best == null
                    || entity.m_20280_(player) < best.m_20280_(player))) {
                best = entity;
            }
        }
        return best;
    }

    /** Holds or lets go of the sneak key. */
    public void sneak(boolean down) {
        player.setShiftKeyDown(down);
        localPlayer.setShiftKeyDown(down);
    }

    /**
     * Presses or releases a key mapping by name ("gear_up", "key.forward", "key.togglePerspective", ...).
     * Its key goes through the client's keyboard: while a screen is open a press goes to the screen.
     */
    public void key(String mapping, boolean down) {
        KeyMapping key = KeyMapping.byName(mapping);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key mapping " + mapping);
        }
        if (down) {
            client.pressKey(key.getKey());
        } else {
            client.releaseKey(key.getKey());
        }
    }

    /** Turns the player as the mouse does (pitch kept within ±90); the client sends its rotation to the server. */
    public void look(float yaw, float pitch) {
        float clamped = Mth.m_14036_(pitch, -90.0F, 90.0F);
        localPlayer.setRot(yaw, clamped);
        player.setRot(yaw, clamped);
    }

    /** The Escape key, sent as the game does: to the open screen (whose default closes it). */
    public void escape() {
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        client.releaseKey(GLFW.GLFW_KEY_ESCAPE);
    }

    /** Turns the mouse wheel over the open screen by that many notches (up when positive); true when it took one. */
    public boolean scroll(int notches) {
        boolean taken = false;
        for (int i = 0; i < Math.abs(notches); i++) {
            taken |= client.scrollMouse(Math.signum(notches));
        }
        return taken;
    }

    /** Clicks the first button of the current screen with that label; true when it was pressed. */
    public boolean click(String label) {
        return click(label, 1).equals("clicked");
    }

    /**
     * Clicks the nth (from 1) visible button with that label at its centre, through the screen's mouse
     * click: "clicked", "inactive button", "click not taken" (another part of the screen took it) or
     * "no such button".
     */
    public String click(String label, int n) {
        Button button = client.f_91080_ == null ? null : client.f_91080_.findButton(label, n);
        if (button == null) {
            return "no such button";
        }
        int presses = button.getPresses();
        client.f_91080_.m_6375_(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
        return button.getPresses() > presses ? "clicked" : button.f_93623_ ? "click not taken" : "inactive button";
    }

    /** Draws one frame; returns the text the HUD and the screen drew. */
    public List<String> render() {
        return client.renderFrame(1.0f, MinecraftForge.EVENT_BUS::post).texts();
    }

    /**
     * Draws one frame; returns what the player sees and hears: the text drawn ("| "), the camera
     * ("@ " type, position, yaw, pitch, FOV), each sound playing ("~ " id, volume, pitch) and each
     * model drawn ("# " entity or armour piece, texture, bones shown).
     */
    public List<String> hud() {
        Minecraft.Frame frame = client.renderFrame(1.0f, MinecraftForge.EVENT_BUS::post);
        List<String> lines = new ArrayList<>();
        frame.texts().forEach(text -> lines.add("| " + text));
        if (client.f_91074_ != null) {
            Vec3 at = frame.cameraPosition();
            lines.add(String.format(Locale.ROOT, "@ %s at %.2f %.2f %.2f yaw %.1f pitch %.1f fov %.1f",
                    client.f_91066_.m_92176_(), at.f_82479_, at.f_82480_, at.f_82481_, frame.yaw(), frame.pitch(), frame.fov()));
        }
        for (SoundInstance sound : client.m_91106_().getPlaying()) {
            lines.add(String.format(Locale.ROOT, "~ %s volume %.2f pitch %.2f",
                    sound.getSoundEvent().getLocation(), sound.getVolume(), sound.getPitch()));
        }
        for (MultiBufferSource.Draw draw : frame.buffers().getDraws()) {
            lines.add("# " + draw.subject() + ": " + draw.renderType().getTexture() + " " + draw.bones());
        }
        return lines;
    }

    /** The messages the client's player received since the last call. */
    public List<String> messages() {
        List<String> texts = new ArrayList<>();
        for (Player receiver : player == null ? List.<Player>of() : List.of(player, localPlayer)) {
            for (Player.ReceivedMessage message : receiver.takeReceivedMessages()) {
                texts.add(message.text().getString());
            }
        }
        return texts;
    }

    /** The player online under that name, or null. */
    public ServerPlayer online(String name) {
        return server.m_6846_().m_11314_().stream()
                .filter(online -> online.m_36316_().getName().equals(name)).findFirst().orElse(null);
    }

    private static ResourceLocation id(String name) {
        return name.contains(":") ? ResourceLocation.m_135820_(name) : new ResourceLocation(WelbeRio.MODID, name);
    }
}
