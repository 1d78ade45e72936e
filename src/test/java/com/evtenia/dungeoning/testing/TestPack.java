package com.evtenia.dungeoning.testing;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes a tiny jigsaw dungeon pack (structure .nbt files and template pools) and its dungeons.json entry into a game
 * folder, in the layout DungeonPackLoader reads. Pieces are 5x4x5 (stone floor at y 0, jigsaws at y 1) in namespace ns:
 * <pre>
 *   ns:start_room  one jigsaw (4,1,2) facing east, named ns:start (the start_jigsaw_name), pool ns:corridors
 *   ns:corridor    jigsaws (0,1,2) west and (4,1,2) east, pool ns:rooms
 *   ns:room        jigsaws west/east, pool ns:corridors; (2,1,4) south with pool minecraft:empty (left open, so the
 *                  dead-end filler caps it); dungeon_player_spawn at (2,1,2) facing south
 *   ns:treasure    the unique template (in pool ns:rooms), one jigsaw (0,1,2) west
 *   ns:dead_end    1x3x1 cap in the fallback pool ns:dead_ends; its jigsaw turns into stone
 * </pre>
 * Every jigsaw targets ns:door and is named ns:door, but the start one (ns:start) and the room's south one (ns:side,
 * so a room never attaches by it). With size 4 every layout is start(0) corridor(1) room(2) corridor(3) treasure(4),
 * plus one dead end on the room's south side.
 */
public final class TestPack {
    public static final String START = "start_room";
    public static final String CORRIDOR = "corridor";
    public static final String ROOM = "room";
    public static final String UNIQUE = "treasure";
    public static final String DEAD_END = "dead_end";

    private final String id;
    private String namespace;
    private String name;
    private int size = 4;
    private boolean unique = true;
    private String completion;
    private String attunementItem;
    private int maxDistance;
    private final Map<String, List<Object[]>> extraBlocks = new LinkedHashMap<>();

    private TestPack(String id) {
        this.id = id;
        this.namespace = id;
        this.name = "Test " + id;
    }

    /** A pack for dungeon id (also its namespace unless {@link #namespace} says otherwise). */
    public static TestPack dungeon(String id) {
        return new TestPack(id);
    }

    public TestPack namespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public TestPack name(String name) {
        this.name = name;
        return this;
    }

    /** jigsaw.size (default 4). */
    public TestPack size(int size) {
        this.size = size;
        return this;
    }

    /** Leaves out unique_templates (the treasure piece stays in the rooms pool as an ordinary element). */
    public TestPack noUnique() {
        this.unique = false;
        return this;
    }

    /** The dungeon's "completion" object as JSON text, e.g. {"type":"reach_end","stand_seconds":1}. */
    public TestPack completion(String json) {
        this.completion = json;
        return this;
    }

    /** jigsaw.max_distance_from_center (left out, so the default, unless set). */
    public TestPack maxDistance(int blocks) {
        this.maxDistance = blocks;
        return this;
    }

    public TestPack attunementItem(String itemId) {
        this.attunementItem = itemId;
        return this;
    }

    /**
     * Adds a block to a piece (START, CORRIDOR, ROOM, UNIQUE) at local x y z (inside 0..4, 1..3, 0..4, away from the
     * jigsaws at (0|4,1,2) and (2,1,4)). state is "ns:block" or "ns:block[prop=value,...]"; blockEntity (may be null)
     * is its block-entity data, e.g. {EventId, BlockReplace} for a dungeon_event_marker.
     */
    public TestPack block(String piece, int x, int y, int z, String state, CompoundTag blockEntity) {
        extraBlocks.computeIfAbsent(piece, k -> new ArrayList<>()).add(new Object[] {x, y, z, state, blockEntity});
        return this;
    }

    public String id() {
        return id;
    }

    public String namespace() {
        return namespace;
    }

    /** Template id of a piece, e.g. "crypt:room". */
    public String piece(String piece) {
        return namespace + ":" + piece;
    }

    /** Pack folder: config/evtenia_dungeoning/dungeons/&lt;id&gt;. */
    public Path packDir(Path gameDir) {
        return gameDir.resolve("config/evtenia_dungeoning/dungeons").resolve(id);
    }

    /** The dungeons.json entry. */
    public JsonObject entry() {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("name", name);
        entry.addProperty("description", "A small test dungeon called " + name + ".");
        JsonObject jigsaw = new JsonObject();
        jigsaw.addProperty("start_pool", namespace + ":start");
        jigsaw.addProperty("start_jigsaw_name", namespace + ":start");
        jigsaw.addProperty("size", size);
        jigsaw.addProperty("fallback_pool", namespace + ":dead_ends");
        if (maxDistance > 0) {
            jigsaw.addProperty("max_distance_from_center", maxDistance);
        }
        if (unique) {
            JsonArray uniques = new JsonArray();
            uniques.add(piece(UNIQUE));
            jigsaw.add("unique_templates", uniques);
        }
        entry.add("jigsaw", jigsaw);
        if (completion != null) {
            entry.add("completion", JsonParser.parseString(completion));
        }
        if (attunementItem != null) {
            entry.addProperty("attunement_item", attunementItem);
        }
        return entry;
    }

    /** Writes every pack and a dungeons.json listing them (in this order) into gameDir. */
    public static void writeAll(Path gameDir, TestPack... packs) throws IOException {
        JsonArray dungeons = new JsonArray();
        for (TestPack pack : packs) {
            pack.writePack(gameDir);
            dungeons.add(pack.entry());
        }
        JsonObject root = new JsonObject();
        root.add("dungeons", dungeons);
        Path config = gameDir.resolve("config/evtenia_dungeoning/dungeons.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /** Writes this pack's structures and pools only (dungeons.json untouched). */
    public void writePack(Path gameDir) throws IOException {
        Path root = packDir(gameDir);
        String door = namespace + ":door";
        String empty = "minecraft:empty";
        Piece start = room().jigsaw(4, 1, 2, "east_up", namespace + ":start", door, namespace + ":corridors");
        Piece corridor = room()
                .jigsaw(0, 1, 2, "west_up", door, door, namespace + ":rooms")
                .jigsaw(4, 1, 2, "east_up", door, door, namespace + ":rooms");
        Piece room = room()
                .jigsaw(0, 1, 2, "west_up", door, door, namespace + ":corridors")
                .jigsaw(4, 1, 2, "east_up", door, door, namespace + ":corridors")
                .jigsaw(2, 1, 4, "south_up", namespace + ":side", door, empty)
                .add(2, 1, 2, "evtenia_dungeoning:dungeon_player_spawn[facing=south]", null);
        Piece treasure = room().jigsaw(0, 1, 2, "west_up", door, door, empty)
                .add(2, 1, 2, "minecraft:glowstone", null);
        Piece deadEnd = new Piece(1, 3, 1).add(0, 0, 0, "minecraft:stone", null).add(0, 2, 0, "minecraft:stone", null);
        deadEnd.jigsaw(0, 1, 0, "west_up", door, door, empty).jigsaws.getLast().putString("final_state", "minecraft:stone");
        for (Map.Entry<String, Piece> entry : Map.of(START, start, CORRIDOR, corridor, ROOM, room, UNIQUE, treasure,
                DEAD_END, deadEnd).entrySet()) {
            Piece piece = entry.getValue();
            for (Object[] extra : extraBlocks.getOrDefault(entry.getKey(), List.of())) {
                piece.add((int) extra[0], (int) extra[1], (int) extra[2], (String) extra[3], (CompoundTag) extra[4]);
            }
            Path file = root.resolve("structures").resolve(namespace).resolve(entry.getKey() + ".nbt");
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(piece.toNbt(), file);
        }
        writePool(root, "start", empty, START);
        writePool(root, "corridors", empty, CORRIDOR);
        writePool(root, "rooms", empty, ROOM, UNIQUE);
        writePool(root, "dead_ends", empty, DEAD_END);
    }

    private void writePool(Path root, String pool, String fallback, String... pieces) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("fallback", fallback);
        JsonArray elements = new JsonArray();
        for (String piece : pieces) {
            JsonObject element = new JsonObject();
            element.addProperty("element_type", "minecraft:single_pool_element");
            element.addProperty("location", piece(piece));
            element.addProperty("projection", "rigid");
            JsonObject weighted = new JsonObject();
            weighted.addProperty("weight", 1);
            weighted.add("element", element);
            elements.add(weighted);
        }
        json.add("elements", elements);
        Path file = root.resolve("worldgen/template_pool").resolve(namespace).resolve(pool + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.toString());
    }

    /** A 5x4x5 piece with a stone floor. */
    private static Piece room() {
        Piece piece = new Piece(5, 4, 5);
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                piece.add(x, 0, z, "minecraft:stone", null);
            }
        }
        return piece;
    }

    /** One structure template being built: size, palette and blocks in the game's structure NBT format. */
    private static final class Piece {
        private final int[] size;
        private final List<String> palette = new ArrayList<>();
        private final ListTag blocks = new ListTag();
        private final List<CompoundTag> jigsaws = new ArrayList<>();

        Piece(int x, int y, int z) {
            size = new int[] {x, y, z};
        }

        Piece jigsaw(int x, int y, int z, String orientation, String name, String target, String pool) {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("id", "minecraft:jigsaw");
            nbt.putString("name", name);
            nbt.putString("target", target);
            nbt.putString("pool", pool);
            nbt.putString("final_state", "minecraft:air");
            nbt.putString("joint", "aligned");
            jigsaws.add(nbt);
            return add(x, y, z, "minecraft:jigsaw[orientation=" + orientation + "]", nbt);
        }

        Piece add(int x, int y, int z, String state, CompoundTag blockEntity) {
            if (!palette.contains(state)) {
                palette.add(state);
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(x, y, z));
            block.putInt("state", palette.indexOf(state));
            if (blockEntity != null) {
                block.put("nbt", blockEntity);
            }
            blocks.add(block);
            return this;
        }

        CompoundTag toNbt() {
            ListTag paletteTag = new ListTag();
            for (String state : palette) {
                CompoundTag entry = new CompoundTag();
                int bracket = state.indexOf('[');
                entry.putString("Name", bracket < 0 ? state : state.substring(0, bracket));
                if (bracket >= 0) {
                    CompoundTag properties = new CompoundTag();
                    for (String pair : state.substring(bracket + 1, state.length() - 1).split(",")) {
                        String[] kv = pair.split("=", 2);
                        properties.putString(kv[0], kv[1]);
                    }
                    entry.put("Properties", properties);
                }
                paletteTag.add(entry);
            }
            CompoundTag tag = new CompoundTag();
            tag.put("size", ints(size));
            tag.put("palette", paletteTag);
            tag.put("blocks", blocks);
            tag.put("entities", new ListTag());
            tag.putInt("DataVersion", 3955);
            return tag;
        }

        private static ListTag ints(int... values) {
            ListTag list = new ListTag();
            for (int value : values) {
                list.add(IntTag.valueOf(value));
            }
            return list;
        }
    }
}
