package com.evtenia.dungeoning.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.registry.ModDataComponents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Issue 10: the dungeon key's anvil attunement, display, creative tab and JEI plugin (jobs 25 to 28). */
class DungeonKeyTest {
    private static final String KEY = "evtenia_dungeoning:dungeon_key";
    private static final String BLANK = KEY + " \"Dungeon Key\"";
    private static final String LONG_TEXT = "A damp crypt under the old chapel, full of restless bones and forgotten"
            + " treasure. Bring torches, bring friends, and bring a spare pickaxe for the collapsed halls beyond the"
            + " ossuary gate. Few who enter return unchanged.";

    @TempDir
    Path gameDir;

    /** crypt and tower both attune with a diamond (crypt first); vault names an item nothing registers. */
    private Path writeConfig() throws Exception {
        Path config = gameDir.resolve("config/evtenia_dungeoning/dungeons.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"dungeons\": [" + dungeon("crypt", "The Crypt", LONG_TEXT, "minecraft:diamond") + ","
                + dungeon("tower", "Tower", "Tall.", "minecraft:diamond") + ","
                + dungeon("vault", "Vault", "Locked.", "minecraft:no_such_item") + "]}");
        return config;
    }

    private static String dungeon(String id, String name, String description, String item) {
        return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"description\": \"" + description
                + "\", \"attunement_item\": \"" + item + "\", \"jigsaw\": {\"start_pool\": \"" + id
                + ":start\", \"start_jigsaw_name\": \"" + id + ":start\"}}";
    }

    private static List<String> keys(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                out.add(stack.getCount() + " " + stack.get(ModDataComponents.DUNGEON_ID.get()));
            }
        }
        return out;
    }

    @Test
    void keyJobsFromTheConsole() throws Exception {
        Path config = writeConfig();
        Host host = Host.start(gameDir);
        try {
            // Job 25: one of five blank keys attuned for one diamond; the other four come back through the left slot.
            host.send("hold " + KEY + " 5");
            List<String> anvil = host.send("anvil minecraft:diamond");
            assertTrue(anvil.contains("anvil: " + KEY + " x5 \"Dungeon Key\" + minecraft:diamond \"Diamond\" -> " + KEY
                    + " \"Dungeon Key: The Crypt\", cost 1, material cost 1"), anvil.toString());
            assertTrue(anvil.contains("  left slot: " + KEY + " x4 \"Dungeon Key\""), anvil.toString());
            assertEquals(List.of("1 crypt", "4 null"), keys(host.player()));
            // An attuned key, an empty right slot, an item no dungeon names: no output.
            assertTrue(host.send("anvil minecraft:diamond").getFirst().endsWith("-> no output"));
            host.send("hold " + KEY + " 2");
            assertEquals("anvil: " + KEY + " x2 \"Dungeon Key\" + empty -> no output", host.send("anvil").getFirst());
            host.send("hold " + KEY + " 2");
            assertEquals("anvil: " + KEY + " x2 \"Dungeon Key\" + minecraft:compass \"Compass\" -> no output",
                    host.send("anvil minecraft:compass").getFirst());

            // Job 26: blank, loaded and unknown keys as the client shows them.
            host.send("hold " + KEY);
            assertEquals(List.of("tooltip: \"Dungeon Key\" " + KEY + " no foil",
                    "  hover: Attune at an anvil with a dungeon's attunement item", "  image: none"), host.send("tooltip"));
            host.send("hold " + KEY + " 1 crypt");
            List<String> named = host.send("tooltip");
            assertEquals(List.of("tooltip: \"Dungeon Key: The Crypt\" " + KEY + " foil", "  hover: none",
                    "  image: DungeonKeyClientTooltip 160x119"), named.subList(0, 3));
            assertTrue(named.stream().anyMatch(line -> line.startsWith("    drew text \"?\"")));
            assertTrue(named.contains("    drew text \"The Crypt\" at 0,52 size 54x9 #00FFFFFF"));
            assertEquals(6, named.stream().filter(line -> line.endsWith("#00A0A0A0")).count());
            host.send("hold " + KEY + " 1 nope");
            assertEquals(List.of("tooltip: \"Dungeon Key: nope\" " + KEY + " foil", "  hover: Unknown dungeon: nope",
                    "  image: none"), host.send("tooltip"));

            // Job 28: a subtype per id, anvil recipes for the two registered attunement items, keys added at runtime.
            List<String> jei = host.send("jei");
            for (String line : List.of("    " + BLANK + " -> \"\"", "    " + KEY + " \"Dungeon Key: Tower\" -> \"tower\"",
                    "  anvil recipe evtenia_dungeoning:anvil_attune/crypt: " + BLANK + " + minecraft:diamond \"Diamond\" -> "
                            + KEY + " \"Dungeon Key: The Crypt\"",
                    "  added at runtime (ItemStack): 4", "    " + KEY + " \"Dungeon Key: Vault\"")) {
                assertTrue(jei.contains(line), line + " in " + jei);
            }
            assertEquals(2, jei.stream().filter(line -> line.startsWith("  anvil recipe")).count());
            assertTrue(jei.stream().noneMatch(line -> line.contains("anvil_attune/vault")));

            // Job 27: blank key, one key per dungeon of the file as it is now, then the six blocks in order.
            List<String> creative = host.send("creative");
            assertEquals(11, creative.size(), creative.toString());
            assertEquals(List.of("  1 " + BLANK, "  2 " + KEY + " \"Dungeon Key: The Crypt\"", "  3 " + KEY
                    + " \"Dungeon Key: Tower\"", "  4 " + KEY + " \"Dungeon Key: Vault\"",
                    "  5 evtenia_dungeoning:dungeon_portal_frame \"Dungeon Portal Frame\""), creative.subList(1, 6));
            assertEquals("  10 evtenia_dungeoning:dungeon_event_marker \"Dungeon Event Marker\"", creative.get(10));
            Files.writeString(config, Files.readString(config).replace("\"Tower\"", "\"Spire\""));
            assertTrue(host.send("creative").contains("  3 " + KEY + " \"Dungeon Key: Spire\""));
        } finally {
            host.stop();
        }
    }

    @Test
    void refundLookupAndStackingRules() throws Exception {
        writeConfig();
        Host host = Host.start(gameDir);
        try {
            ServerPlayer dev = host.player();
            Inventory inventory = dev.getInventory();
            // Refund: left count minus the one key taken, deferred to the server's queue, to the inventory when no
            // anvil is open; a single blank key leaves nothing to refund.
            dev.containerMenu = null;
            ItemStack attuned = DungeonKeyVariants.attunedKey("crypt");
            DungeonKeyAnvilHandler.onAnvilRepair(new AnvilRepairEvent(dev, DungeonKeyVariants.unboundKey().copyWithCount(5),
                    new ItemStack(Items.DIAMOND), attuned));
            assertEquals(List.of(), keys(dev));
            host.server().runAllTasks();
            assertEquals(List.of("4 null"), keys(dev));
            DungeonKeyAnvilHandler.onAnvilRepair(new AnvilRepairEvent(dev, DungeonKeyVariants.unboundKey(),
                    new ItemStack(Items.DIAMOND), attuned));
            host.server().runAllTasks();
            assertEquals(List.of("4 null"), keys(dev));

            // Lookup by item id only, the first dungeon naming the item wins; none for other items or an empty slot.
            assertEquals("crypt", DungeonKeyVariants.findByAttunementItem(new ItemStack(Items.DIAMOND, 3)).id());
            assertNull(DungeonKeyVariants.findByAttunementItem(new ItemStack(Items.COMPASS)));
            assertNull(DungeonKeyVariants.findByAttunementItem(ItemStack.EMPTY));

            // Stacking: keys of different dungeons never merge, equal ones do, up to 16.
            inventory.setItem(0, ItemStack.EMPTY);
            inventory.add(DungeonKeyVariants.attunedKey("crypt"));
            inventory.add(DungeonKeyVariants.attunedKey("tower"));
            inventory.add(DungeonKeyVariants.attunedKey("crypt"));
            inventory.add(DungeonKeyVariants.unboundKey().copyWithCount(20));
            assertEquals(List.of("2 crypt", "1 tower", "16 null", "4 null"), keys(dev));
        } finally {
            host.stop();
        }
    }
}
