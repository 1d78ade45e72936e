/*
 * Tests the dungeon event system end to end by driving a game Host. Event definitions and polls
 * load from a datapack in a temporary game folder, markers are placed and edited through the
 * editor, and player contact runs poll commands whose effect is counted as dungeon keys in the
 * inventory. Each test also checks consumption, reset, restart and generated-dungeon behaviour,
 * plus the static id, weighting and consume-key rules. RuntimeEventMarkerStore is static and
 * shared by every host in the JVM, so each test begins by clearing it.
 */
package com.evtenia.dungeoning.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.block.entity.DungeonEventMarkerBlockEntity;
import com.evtenia.dungeoning.client.gui.DungeonEventMarkerScreen;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.registry.ModItems;
import com.evtenia.dungeoning.testing.TestPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Jobs 22 (hand markers), 23 (markers in generated dungeons) and 24 (event data), and the rules they rest on. */
class DungeonEventsTest {
    /**
     * Id taken from the file path spike.json; the file's own "id" field names mypack:other, and
     * the key-set assertion shows the path id is the one used.
     */
    private static final ResourceLocation SPIKE = ResourceLocation.parse("mypack:spike");
    private static final String MARKER = "evtenia_dungeoning:dungeon_event_marker";

    /**
     * JUnit gives each test a fresh folder, so datapacks and saved levels never leak between
     * tests.
     */
    @TempDir
    Path gameDir;

    /**
     * The store outlives a stopped Host, so markers from an earlier test would otherwise still be
     * registered and could fire or be found.
     */
    @BeforeEach
    void forgetMarkersOfEarlierHosts() {
        RuntimeEventMarkerStore.clearAll();
    }

    /** A datapack of my own: one good event and poll beside files each broken in one way. */
    private void writeDatapack() throws Exception {
        Path data = gameDir.resolve("world/datapacks/mine/data/mypack");
        // The bare pool "rewards" resolves in the file's namespace to mypack:rewards, and the
        // integer proximities load as doubles 3.0 and 5.0.
        write(data.resolve("dungeon_event/spike.json"), "{\"id\": \"mypack:other\", \"pool\": \"rewards\", \"proximity\": 3, \"chain_proximity\": 5}");
        // Of the four broken event files, the array, the missing pool and the text proximity are
        // dropped, while upper.json stays with an invalid pool that falls back to mypack:missing.
        write(data.resolve("dungeon_event/not_object.json"), "[1, 2]");
        write(data.resolve("dungeon_event/no_pool.json"), "{\"proximity\": 2}");
        write(data.resolve("dungeon_event/upper.json"), "{\"pool\": \"Chest\"}");
        write(data.resolve("dungeon_event/far.json"), "{\"pool\": \"rewards\", \"proximity\": \"far\"}");
        // Only set "a" survives: zero weight, absent weight, absent commands and the bare number
        // are each rejected, giving one set of total weight 3. In the firings below each fired
        // marker adds exactly one key.
        write(data.resolve("event_poll/rewards.json"), "{\"a\": {\"weight\": 3, \"commands\": [\"dungeon givekey nosuch @s\", \"\", \"dungeon givekey crypt @s\"]},"
                + " \"zero\": {\"weight\": 0, \"commands\": [\"x\"]}, \"no_weight\": {\"commands\": [\"y\"]}, \"no_commands\": {\"weight\": 2}, \"number\": 5}");
        // The single set has a negative weight, so the poll has no usable set and is not
        // registered at all.
        write(data.resolve("event_poll/nothing_valid.json"), "{\"z\": {\"weight\": -1, \"commands\": [\"x\"]}}");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Sums the stack counts of every dungeon key slot, whatever dungeon the key is attuned to, so
     * the tests compare totals only.
     */
    private static int keys(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.DUNGEON_KEY.get())) {
                count += player.getInventory().getItem(slot).getCount();
            }
        }
        return count;
    }

    /** Walks to the marker, right-clicks it and fills the editor as a player does. */
    private static void edit(Host host, int x, String eventId, String block) {
        // Standing two blocks short keeps the marker within reach for the use command without the
        // player occupying its block.
        host.send("tp " + (x - 2) + " 64 0");
        host.send("use " + x + " 64 0");
        assertInstanceOf(DungeonEventMarkerScreen.class, host.client().screen);
        // Typing goes to the focused first box (event id); clicking the second child moves focus
        // to the block box before the second type.
        host.send("type " + eventId);
        host.send("click #2");
        host.send("type " + block);
        host.send("click Done");
        // Done must close the screen; a null screen shows the values were accepted and sent.
        assertNull(host.client().screen);
    }

    private static int walkTo(Host host, ServerPlayer player, int x) {
        // One tick after the teleport lets contact detection run, so the returned count already
        // includes anything that fired.
        host.send("tp " + x + " 64 0");
        host.tick(1);
        return keys(player);
    }

    @Test
    void eventDataAndHandMarkersFromTheHost() throws Exception {
        writeDatapack();
        TestPack.writeAll(gameDir, TestPack.dungeon("crypt"));
        Host host = Host.start(gameDir);
        try {
            // Job 24: the good event and poll load, each broken file or set is skipped, the path id wins, the bare pool resolves;
            // a pool that is no valid path falls back to "missing".
            ResourceLocation upper = ResourceLocation.parse("mypack:upper");
            // Only spike and upper load; the other three event files are rejected.
            assertEquals(Set.of(SPIKE, upper), DungeonEventManager.INSTANCE.getAll().keySet());
            assertEquals(ResourceLocation.parse("mypack:missing"), DungeonEventManager.INSTANCE.get(upper).pool());
            DungeonEventDefinition spike = DungeonEventManager.INSTANCE.get(SPIKE);
            assertEquals(ResourceLocation.parse("mypack:rewards"), spike.pool());
            assertEquals(3.0, spike.proximity());
            assertEquals(5.0, spike.chainProximity());
            // The poll is looked up by the resolved pool id, not by the bare text written in the
            // file.
            EventPoll rewards = EventPollManager.INSTANCE.get(spike.pool());
            assertEquals(1, rewards.sets().size());
            assertEquals(3, rewards.totalWeight());
            assertNull(EventPollManager.INSTANCE.get(ResourceLocation.parse("mypack:nothing_valid")));
            // A file added after start is seen only after reload; a pool that already has a
            // namespace keeps it unchanged.
            write(gameDir.resolve("world/datapacks/mine/data/mypack/dungeon_event/late.json"), "{\"pool\": \"other:pool\"}");
            host.send("reload");
            assertEquals(ResourceLocation.parse("other:pool"), DungeonEventManager.INSTANCE.get(ResourceLocation.parse("mypack:late")).pool());

            // Job 22: in creative the editor opens with the defaults and Done stores normalised fields and registers the marker.
            ServerPlayer dev = host.player();
            host.send("gamemode creative");
            host.send("place " + MARKER + " 10 64 0");
            host.send("tp 8 64 0");
            // An unedited marker's editor shows an empty event id and minecraft:air as its block.
            host.send("use 10 64 0");
            List<? extends GuiEventListener> fields = host.client().screen.children();
            assertEquals("", ((EditBox) fields.get(0)).getValue());
            assertEquals("minecraft:air", ((EditBox) fields.get(1)).getValue());
            // Escape closes without saving, so the following edit starts from the same defaults.
            host.send("esc");
            // The bare inputs are normalised on save: trap to evtenia_dungeoning:trap and stone to
            // minecraft:stone.
            edit(host, 10, "trap", "stone");
            DungeonEventMarkerBlockEntity marker = (DungeonEventMarkerBlockEntity) dev.level().getBlockEntity(new BlockPos(10, 64, 0));
            assertEquals("evtenia_dungeoning:trap", marker.getEventId());
            assertEquals("minecraft:stone", marker.getBlockReplace());
            // Hand-placed markers are stored under this level's dungeon id and their position,
            // which is how the store lookup finds them.
            String hand = DungeonEventDetector.handDungeonId(dev.serverLevel());
            assertEquals(ResourceLocation.parse("evtenia_dungeoning:trap"), RuntimeEventMarkerStore.get(hand, new BlockPos(10, 64, 0)).eventId());

            // Three markers of one event: 30-34 and 34-38 lie within chain_proximity, 30-38 does not.
            for (int x : new int[] {30, 34, 38}) {
                host.send("place " + MARKER + " " + x + " 64 0");
                // An empty block field saves as minecraft:air.
                edit(host, x, "mypack:spike", "");
            }
            host.send("gamemode survival");
            // In survival, using a marker opens no editor.
            host.send("use 30 64 0");
            assertNull(host.client().screen);

            // Contact fires the poll once as the player, chaining one step; away and back does not fire again.
            assertEquals(0, walkTo(host, dev, 0));
            // Contact with 30 fires it and chains to 34, four blocks away, but not on to 38, so
            // two keys.
            assertEquals(2, walkTo(host, dev, 30));
            // Leaving and returning does not refire consumed markers.
            assertEquals(2, walkTo(host, dev, 0));
            assertEquals(2, walkTo(host, dev, 30));
            // A dungeon's reset leaves hand markers consumed.
            assertTrue(host.send("/dungeon event reset crypt").contains("[chat] Events reset for dungeon crypt"));
            assertEquals(2, walkTo(host, dev, 30));
            // Marker 38 was never consumed, so contact fires it alone; its chain neighbour 34 is
            // already consumed.
            assertEquals(3, walkTo(host, dev, 38));
            // Edge-triggered: re-armed while still in contact, nothing fires until the player leaves and comes back.
            RuntimeEventMarkerStore.clearAllConsume();
            host.tick(2);
            assertEquals(3, keys(dev));
            assertEquals(3, walkTo(host, dev, 0));
            // Returning fires 38 and chains to 34 again: 3 + 2 = 5.
            assertEquals(5, walkTo(host, dev, 38));
            // resetall re-arms every marker.
            assertTrue(host.send("/dungeon event resetall").contains("[chat] All dungeon events reset"));
            // After resetall, contact with 30 fires it and chains to 34: 5 + 2 = 7.
            assertEquals(7, walkTo(host, dev, 30));

            // Breaking a marker unregisters it.
            host.send("break 30 64 0");
            assertNull(RuntimeEventMarkerStore.get(hand, new BlockPos(30, 64, 0)));
        } finally {
            host.stop();
        }
    }

    @Test
    void handMarkersStillFireAfterARestart() throws Exception {
        writeDatapack();
        TestPack.writeAll(gameDir, TestPack.dungeon("crypt"));
        Host host = Host.start(gameDir);
        try {
            host.send("gamemode creative");
            host.send("place " + MARKER + " 10 64 0");
            edit(host, 10, "mypack:spike", "");
            host.send("gamemode survival");
        } finally {
            host.stop();
        }
        // A new process starts with an empty store; the saved level registers the marker again.
        RuntimeEventMarkerStore.clearAll();
        host = Host.start(gameDir);
        try {
            // The baseline is read first, so the check covers only the single firing caused by
            // reaching the marker.
            int before = walkTo(host, host.player(), 0);
            assertEquals(before + 1, walkTo(host, host.player(), 10));
        } finally {
            host.stop();
        }
    }

    @Test
    void markersInAGeneratedDungeon() throws Exception {
        writeDatapack();
        // The good marker's bare block name glowstone resolves to minecraft:glowstone.
        CompoundTag good = new CompoundTag();
        good.putString("EventId", "mypack:spike");
        good.putString("BlockReplace", "glowstone");
        // An invalid event id and an unknown block; the third marker has no data at all.
        CompoundTag bad = new CompoundTag();
        bad.putString("EventId", "Not An Id");
        bad.putString("BlockReplace", "minecraft:no_such_block");
        TestPack.writeAll(gameDir, TestPack.dungeon("crypt")
                .block(TestPack.ROOM, 1, 1, 1, MARKER, good)
                .block(TestPack.ROOM, 3, 1, 3, MARKER, bad)
                .block(TestPack.ROOM, 3, 2, 1, MARKER, null));
        Host host = Host.start(gameDir);
        try {
            host.send("/dungeon generate crypt");
            // Generation makes one crypt instance; its corners bound the scan below.
            DungeonInstance instance = DungeonWorldManager.instancesForDungeon("crypt").getFirst();
            BlockPos min = instance.minCorner();
            BlockPos max = instance.maxCorner();
            List<String> blocks = host.send("blocks " + min.getX() + " " + min.getY() + " " + min.getZ() + " "
                    + max.getX() + " " + max.getY() + " " + max.getZ() + " " + DungeonDimensions.DUNGEONS_DIMENSION_ID);
            // No marker left; the good one became glowstone (the treasure room holds the other), the rest air.
            assertFalse(blocks.stream().anyMatch(line -> line.contains("dungeon_event_marker")));
            assertTrue(blocks.contains("[blocks] minecraft:glowstone 2"), blocks.toString());
            // Only the good marker registers for the instance; the bad one and the empty one leave
            // just air.
            List<RuntimeEventMarker> markers = List.copyOf(RuntimeEventMarkerStore.markersForDungeon(instance.instanceId()));
            assertEquals(1, markers.size());
            assertEquals(SPIKE, markers.getFirst().eventId());
            BlockPos at = markers.getFirst().pos();
            assertTrue(host.send("block " + at.getX() + " " + at.getY() + " " + at.getZ() + " "
                    + DungeonDimensions.DUNGEONS_DIMENSION_ID).contains("[block] minecraft:glowstone"));

            // A player inside the instance fires it; the dungeon's reset re-arms it; wiping drops it.
            ServerPlayer dev = host.player();
            host.send("tp " + at.getX() + " " + at.getY() + " " + at.getZ() + " " + DungeonDimensions.DUNGEONS_DIMENSION_ID);
            host.tick(1);
            // Standing on the marker fires it once, and a further tick in contact adds nothing.
            assertEquals(1, keys(dev));
            host.tick(1);
            assertEquals(1, keys(dev));
            host.send("/dungeon event reset crypt");
            host.tick(1);
            // Unlike the clearAllConsume case, the dungeon reset lets the marker fire on the next
            // tick though the player never left.
            assertEquals(2, keys(dev));
            host.send("/dungeon wipe crypt");
            // Wiping the dungeon drops its instance's markers from the store.
            assertTrue(RuntimeEventMarkerStore.markersForDungeon(instance.instanceId()).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void idsPicksAndConsumeKeys() {
        // Id normalisation: a bare event id gets the mod namespace, a bare block the vanilla one, blanks and bad text their fallbacks.
        assertEquals("evtenia_dungeoning:trap", DungeonEventCommandRunner.normalizeEventId(" trap "));
        assertEquals("mypack:trap", DungeonEventCommandRunner.normalizeEventId("mypack:trap"));
        assertEquals("", DungeonEventCommandRunner.normalizeEventId("  "));
        // Invalid text is only trimmed, not replaced, and parsing the same text yields null.
        assertEquals("Bad Id", DungeonEventCommandRunner.normalizeEventId(" Bad Id "));
        assertNull(DungeonEventCommandRunner.parseEventId("Bad Id"));
        assertEquals("minecraft:stone", DungeonEventCommandRunner.normalizeBlockId("stone"));
        assertEquals("minecraft:air", DungeonEventCommandRunner.normalizeBlockId(""));
        // An invalid block id falls back to air rather than being kept.
        assertEquals("minecraft:air", DungeonEventCommandRunner.normalizeBlockId("Bad:Block"));
        assertEquals(ResourceLocation.parse("foo:chest"), DungeonEventDefinition.normalizePool("foo", "chest"));
        assertEquals(ResourceLocation.parse("foo:missing"), DungeonEventDefinition.normalizePool("foo", " "));

        // Weighted picking: a roll below the running sum picks that set; unusable sets are dropped first.
        EventPoll poll = new EventPoll(List.of(new EventPollSet(3, List.of("a")), new EventPollSet(0, List.of("zero")),
                new EventPollSet(2, List.of()), new EventPollSet(1, List.of("b"))));
        assertEquals(4, poll.totalWeight());
        // Both generators share seed 7, so rolls reproduces the single nextInt(4) that each pick
        // draws. A roll of 0 to 2 lands below 3 and picks a; a roll of 3 is below 3 + 1 and picks
        // b.
        RandomSource picks = RandomSource.create(7);
        RandomSource rolls = RandomSource.create(7);
        for (int i = 0; i < 40; i++) {
            assertEquals(rolls.nextInt(4) < 3 ? List.of("a") : List.of("b"), poll.pickCommands(picks));
        }
        // With no usable set left, fromSets returns null instead of an empty poll.
        assertNull(EventPoll.fromSets(List.of(new EventPollSet(-1, List.of("x")))));

        // Consume keys are per dungeon and position: clearing one dungeon leaves one whose id it prefixes.
        BlockPos pos = new BlockPos(1, 2, 3);
        RuntimeEventMarkerStore.register("crypt#1", pos, ResourceLocation.parse("mypack:spike"));
        RuntimeEventMarkerStore.register("crypt#10", pos, ResourceLocation.parse("mypack:other"));
        RuntimeEventMarkerStore.markConsumed(RuntimeEventMarkerStore.get("crypt#1", pos));
        RuntimeEventMarkerStore.markConsumed(RuntimeEventMarkerStore.get("crypt#10", pos));
        // Clearing crypt#1 must match its id exactly; a prefix match would also re-arm crypt#10.
        RuntimeEventMarkerStore.clearConsumeForDungeon("crypt#1");
        assertFalse(RuntimeEventMarkerStore.isConsumed(RuntimeEventMarkerStore.get("crypt#1", pos)));
        assertTrue(RuntimeEventMarkerStore.isConsumed(RuntimeEventMarkerStore.get("crypt#10", pos)));
        // Re-registering a position with another event keeps its consume key.
        RuntimeEventMarkerStore.register("crypt#10", pos, ResourceLocation.parse("mypack:spike"));
        assertTrue(RuntimeEventMarkerStore.isConsumed(RuntimeEventMarkerStore.get("crypt#10", pos)));
    }
}
