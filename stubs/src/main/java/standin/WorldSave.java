// Plain stand-in of the host program (Minecraft with Forge) for this mod: the saved world, as JSON in
// the game folder, and the loader's MissingMappingsEvent for the names a save holds that are gone.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * The world in {@code saves/world.json}: game time, the blocks set, the entities (each as its own
 * save writes it, with its type's "id"), each player's inventory by name, and the registry names used.
 */
final class WorldSave {
    static final String FILE = "saves/world.json";

    private WorldSave() {
    }

    /** Writes the level and its players' inventories to the game folder. */
    static void write(ServerLevel level, Path gameDir) {
        Map<String, Set<String>> names = new TreeMap<>();
        JsonArray blocks = new JsonArray();
        level.blocks().forEach((pos, state) -> {
            JsonObject block = new JsonObject();
            block.add("pos", array(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
            block.addProperty("Name", name(names, ForgeRegistries.Keys.BLOCKS, state.m_60734_()));
            JsonObject properties = new JsonObject();
            state.getValues().forEach((property, value) -> properties.addProperty(property.getName(), value.toString()));
            block.add("Properties", properties);
            blocks.add(block);
        });
        JsonArray entities = new JsonArray();
        JsonObject players = new JsonObject();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Player player) {
                JsonArray items = new JsonArray();
                Inventory inventory = player.m_150109_();
                for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                    ItemStack stack = inventory.m_8020_(slot);
                    if (!stack.m_41619_()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("Slot", slot);
                        item.addProperty("id", name(names, ForgeRegistries.Keys.ITEMS, stack.m_41720_()));
                        item.addProperty("Count", stack.getCount());
                        if (stack.m_41783_() != null) {
                            item.add("tag", json(stack.m_41783_()));
                        }
                        items.add(item);
                    }
                }
                // Inventories are keyed by the profile's name here and handed back to the caller
                // by `read`, whereas Minecraft keeps each player's data in its own file named by
                // UUID and loads it when that player joins.
                players.add(player.m_36316_().getName(), items);
            } else if (entity.m_142391_()) {
                JsonObject saved = json(entity.saveWithoutId(new CompoundTag())).getAsJsonObject();
                saved.addProperty("id", name(names, ForgeRegistries.Keys.ENTITY_TYPES, entity.getType()));
                entities.add(saved);
            }
        }
        JsonObject world = new JsonObject();
        world.addProperty("time", level.m_46467_());
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
        world.add("registries", gson.toJsonTree(names));
        world.add("blocks", blocks);
        world.add("entities", entities);
        world.add("players", players);
        try {
            Files.createDirectories(gameDir.resolve(FILE).getParent());
            Files.writeString(gameDir.resolve(FILE), gson.toJson(world));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads the saved world, if there is one, into the level; returns each player's saved inventory
     * (slot to stack) by name. Saved names the registries no longer hold go through
     * MissingMappingsEvent first: a remapped name loads as its new entry, any other is dropped.
     */
    static Map<String, Map<Integer, ItemStack>> read(ServerLevel level, Path gameDir) {
        Map<String, Map<Integer, ItemStack>> inventories = new HashMap<>();
        if (!Files.exists(gameDir.resolve(FILE))) {
            return inventories;
        }
        JsonObject world;
        try {
            world = JsonParser.parseString(Files.readString(gameDir.resolve(FILE))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject names = world.getAsJsonObject("registries");
        MissingMappingsEvent event = new MissingMappingsEvent();
        Map<String, Block> blocks = entries(ForgeRegistries.Keys.BLOCKS, names, event);
        Map<String, Item> items = entries(ForgeRegistries.Keys.ITEMS, names, event);
        Map<String, EntityType<?>> types = entries(ForgeRegistries.Keys.ENTITY_TYPES, names, event);
        // The loader asks only when the world names entries that are gone.
        if (!event.getAllMappings(ForgeRegistries.Keys.BLOCKS).isEmpty()
                || !event.getAllMappings(ForgeRegistries.Keys.ITEMS).isEmpty()
                || !event.getAllMappings(ForgeRegistries.Keys.ENTITY_TYPES).isEmpty()) {
            MinecraftForge.EVENT_BUS.post(event);
        }
        remaps(ForgeRegistries.Keys.BLOCKS, event, blocks);
        remaps(ForgeRegistries.Keys.ITEMS, event, items);
        remaps(ForgeRegistries.Keys.ENTITY_TYPES, event, types);

        level.setGameTime(world.get("time").getAsLong());
        for (JsonElement element : world.getAsJsonArray("blocks")) {
            JsonObject saved = element.getAsJsonObject();
            Block block = blocks.get(saved.get("Name").getAsString());
            if (block != null) {
                BlockState state = block.m_49966_();
                for (Property<?> property : state.getValues().keySet()) {
                    JsonElement value = saved.getAsJsonObject("Properties").get(property.getName());
                    state = value == null ? state : with(state, property, value.getAsString());
                }
                JsonArray pos = saved.getAsJsonArray("pos");
                level.setBlock(new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()), state);
            }
        }
        for (JsonElement element : world.getAsJsonArray("entities")) {
            CompoundTag saved = tag(element.getAsJsonObject());
            EntityType<?> type = types.get(saved.m_128461_("id"));
            if (type != null) {
                Entity entity = type.m_20615_(level);
                entity.load(saved);
                level.m_7967_(entity);
            }
        }
        for (Map.Entry<String, JsonElement> player : world.getAsJsonObject("players").entrySet()) {
            Map<Integer, ItemStack> inventory = new HashMap<>();
            for (JsonElement element : player.getValue().getAsJsonArray()) {
                JsonObject saved = element.getAsJsonObject();
                Item item = items.get(saved.get("id").getAsString());
                if (item != null) {
                    ItemStack stack = new ItemStack(item, saved.get("Count").getAsInt());
                    stack.setTag(saved.has("tag") ? tag(saved.getAsJsonObject("tag")) : null);
                    inventory.put(saved.get("Slot").getAsInt(), stack);
                }
            }
            inventories.put(player.getKey(), inventory);
        }
        return inventories;
    }

    /** The entry's registry name, noted among the names the save uses. */
    private static <T> String name(Map<String, Set<String>> names, ResourceKey<? extends Registry<T>> key, T entry) {
        String name = String.valueOf(ForgeRegistries.registry(key).getKey(entry));
        // Only names the saved blocks, items and entities actually use are recorded, so only those
        // can come up as missing on load; Forge saves every registry's full ID map with the world
        // and reports any saved entry that is gone, used or not.
        names.computeIfAbsent(key.location().toString(), registry -> new TreeSet<>()).add(name);
        return name;
    }

    /** The saved names of one registry that it still holds; the others are added to the event. */
    private static <T> Map<String, T> entries(ResourceKey<? extends Registry<T>> key,
                                              JsonObject names, MissingMappingsEvent event) {
        ForgeRegistry<T> registry = ForgeRegistries.registry(key);
        Map<String, T> found = new HashMap<>();
        JsonArray saved = names.getAsJsonArray(key.location().toString());
        for (JsonElement name : saved == null ? new JsonArray() : saved) {
            ResourceLocation id = ResourceLocation.m_135820_(name.getAsString());
            if (registry.containsKey(id)) {
                found.put(name.getAsString(), registry.getValue(id));
            } else {
                event.addMissing(key, id);
            }
        }
        return found;
    }

    /** Adds the names a handler remapped. */
    private static <T> void remaps(ResourceKey<? extends Registry<T>> key,
                                   MissingMappingsEvent event, Map<String, T> found) {
        for (MissingMappingsEvent.Mapping<T> mapping : event.getAllMappings(key)) {
            // Only REMAP is acted on here. Every other action, FAIL included, simply drops the
            // name and loading goes on, whereas in Forge a FAIL mapping stops the world from
            // loading.
            if (mapping.getAction() == MissingMappingsEvent.Action.REMAP) {
                found.put(mapping.getKey().toString(), mapping.getTarget());
            }
        }
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        for (T possible : property.getPossibleValues()) {
            if (possible.toString().equals(value)) {
                return state.m_61124_(property, possible);
            }
        }
        return state;
    }

    private static JsonArray array(int... values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }

    /** An NBT value as JSON: compounds as objects, byte arrays as arrays, numbers and strings as they are. */
    private static JsonElement json(Object value) {
        if (value instanceof CompoundTag tag) {
            JsonObject object = new JsonObject();
            tag.getAllKeys().forEach(key -> object.add(key, json(tag.getRaw(key))));
            return object;
        }
        if (value instanceof byte[] bytes) {
            JsonArray array = new JsonArray();
            for (byte b : bytes) {
                array.add(b);
            }
            return array;
        }
        return value instanceof String text ? new JsonPrimitive(text) : new JsonPrimitive((Number) value);
    }

    /** The compound a JSON object holds: whole numbers come back as int or long, others as double. */
    private static CompoundTag tag(JsonObject object) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                tag.m_128365_(key, tag(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                byte[] bytes = new byte[value.getAsJsonArray().size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = value.getAsJsonArray().get(i).getAsByte();
                }
                tag.m_128382_(key, bytes);
            } else if (value.getAsJsonPrimitive().isString()) {
                tag.m_128359_(key, value.getAsString());
            } else if (value.getAsString().matches("-?\\d+")) {
                long number = value.getAsLong();
                if (number == (int) number) {
                    tag.m_128405_(key, (int) number);
                } else {
                    tag.m_128356_(key, number);
                }
            } else {
                tag.m_128347_(key, value.getAsDouble());
            }
        }
        return tag;
    }
}
