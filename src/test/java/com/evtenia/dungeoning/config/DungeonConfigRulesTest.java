/*
 * Tests the dungeon config rules: what the loader writes and returns on a first run, and how list
 * order gives each dungeon its placement index and origin. It also covers how numeric fields are
 * clamped, and how one invalid dungeon or a malformed file leaves the whole config at defaults
 * with no dungeons. The nested Loader tests point FMLPaths at a temporary game directory and write
 * the config file before each load. The other tests call the fromJson parsers of the definition,
 * jigsaw and completion types directly on parsed JSON.
 */
package com.evtenia.dungeoning.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the dungeon config rests on: defaults, clamps, required fields and the fallback to defaults. */
class DungeonConfigRulesTest {

    /**
     * Parses text as a JSON object; getAsJsonObject fails on any other kind of JSON.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The smallest valid jigsaw block, spliced into every dungeon entry meant to pass validation.
     */
    private static final String JIGSAW = "\"jigsaw\": {\"start_pool\": \"crypt:start\", \"start_jigsaw_name\": \"crypt:entry\"}";

    @Nested
    class Loader {
        @TempDir
        Path gameDir;

        /**
         * Sets the game directory before any config path is asked for; null content writes
         * nothing, so the load starts with no file present.
         */
        private DungeonConfig loadFile(String content) throws Exception {
            FMLPaths.setGameDir(gameDir);
            if (content != null) {
                Files.createDirectories(DungeonConfigLoader.configDirectory());
                Files.writeString(DungeonConfigLoader.configFile(), content);
            }
            return DungeonConfigLoader.load();
        }

        @Test
        void firstLoadWritesTheDefaultFileAndUsesItsValues() throws Exception {
            DungeonConfig config = loadFile(null);
            assertTrue(Files.exists(DungeonConfigLoader.configFile()));
            assertTrue(Files.isDirectory(DungeonConfigLoader.dungeonsDirectory()));
            assertTrue(Files.isDirectory(DungeonConfigLoader.imagesDirectory()));
            // The default file lists no dungeons. Cooldowns come out in ticks at 20 per second:
            // 24000 is 20 minutes and 72000 is 60 minutes, while the written file keeps minutes.
            assertEquals(0, config.dungeons().size());
            assertEquals(ResourceLocation.parse("minecraft:compass"), config.returnButtonItem());
            assertEquals(24000L, config.returnCooldownTicks());
            assertEquals(72000L, config.resetCooldownTicks());
            assertEquals(40, config.teleportChargeTicks());
            JsonObject written = json(Files.readString(DungeonConfigLoader.configFile()));
            assertEquals(60, written.get("reset_cooldown_minutes").getAsInt());
        }

        @Test
        void dungeonsKeepTheirOrderAsPlacementIndex() throws Exception {
            // teleport_charge_seconds 1.26 times 20 is 25.2 and comes out as 25 ticks; the
            // negative activation radius is raised to 1.
            DungeonConfig config = loadFile("{\"teleport_charge_seconds\": 1.26, \"portal_activation_radius\": -5, \"dungeons\": ["
                    + "{\"id\": \"crypt\", \"name\": \"Crypt\", \"description\": \"d\", " + JIGSAW + "},"
                    + "{\"id\": \"mines_2\", \"name\": \"Mines\", \"description\": \"d\", " + JIGSAW + "}]}");
            assertEquals(2, config.dungeons().size());
            // mines_2, second in the list, gets index 1 and origin x 10000; with index 2 giving
            // 20000 in the definition test, origin x is index times 10000.
            assertEquals(1, config.findDungeon("mines_2").placementIndex());
            assertEquals(10000, config.findDungeon("mines_2").placementOrigin().getX());
            assertEquals(25, config.teleportChargeTicks());
            assertEquals(1, config.portalActivationRadius());
            assertEquals(null, config.findDungeon("unknown"));
            assertEquals(null, config.findDungeon(null));
        }

        @Test
        void oneBadDungeonFallsBackToDefaultsWithNoDungeons() throws Exception {
            // crypt is valid but Bad-Id is not, and the whole file falls back: no dungeons, and
            // the default 20-minute return cooldown instead of the file's 5.
            DungeonConfig bad = loadFile("{\"return_cooldown_minutes\": 5, \"dungeons\": ["
                    + "{\"id\": \"crypt\", \"name\": \"Crypt\", \"description\": \"d\", " + JIGSAW + "},"
                    + "{\"id\": \"Bad-Id\", \"name\": \"B\", \"description\": \"d\", " + JIGSAW + "}]}");
            assertEquals(0, bad.dungeons().size());
            assertEquals(20, bad.returnCooldownMinutes());
            // Unparsable text, a dungeons object instead of an array, and an entry missing its
            // name all load as no dungeons.
            assertEquals(0, loadFile("not json").dungeons().size());
            assertEquals(0, loadFile("{\"dungeons\": {}}").dungeons().size());
            assertEquals(0, loadFile("{\"dungeons\": [{\"id\": \"crypt\", \"description\": \"d\", " + JIGSAW + "}]}").dungeons().size());
        }
    }

    @Test
    void definitionRequiresAJigsawAndReadsOptionalFields() {
        // A definition without a jigsaw block throws; the second argument is the placement index.
        assertThrows(IllegalArgumentException.class,
                () -> DungeonDefinition.fromJson(json("{\"id\": \"a\", \"name\": \"A\", \"description\": \"d\"}"), 0));
        DungeonDefinition plain = DungeonDefinition.fromJson(json("{\"id\": \"a\", \"name\": \"A\", \"description\": \"d\", " + JIGSAW + "}"), 2);
        // Absent optional fields give an empty image string, no attunement item and no completion.
        assertEquals("", plain.image());
        assertFalse(plain.attunementItem().isPresent());
        assertFalse(plain.completion().isPresent());
        assertEquals(20000, plain.placementOrigin().getX());
        DungeonDefinition blank = DungeonDefinition.fromJson(json("{\"id\": \"a\", \"name\": \"A\", \"description\": \"d\", "
                + "\"attunement_item\": \"  \", " + JIGSAW + "}"), 0);
        assertFalse(blank.attunementItem().isPresent());
        DungeonDefinition attuned = DungeonDefinition.fromJson(json("{\"id\": \"a\", \"name\": \"A\", \"description\": \"d\", "
                + "\"attunement_item\": \" minecraft:diamond \", " + JIGSAW + "}"), 0);
        assertEquals(ResourceLocation.parse("minecraft:diamond"), attuned.attunementItem().orElseThrow());
    }

    @Test
    void jigsawDefaultsAndClamps() {
        // start_jigsaw_name is required alongside start_pool.
        assertThrows(IllegalArgumentException.class, () -> DungeonJigsawConfig.fromJson(json("{\"start_pool\": \"a:b\"}")));
        DungeonJigsawConfig defaults = DungeonJigsawConfig.fromJson(json("{\"start_pool\": \"a:b\", \"start_jigsaw_name\": \"a:c\"}"));
        // Defaults when only the two names are given: size 7, distance 116, fallback pool
        // minecraft:empty, unique depths 5 to 6.
        assertEquals(7, defaults.size());
        assertEquals(116, defaults.maxDistanceFromCenter());
        assertEquals(ResourceLocation.parse("minecraft:empty"), defaults.fallbackPool());
        assertEquals(5, defaults.uniqueMinDepth());
        assertEquals(6, defaults.uniqueMaxDepth());
        DungeonJigsawConfig clamped = DungeonJigsawConfig.fromJson(json("{\"start_pool\": \"a:b\", \"start_jigsaw_name\": \"a:c\", "
                + "\"size\": 0, \"max_distance_from_center\": -3, \"unique_depth_min_ratio\": 2.0, \"unique_depth_max_ratio\": -1, "
                + "\"target_fallbacks\": {\"a:z\": \"a:y\", \"a:b\": \"a:x\"}, \"unique_templates\": [\"a:boss\"]}"));
        // Size 0 and distance -3 are raised to 1, ratios are held between 0 and 1, and with size 1
        // the unique max depth is 1; target fallbacks keep the file's order, so a:z stays first;
        // withSize clamps too.
        assertEquals(1, clamped.size());
        assertEquals(1, clamped.maxDistanceFromCenter());
        assertEquals(1.0D, clamped.uniqueDepthMinRatio());
        assertEquals(0.0D, clamped.uniqueDepthMaxRatio());
        assertEquals(1, clamped.uniqueMaxDepth());
        assertEquals("a:z", clamped.targetFallbacks().keySet().iterator().next().toString());
        assertEquals(1, clamped.withSize(-4).size());
    }

    @Test
    void completionTriggersParseTheirFields() {
        // No completion key, or an empty completion object, gives an empty Optional rather than an
        // error.
        assertFalse(DungeonCompletionConfig.fromJson(json("{}")).isPresent());
        assertFalse(DungeonCompletionConfig.fromJson(json("{\"completion\": {}}")).isPresent());
        // kill_entity without an entity, collect_items with an empty list and an unknown type all
        // throw.
        assertThrows(IllegalArgumentException.class,
                () -> DungeonCompletionConfig.fromJson(json("{\"completion\": {\"type\": \"kill_entity\"}}")));
        assertThrows(IllegalArgumentException.class,
                () -> DungeonCompletionConfig.fromJson(json("{\"completion\": {\"type\": \"collect_items\", \"items\": []}}")));
        assertThrows(IllegalArgumentException.class,
                () -> DungeonCompletionConfig.fromJson(json("{\"completion\": {\"type\": \"fly\"}}")));
        DungeonCompletionConfig end = DungeonCompletionConfig.fromJson(json(
                "{\"completion\": {\"triggers\": [{\"type\": \" REACH_end \", \"stand_seconds\": 0}]}}")).orElseThrow();
        assertEquals(DungeonCompletionConfig.Type.REACH_END, end.type());
        assertEquals(1, end.standSeconds());
        DungeonCompletionConfig collect = DungeonCompletionConfig.fromJson(json("{\"completion\": {\"type\": \"collect_items\", "
                + "\"items\": [{\"id\": \"minecraft:diamond\", \"item\": \"minecraft:stone\", \"count\": 0}, {\"item\": \"minecraft:nope\"}]}}"))
                .orElseThrow();
        // When an entry has both id and item, id is used; count 0 is raised to 1, and an id naming
        // no registered item resolves to air.
        assertEquals("minecraft:diamond", collect.items().get(0).itemId().toString());
        assertEquals(1, collect.items().get(0).count());
        assertEquals(net.minecraft.world.item.Items.AIR, collect.items().get(1).resolveItem());
    }
}
