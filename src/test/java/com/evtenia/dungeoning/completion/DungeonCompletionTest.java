/*
 * Tests the dungeon completion flow: the extract countdown that moves one instance's players back
 * out, the kill, collect and end-pad triggers that start it, and the DungeonCompletionAPI used by
 * other mods. Before the Host starts on a temporary game directory, two listeners are added to the
 * NeoForge event bus. One records every completion request and cancels it while veto is set; the
 * other records each completed event. The tests read results through those lists, the players'
 * dungeon data attachment, the host's output lines, and the static lookups of DungeonWorldManager
 * and DungeonCompletionService. stop unregisters the listeners after stopping the host.
 */
package com.evtenia.dungeoning.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.api.DungeonCompletionAPI;
import com.evtenia.dungeoning.api.event.DungeonCompletedEvent;
import com.evtenia.dungeoning.api.event.DungeonCompletionRequestEvent;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;
import com.evtenia.dungeoning.registry.ModBlocks;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;
import com.evtenia.dungeoning.testing.TestPack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Issue 7: the extract countdown (job 12), the completion triggers (job 13) and the addon API (job 14). */
class DungeonCompletionTest {
    /**
     * The dungeon dimension id as text, compared with a player's current dimension and appended to
     * box coordinates for the blocks command.
     */
    private static final String DUNGEON_DIM = DungeonDimensions.DUNGEONS_DIMENSION_ID.toString();

    @TempDir
    Path gameDir;

    /**
     * Filled by onRequest and read by size, to tell whether a request event fired and with which
     * source and triggerer.
     */
    private final List<DungeonCompletionRequestEvent> requests = new ArrayList<>();
    private final List<DungeonCompletedEvent> completed = new ArrayList<>();
    /**
     * While true, onRequest cancels each request event, so the test can check what a vetoed
     * request leaves behind.
     */
    private boolean veto;
    /**
     * Kept in a field so the very same lambda instance added in start can be unregistered in stop.
     */
    private final Consumer<DungeonCompletionRequestEvent> onRequest = (DungeonCompletionRequestEvent e) -> {
        requests.add(e);
        if (veto) {
            e.setCanceled(true);
        }
    };
    private final Consumer<DungeonCompletedEvent> onCompleted = (DungeonCompletedEvent e) -> completed.add(e);

    /**
     * Reads the player's dungeon data attachment, where the resolved instance id, session state
     * and last return time are checked.
     */
    private static PlayerDungeonData data(ServerPlayer player) {
        return player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
    }

    private static boolean has(List<String> lines, String line) {
        return lines.contains(line);
    }

    private static String dim(ServerPlayer player) {
        return player.level().dimension().location().toString();
    }

    /**
     * The extracted players' profile names, in the order the event lists them.
     */
    private static List<String> names(DungeonCompletedEvent event) {
        return event.getExtractedPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
    }

    /**
     * Formats a box as min and max x, y, z followed by the dungeon dimension, the argument form
     * the blocks command is given here.
     */
    private static String box(BoundingBox b) {
        return b.minX() + " " + b.minY() + " " + b.minZ() + " " + b.maxX() + " " + b.maxY() + " " + b.maxZ() + " " + DUNGEON_DIM;
    }

    /**
     * Packs are written before the host starts so they exist when it loads, and the listeners are
     * added before it starts so no early event is missed.
     */
    private Host start(TestPack... packs) throws Exception {
        TestPack.writeAll(gameDir, packs);
        NeoForge.EVENT_BUS.addListener(onRequest);
        NeoForge.EVENT_BUS.addListener(onCompleted);
        return Host.start(gameDir);
    }

    /**
     * Unregistering keeps this test's lambdas from receiving events of a later test, which
     * registers fresh ones.
     */
    private void stop(Host host) {
        host.stop();
        NeoForge.EVENT_BUS.unregister(onRequest);
        NeoForge.EVENT_BUS.unregister(onCompleted);
    }

    @Test
    void completeCountsDownThenPullsOneInstanceOutAndAddonsCanStepIn() throws Exception {
        // One pack, tomb, whose display name appears as Test tomb in every message below.
        Host host = start(TestPack.dungeon("tomb"));
        try {
            ServerPlayer dev = host.player("Dev");
            // Job 14 without a session: no id, nothing to complete.
            assertNull(DungeonCompletionAPI.getActiveDungeonId(dev));
            assertFalse(DungeonCompletionAPI.completeForPlayer(dev));

            // Two keyed gates of the same dungeon: Dev and Bob enter the first, Carol the second.
            host.send("/dungeon placeportal");
            // The second gate is placed 20 blocks east, so its keystone sits at 20 64 2, matching
            // the use and tp coordinates that follow.
            host.send("tp 20.5 64 0.5");
            host.send("/dungeon placeportal");
            // Dev holds two tomb keys, one for each keystone used next.
            host.send("hold evtenia_dungeoning:dungeon_key 2 tomb");
            host.send("use 0 64 2");
            host.send("use 20 64 2");
            host.send("join Bob");
            host.send("join Carol");
            // At y 65 and z 2.5 each player stands in a gate opening above its keystone: Dev and
            // Bob in the first at x 0.5, Carol in the second at x 20.5.
            host.send("tp 0.5 65 2.5");
            host.send("as Bob tp 0.5 65 2.5");
            host.send("as Carol tp 20.5 65 2.5");
            // 41 ticks pass the default 40-tick teleport charge that the config test checks, so
            // all three players have been sent in.
            host.tick(41);
            ServerPlayer bob = host.player("Bob");
            ServerPlayer carol = host.player("Carol");
            // Dev and Bob share the first instance id; Carol went through the other gate and got a
            // different instance of the same dungeon.
            String first = data(dev).resolvedInstanceId();
            assertEquals(first, data(bob).resolvedInstanceId());
            String second = data(carol).resolvedInstanceId();
            assertFalse(first.equals(second));
            assertEquals("tomb", DungeonCompletionAPI.getActiveDungeonId(dev));
            // The box is saved now because the instance can no longer be looked up after the
            // extract, yet its area must be checked empty then.
            BoundingBox firstBox = DungeonWorldManager.getInstanceById(first).boundingBox();

            // Job 14: a listener that cancels the request stops it before anything is recorded.
            host.takeOutput();
            veto = true;
            assertFalse(DungeonCompletionAPI.complete("tomb", dev));
            veto = false;
            // The request event fired once, with source API and Dev as triggerer, yet no extract
            // is running for his instance.
            assertEquals(1, requests.size());
            assertEquals(ExtractSource.API, requests.getFirst().getSource());
            assertEquals(dev, requests.getFirst().getTriggerer());
            assertFalse(DungeonCompletionService.isExtractRunning(first));
            // Flushing and then finding no output shows the cancelled request sent no message to
            // anyone.
            host.flush();
            assertTrue(host.takeOutput().isEmpty());

            // Job 12: the command extracts the triggerer's instance only.
            List<String> out = host.send("/dungeon complete tomb");
            assertTrue(has(out, "[chat] Test tomb complete! Leaving in 10 seconds"));
            assertTrue(has(out, "[chat Bob] Test tomb complete! Leaving in 10 seconds"));
            assertTrue(has(out, "[chat] Extract started for Test tomb"));
            assertTrue(has(out, "[bossbar] Leaving Test tomb in 10"));
            // Only players in Dev's instance get the message; Carol, in the other instance, gets
            // no chat line at all.
            assertFalse(out.stream().anyMatch(line -> line.startsWith("[chat Carol]")));
            // A second request while it runs is taken as started, without a second countdown.
            assertTrue(DungeonCompletionAPI.completeForPlayer(dev));
            host.flush();
            assertFalse(host.takeOutput().stream().anyMatch(line -> line.contains("complete!")));

            // The countdown: one bar step every 20 ticks (10 down to 1), out at tick 200. Bob logs out during it, Erin
            // enters after it started: neither is in its fixed set of players.
            host.send("join Erin");
            host.send("as Erin tp 0.5 65 2.5");
            List<String> bars = new ArrayList<>();
            List<String> last = List.of();
            // Ticks are sent one at a time so every bossbar line can be tagged with the tick on
            // which it appeared.
            for (int tick = 1; tick <= 200; tick++) {
                // Bob logs out at tick 60, in the middle of the countdown.
                if (tick == 60) {
                    host.send("as Bob logout");
                }
                last = host.send("tick");
                for (String line : last) {
                    if (line.startsWith("[bossbar]")) {
                        bars.add(tick + " " + line);
                    }
                }
                // At tick 199 Dev is still in the dungeon dimension, so the move out happens
                // exactly on tick 200.
                if (tick == 199) {
                    assertEquals(DUNGEON_DIM, dim(dev));
                }
            }
            // Step 1 at tick 20 shows 9 and step 9 at tick 180 shows 1; at tick 200 the bar
            // showing 1 is removed. The bar showing 10 came with the complete command and is not
            // collected here.
            List<String> expected = new ArrayList<>();
            for (int step = 1; step <= 9; step++) {
                expected.add(step * 20 + " [bossbar] Leaving Test tomb in " + (10 - step));
            }
            expected.add("200 [bossbar] removed Leaving Test tomb in 1");
            assertEquals(expected, bars);
            assertTrue(has(last, "[chat] You have left the dungeon"));
            assertEquals("minecraft:overworld", dim(dev));
            // Dev returns to 0 64 1, one block in front of the keystone at z 2.
            assertEquals(new BlockPos(0, 64, 1), dev.blockPosition());
            assertFalse(data(dev).hasActiveSession());
            // The return time recorded is the overworld game time at the end of the countdown.
            assertEquals(host.server().overworld().getGameTime(), data(dev).lastReturnGameTime());
            // The keystone is reset to no key and the opening above it is empty, so the used gate
            // has been closed.
            assertTrue(has(host.send("block 0 64 2"), "[block] evtenia_dungeoning:dungeon_keystone[facing=north,has_key=false]"));
            assertEquals(List.of("[blocks] none"), host.send("blocks -1 65 2 1 69 2"));
            assertNull(DungeonWorldManager.getInstanceById(first));
            // The whole saved box of the removed instance is cleared in the dungeon dimension.
            assertEquals(List.of("[blocks] none"), host.send("blocks " + box(firstBox)));
            assertEquals(1, completed.size());
            assertEquals("tomb", completed.getFirst().getDungeonId());
            // Only Dev is listed: Bob had logged out before the end and Erin entered after the
            // start.
            assertEquals(List.of("Dev"), names(completed.getFirst()));
            ServerPlayer erin = host.player("Erin");
            // Erin keeps the old instance id and stays in the dungeon dimension even though that
            // instance has been removed.
            assertEquals(first, data(erin).resolvedInstanceId());
            assertEquals(DUNGEON_DIM, dim(erin));
            // Carol's instance of the same dungeon is left alone.
            assertEquals(second, data(carol).resolvedInstanceId());
            assertNotNull(DungeonWorldManager.getInstanceById(second));

            // Bob kept his session while away and is rescued at the next login; so is Erin, whose instance is gone.
            assertTrue(has(host.send("login Bob"), "[chat Bob] You have left the dungeon"));
            // Bob is looked up again after the login rather than reusing the reference taken
            // before he logged out.
            bob = host.player("Bob");
            assertFalse(data(bob).hasActiveSession());
            // Bob lands at the same return point as Dev.
            assertEquals(new BlockPos(0, 64, 1), bob.blockPosition());
            host.send("as Erin logout");
            assertTrue(has(host.send("login Erin"), "[chat Erin] You have left the dungeon"));

            // From the console with a player argument: that player's instance.
            out = host.send("console dungeon complete tomb Carol");
            assertTrue(has(out, "[chat Carol] Test tomb complete! Leaving in 10 seconds"));
            assertTrue(has(out, "[console] Extract started for Test tomb"));
            assertTrue(has(host.send("tick 200"), "[chat Carol] You have left the dungeon"));
            assertEquals(List.of("Carol"), names(completed.getLast()));
            assertEquals(ExtractSource.COMMAND, completed.getLast().getSource());
            // Carol's gate at x 20 loses its opening the same way as the first gate.
            assertEquals(List.of("[blocks] none"), host.send("blocks 19 65 2 21 69 2"));

            // No instance and no player, or an unknown id: extract_failed.
            assertTrue(has(host.send("console dungeon complete tomb"), "[console] Could not start the extract for tomb"));
            assertTrue(has(host.send("/dungeon complete nope"), "[chat] Could not start the extract for nope"));

            // An instance without players is wiped at once: complete(id, null) reaches it through the running server.
            host.send("/dungeon generate tomb");
            // The freshly generated instance has no players in it, which is what makes the
            // null-player call below wipe it instead of counting down.
            String empty = DungeonWorldManager.instancesForDungeon("tomb").getFirst().instanceId();
            int requestsBefore = requests.size();
            assertTrue(DungeonCompletionAPI.complete("tomb", null));
            assertNull(DungeonWorldManager.getInstanceById(empty));
            assertFalse(DungeonCompletionService.isExtractRunning(empty));
            // No request event fires on this path, so a listener has no chance to veto it.
            assertEquals(requestsBefore, requests.size());
            // Four sources wipe an empty instance at once (and flag the dungeon once); the return button does not.
            for (ExtractSource source : ExtractSource.values()) {
                // RETURN_BUTTON is the one source expected neither to wipe nor to flag the
                // dungeon.
                boolean wipes = source != ExtractSource.RETURN_BUTTON;
                // The instance id and dungeon id are made up here; the expected result depends
                // only on the source.
                assertEquals(wipes, DungeonCompletionService.requestExtractInstance(host.server(), "ghost#7", "ghost", null, source), source.name());
                assertEquals(wipes, DungeonCompletionService.wasRecentlyExtractReset("ghost"), source.name());
                // Reading the flag clears it, so the second read is false for every source.
                assertFalse(DungeonCompletionService.wasRecentlyExtractReset("ghost"));
            }
        } finally {
            stop(host);
        }
        // After the host has stopped, the same call returns false.
        assertFalse(DungeonCompletionAPI.complete("tomb", null));
    }

    @Test
    void killCollectAndEndPadTriggersStartTheExtract() throws Exception {
        // Three packs with one completion trigger each; summit also places an end pad block in its
        // room piece at 1 1 1.
        Host host = start(
                TestPack.dungeon("hunt").completion("{\"type\":\"kill_entity\",\"entity\":\"minecraft:zombie\"}"),
                TestPack.dungeon("hoard").completion("{\"type\":\"collect_items\",\"items\":[{\"id\":\"minecraft:diamond\",\"count\":3},{\"item\":\"minecraft:compass\"}]}"),
                TestPack.dungeon("summit").completion("{\"type\":\"reach_end\",\"stand_seconds\":2}")
                        .block(TestPack.ROOM, 1, 1, 1, "evtenia_dungeoning:dungeon_end_pad", null));
        try {
            // Outside a session a kill counts for nothing.
            assertFalse(host.send("kill minecraft:zombie").stream().anyMatch(line -> line.contains("complete!")));
            host.send("join Bob");
            host.send("join Carol");
            ServerPlayer dev = host.player("Dev");
            ServerPlayer bob = host.player("Bob");
            ServerPlayer carol = host.player("Carol");
            // Teleporting directly skips the gates and puts each player alone in a different
            // dungeon.
            DungeonTeleportService.teleportToDungeon(dev, "hunt");
            DungeonTeleportService.teleportToDungeon(bob, "hoard");
            DungeonTeleportService.teleportToDungeon(carol, "summit");
            host.flush();
            // Flushing first makes the entry messages available to takeOutput.
            assertTrue(has(host.takeOutput(), "[chat Carol] Entered Test summit"));

            // Kills of another type, or in a dungeon of another trigger type, do not start it.
            host.send("kill minecraft:skeleton");
            host.send("as Bob kill minecraft:zombie");
            host.send("as Carol kill minecraft:zombie");
            for (String id : List.of("hunt", "hoard", "summit")) {
                assertFalse(DungeonCompletionService.isExtractRunning(id));
            }
            // A zombie killed by Dev in hunt matches the trigger and starts the extract for Dev's
            // instance.
            assertTrue(has(host.send("kill minecraft:zombie"), "[chat] Test hunt complete! Leaving in 10 seconds"));
            assertTrue(DungeonCompletionService.isExtractRunning(data(dev).resolvedInstanceId()));

            // Collect: counts summed over slots, checked once a second; too few does nothing.
            bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
            bob.getInventory().setItem(7, new ItemStack(Items.COMPASS));
            carol.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
            carol.getInventory().setItem(1, new ItemStack(Items.COMPASS));
            // After a full second Bob is still one diamond short, so nothing starts.
            host.tick(20);
            assertFalse(DungeonCompletionService.isExtractRunning("hoard"));
            // The third diamond goes into a separate slot, so completion needs counts added up
            // across slots.
            bob.getInventory().setItem(20, new ItemStack(Items.DIAMOND, 1));
            // Runs up to one tick before Bob's next check, taken where tickCount reaches a
            // multiple of 20: with tickCount 45, 19 - 5 is 14 ticks, reaching 59, and the single
            // tick below reaches 60.
            host.tick(19 - bob.tickCount % 20);
            assertFalse(DungeonCompletionService.isExtractRunning("hoard"));
            assertTrue(has(host.send("tick"), "[chat Bob] Test hoard complete! Leaving in 10 seconds"));

            // Reach end: 2 s on the pad (on it or in it, both count towards one streak); stepping off restarts it.
            DungeonInstance summit = DungeonWorldManager.getInstanceById(data(carol).resolvedInstanceId());
            ServerLevel level = carol.serverLevel();
            BoundingBox b = summit.boundingBox();
            BlockPos pad = null;
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    for (int z = b.minZ(); z <= b.maxZ(); z++) {
                        if (level.getBlockState(new BlockPos(x, y, z)).is(ModBlocks.DUNGEON_END_PAD.get())) {
                            pad = new BlockPos(x, y, z);
                        }
                    }
                }
            }
            assertNotNull(pad);
            // onPad stands on top of the pad block, while inPad is at the pad's own height, inside
            // it.
            String onPad = (pad.getX() + 0.5) + " " + (pad.getY() + 1) + " " + (pad.getZ() + 0.5);
            String inPad = (pad.getX() + 0.5) + " " + pad.getY() + " " + (pad.getZ() + 0.5);
            host.send("as Carol tp " + onPad);
            // 39 ticks on top, then one tick 3 blocks away, which breaks the streak.
            host.tick(39);
            host.send("as Carol tp " + (pad.getX() + 3.5) + " " + pad.getY() + " " + (pad.getZ() + 0.5));
            host.tick(1);
            // Then 20 ticks inside the pad and 19 on top give 39 of the 40 ticks that 2 stand
            // seconds need; the next tick completes it, showing in and on add to one streak.
            host.send("as Carol tp " + inPad);
            host.tick(20);
            host.send("as Carol tp " + onPad);
            host.tick(19);
            assertFalse(DungeonCompletionService.isExtractRunning("summit"));
            assertTrue(has(host.send("tick"), "[chat Carol] Test summit complete! Leaving in 10 seconds"));

            // 200 ticks let all three countdowns finish.
            host.tick(200);
            // Events arrive in the order the extracts started: hunt, hoard, summit.
            assertEquals(List.of("hunt", "hoard", "summit"), completed.stream().map(DungeonCompletedEvent::getDungeonId).toList());
            assertTrue(completed.stream().allMatch(e -> e.getSource() == ExtractSource.TRIGGER && e.getExtractedPlayers().size() == 1));
            for (ServerPlayer player : List.of(dev, bob, carol)) {
                assertEquals("minecraft:overworld", dim(player));
                assertFalse(data(player).hasActiveSession());
            }
        } finally {
            stop(host);
        }
    }
}
