/*
 * Drives the whole portal flow through a Host and its console: building and keying gates, opening
 * the portal blocks, the charged teleport into a dungeon instance, returns, fall immunity,
 * cooldowns, restarts and instance slots. Every case first writes dungeons.json and its packs
 * through config, then starts the Host that reads them; a later config call followed by a reload
 * swaps settings while the server runs. The per-player dungeon attachment holds the session and
 * the last return time, and returnedAt rewrites that time so cooldown and immunity windows can be
 * set up without ticking through them. The host field is reassigned whenever a case restarts the
 * server.
 */
package com.evtenia.dungeoning.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.evtenia.dungeoning.block.entity.DungeonPortalBlockEntity;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;
import com.evtenia.dungeoning.portal.DungeonPortalSupport.FrameShape;
import com.evtenia.dungeoning.registry.ModBlocks;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;
import com.evtenia.dungeoning.teleport.TeleportChargeManager;
import com.evtenia.dungeoning.testing.TestPack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Issue 6: keystone, portals, teleport, return, fall immunity and persistence (jobs 8, 9, 10, 11, 33). */
class PortalJourneyTest {
    /**
     * Appended to tp and blocks commands so they act in the dungeon dimension instead of the
     * overworld.
     */
    private static final String DUNGEONS = " " + DungeonDimensions.DUNGEONS_DIMENSION_ID;
    /**
     * Covers the standard gate's plane at z 2, x -3..3, y 64..71; an open gate reports 15 portal
     * blocks, its 3 by 5 opening.
     */
    private static final String GATE = "blocks -3 64 2 3 71 2 minecraft:overworld";
    /** The gate /dungeon placeportal builds for Dev at world spawn, who looks south. */
    private static final BlockPos KEYSTONE = new BlockPos(0, 64, 2);

    @TempDir
    Path gameDir;
    /**
     * Set by each test; the restart case assigns it twice, so helpers always reach the running
     * server.
     */
    private Host host;

    /**
     * settings is raw JSON object members spliced between braces, such as
     * "\"return_cooldown_minutes\": 1"; an empty string gives {} and so the defaults. The file is
     * overwritten whole, so every pack a later call still needs must be passed again.
     */
    private void config(String settings, TestPack... packs) throws IOException {
        JsonObject root = JsonParser.parseString("{" + settings + "}").getAsJsonObject();
        JsonArray dungeons = new JsonArray();
        for (TestPack pack : packs) {
            pack.writePack(gameDir);
            dungeons.add(pack.entry());
        }
        root.add("dungeons", dungeons);
        Path file = gameDir.resolve("config/evtenia_dungeoning/dungeons.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString());
    }

    /**
     * The command always runs; only whether any output line contains the text is returned, so a
     * call inside assertFalse still has its effect.
     */
    private boolean sees(String line, String text) {
        return host.send(line).stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Read fresh on every call because the attachment is replaced with setData rather than changed
     * in place.
     */
    private PlayerDungeonData data(ServerPlayer player) {
        return player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
    }

    private DungeonKeystoneBlockEntity keystone(BlockPos pos) {
        return (DungeonKeystoneBlockEntity) host.server().overworld().getBlockEntity(pos);
    }

    /**
     * Key count in the default player's selected slot, used to see whether a use kept or took the
     * key.
     */
    private int held() {
        return host.player().getInventory().getSelected().getCount();
    }

    /**
     * Stores a return at the given game time, which both the fall immunity and the return cooldown
     * measure from.
     */
    private void returnedAt(ServerPlayer player, long gameTime) {
        player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data(player).withReturnTime(gameTime));
    }

    @Test
    void keyEnterReturnAndFallImmunity() throws IOException {
        config("\"return_cooldown_minutes\": 1", TestPack.dungeon("crypt"), TestPack.dungeon("mine"),
                TestPack.dungeon("broken").size(1));
        host = Host.start(gameDir);
        try {
            MinecraftServer server = host.server();
            ServerLevel overworld = server.overworld();
            // 1200 ticks is one minute at 20 ticks per second.
            host.tick(1200); // the 1-minute return cooldown counts from game time 0

            // Job 8: three keys, one taken; instance bound to the keystone; the 3x5 opening active and bound.
            assertTrue(sees("/dungeon placeportal", "Portal gate placed"));
            // Three keys are given so that after the one taken by the first use, two remain to
            // check that later rejections take none.
            for (int i = 0; i < 3; i++) {
                host.send("/dungeon givekey crypt");
            }
            assertTrue(sees("use 0 64 2", "The gate opens to Test crypt"));
            assertEquals(2, held());
            assertTrue(overworld.getBlockState(KEYSTONE).getValue(DungeonKeystoneBlock.HAS_KEY));
            DungeonInstance instance = DungeonWorldManager.getInstanceForKeystone(overworld.dimension(), KEYSTONE);
            assertEquals("crypt#0", instance.instanceId());
            assertTrue(keystone(KEYSTONE).hasKey());
            assertTrue(sees(GATE, "dungeon_portal 15"));
            // Block 1 69 2 lies inside the opening, so it is one of the new portal blocks.
            assertEquals("crypt", ((DungeonPortalBlockEntity) overworld.getBlockEntity(new BlockPos(1, 69, 2))).boundDungeonId());
            assertTrue(sees("use 0 64 2", "This keystone already holds a key"));
            assertEquals(2, held());

            // Errors on a second gate, each leaving the key with the player; another item passes.
            host.send("tp 20.5 64 0.5");
            host.send("/dungeon placeportal");
            host.send("hold evtenia_dungeoning:dungeon_key 1");
            assertTrue(sees("use 20 64 2", "This key is not attuned to a dungeon"));
            host.send("hold evtenia_dungeoning:dungeon_key 1 nope");
            assertTrue(sees("use 20 64 2", "Unknown dungeon"));
            // Two keys are held here, so the unchanged count of 2 below shows all three failures
            // kept the key; broken has size 1, which builds no room and so no spawn.
            host.send("hold evtenia_dungeoning:dungeon_key 2 broken");
            assertTrue(sees("use 20 64 2", "Generation failed for Test broken"));
            assertEquals(2, held());
            assertFalse(keystone(new BlockPos(20, 64, 2)).hasKey());
            host.send("hold evtenia_dungeoning:dungeon_key 1 crypt");
            // A lone keystone with no frame around it, so the use is refused and the held count
            // stays 1.
            host.send("place evtenia_dungeoning:dungeon_keystone 30 64 10");
            assertTrue(sees("use 30 64 10", "The keystone is not part of a complete portal frame"));
            assertEquals(1, held());
            host.send("hold minecraft:compass");
            assertTrue(sees("use 20 64 2", "PASS_TO_DEFAULT_BLOCK_INTERACTION, then PASS"));

            // A hand-built 4x5 frame works the same (creative keeps the key); breaking a frame block clears it.
            for (int y = 64; y <= 68; y++) {
                for (int x = 40; x <= 43; x++) {
                    if ((y == 64 || y == 68 || x == 40 || x == 43) && !(x == 41 && y == 64)) {
                        host.send("place evtenia_dungeoning:dungeon_portal_frame " + x + " " + y + " 2 south");
                    }
                }
            }
            host.send("place evtenia_dungeoning:dungeon_keystone 41 64 2 south");
            host.send("gamemode creative");
            host.send("hold evtenia_dungeoning:dungeon_key 1 mine");
            assertTrue(sees("use 41 64 2", "The gate opens to Test mine"));
            assertEquals(1, held());
            assertTrue(sees("blocks 40 64 2 43 68 2 minecraft:overworld", "dungeon_portal 6"));
            // Removing one side block makes the frame incomplete, and all six portal blocks go.
            host.send("break 43 66 2");
            assertFalse(sees("blocks 40 64 2 43 68 2 minecraft:overworld", "dungeon_portal "));
            host.send("gamemode survival");

            // Job 9 (walkers of their own: the portal debounce is kept per player across worlds in one JVM): a
            // 40-tick charge in the portal, then the instance's spawn with a session; a second player joins.
            host.send("join Ivo");
            host.send("join Uma");
            server.getPlayerList().op(host.player("Ivo").getGameProfile());
            ServerPlayer ivo = host.player("Ivo");
            ServerPlayer uma = host.player("Uma");
            // The charge message comes on the first tick in the portal; 39 more ticks still leave
            // Ivo in the overworld and the next tick moves him, so the charge is 40 ticks.
            assertTrue(sees("as Ivo tp 0 65 2", "[tp]") && sees("tick 1", "Teleporting... stand still"));
            host.tick(39);
            assertEquals(overworld, ivo.level());
            assertTrue(sees("tick 1", "[chat Ivo] Entered Test crypt"));
            assertEquals(DungeonDimensions.DUNGEONS_LEVEL, ivo.level().dimension());
            assertEquals(instance.spawn().x(), ivo.getX());
            assertEquals(instance.spawn().z(), ivo.getZ());
            assertEquals("crypt#0", data(ivo).activeInstanceId());
            // The entry point is the centre of block x 0, z 1, one block off the gate's plane,
            // which is where the return below puts Ivo.
            assertEquals(0.5, data(ivo).entryX());
            assertEquals(1.5, data(ivo).entryZ());
            host.send("as Uma tp 0 65 2");
            // 41 ticks cover the 40-tick charge.
            host.tick(41);
            assertEquals("crypt#0", data(uma).activeInstanceId());
            assertEquals(2, DungeonWorldManager.occupants("crypt#0").size());

            // Job 10: Ivo leaves to the return point; the gate stays open while Uma is inside.
            assertTrue(sees("as Ivo /dungeon return", "You have left the dungeon"));
            assertEquals(overworld, ivo.level());
            assertEquals(new BlockPos(0, 64, 1), ivo.blockPosition());
            assertFalse(data(ivo).hasActiveSession());
            // Still 15 portal blocks because Uma is inside; the gate closes only when the last
            // occupant leaves.
            assertTrue(sees(GATE, "dungeon_portal 15"));

            // Job 11: fall damage is cancelled within 100 ticks of the return, not after.
            assertTrue(sees("as Ivo hurt fall 5", "fall damage cancelled"));
            host.tick(100);
            assertTrue(sees("as Ivo hurt fall 5", "[hurt] 5.0 fall damage"));

            // Job 10: cooldown in the dungeon dimension, not_in_dungeon outside, then a charged return to spawn.
            host.send("as Ivo tp 0 64 0" + DUNGEONS);
            // Inside the dungeon dimension the 1-minute cooldown, counted from the return above,
            // is still running.
            assertTrue(sees("as Ivo /dungeon return", "You can return again in 1 min"));
            host.send("as Ivo tp 0 64 0 minecraft:overworld");
            assertTrue(sees("as Ivo /dungeon return", "You are not in a dungeon"));
            // With the earlier 100 ticks this makes 1200 ticks since the return, exactly the
            // configured minute, so the next request is allowed.
            host.tick(1100);
            host.send("as Ivo tp 0 64 0" + DUNGEONS);
            assertTrue(sees("as Ivo /dungeon return", "Teleporting... stand still"));
            // This request goes to world spawn at 0 64 0, not to the portal return point.
            assertTrue(sees("tick 40", "Returned to spawn"));
            assertEquals(new BlockPos(0, 64, 0), ivo.blockPosition());
            assertEquals(overworld, ivo.level());

            // The last occupant out (Uma, from the inventory button's request) closes the gate and wipes the instance.
            DungeonTeleportService.requestReturnToSpawn(uma);
            assertEquals(overworld, uma.level());
            assertFalse(sees(GATE, "dungeon_portal "));
            assertFalse(overworld.getBlockState(KEYSTONE).getValue(DungeonKeystoneBlock.HAS_KEY));
            assertFalse(keystone(KEYSTONE).hasKey());
            assertNull(DungeonWorldManager.getInstanceById("crypt#0"));
            // Spans 40 blocks either side of x 0, z 10000 in the dungeon dimension; none means the
            // instance's blocks were cleared.
            assertTrue(sees("blocks -40 60 9960 40 70 10040" + DUNGEONS, "[blocks] none"));
        } finally {
            host.stop();
        }
    }

    @Test
    void journeySurvivesQuitAndOfflineWipeRescues() throws IOException {
        config("", TestPack.dungeon("crypt"));
        host = Host.start(gameDir);
        // Dev opens the gate and Pia walks in; 41 ticks complete her 40-tick charge.
        host.send("/dungeon placeportal");
        host.send("/dungeon givekey crypt");
        host.send("use 0 64 2");
        host.send("join Pia");
        host.send("as Pia tp 0 65 2");
        host.tick(41);
        DungeonInstance instance = DungeonWorldManager.getInstanceById("crypt#0");
        BlockPos at = host.player("Pia").blockPosition();
        // Stops the host while Pia is still inside, with the world saved in gameDir for the
        // restart below.
        host.send("quit");

        // Job 33: after a restart the instance, its rooms, its occupant, the session and the keyed gate are there.
        host = Host.start(gameDir);
        try {
            host.send("join Pia");
            ServerPlayer pia = host.player("Pia");
            assertEquals(DungeonDimensions.DUNGEONS_LEVEL, pia.level().dimension());
            assertEquals(at, pia.blockPosition());
            assertEquals("crypt#0", data(pia).activeInstanceId());
            // A matching bounding box shows the instance record, not a fresh generation, was
            // restored.
            assertEquals(instance.boundingBox(), DungeonWorldManager.getInstanceById("crypt#0").boundingBox());
            assertTrue(DungeonWorldManager.occupants("crypt#0").contains(pia.getUUID()));
            assertTrue(sees("as Pia blocks -40 60 9960 40 70 10040", "minecraft:stone"));
            assertTrue(sees(GATE, "dungeon_portal 15"));
            assertEquals("crypt#0", DungeonWorldManager.getInstanceForKeystone(host.server().overworld().dimension(), KEYSTONE).instanceId());
            assertTrue(keystone(KEYSTONE).hasKey());

            // Wiped while logged out: rescued to the return point at the next login.
            host.send("as Pia logout");
            host.send("console dungeon wipe crypt");
            assertTrue(sees("login Pia", "[chat Pia] You have left the dungeon"));
            pia = host.player("Pia");
            assertEquals(host.server().overworld(), pia.level());
            assertEquals(new BlockPos(0, 64, 1), pia.blockPosition());
            assertFalse(data(pia).hasActiveSession());
        } finally {
            host.stop();
        }
    }

    /** A ring of frame blocks in a vertical plane (a is x for axis X, z for Z) with a keystone in the bottom row. */
    private static BlockPos ring(ServerLevel level, Direction.Axis axis, int fixed, int minA, int maxA, int topY, int keyA) {
        // The arguments are axis, fixed coordinate, minA, maxA, bottom y 64 and topY; pos maps an
        // (a, y) pair to a world position.
        FrameShape shape = new FrameShape(axis, fixed, minA, maxA, 64, topY);
        for (int a = minA; a <= maxA; a++) {
            for (int y = 64; y <= topY; y++) {
                // Only the border is set, leaving the inside empty for the search to measure.
                if (a == minA || a == maxA || y == 64 || y == topY) {
                    level.setBlock(shape.pos(a, y), ModBlocks.DUNGEON_PORTAL_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // The keystone replaces the bottom-row frame block at keyA and faces north.
        BlockPos keystone = shape.pos(keyA, 64);
        level.setBlock(keystone, ModBlocks.DUNGEON_KEYSTONE.get().defaultBlockState()
                .setValue(DungeonKeystoneBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        return keystone;
    }

    private static Optional<FrameShape> frameAt(ServerLevel level, BlockPos keystone) {
        // Runs the search from the keystone's current state; an empty result means no complete
        // frame was found.
        return DungeonPortalSupport.findFrameFromKeystone(level, keystone, level.getBlockState(keystone));
    }

    @Test
    void frameSearchChargePathsCooldownsAndSlots() throws IOException {
        config("", TestPack.dungeon("crypt"), TestPack.dungeon("mine"));
        host = Host.start(gameDir);
        try {
            MinecraftServer server = host.server();
            ServerLevel overworld = server.overworld();
            ServerPlayer dev = host.player();

            // Frame search: the standard gate, a grown rectangle, the other plane, too small, an open side.
            PortalActivationHelper.placeInactivePortalGate(overworld, dev);
            // The standard gate's frame spans x -2..2 and y 64..70 in the plane z 2, a 3 by 5
            // opening.
            assertEquals(new FrameShape(Direction.Axis.X, 2, -2, 2, 64, 70), frameAt(overworld, KEYSTONE).orElseThrow());
            BlockPos grown = ring(overworld, Direction.Axis.X, 20, 10, 15, 69, 11);
            assertEquals(new FrameShape(Direction.Axis.X, 20, 10, 15, 64, 69), frameAt(overworld, grown).orElseThrow());
            BlockPos otherPlane = ring(overworld, Direction.Axis.Z, 40, 10, 13, 68, 11);
            assertEquals(new FrameShape(Direction.Axis.Z, 40, 10, 13, 64, 68), frameAt(overworld, otherPlane).orElseThrow());
            // Three wide leaves a one-block-wide opening, which the search rejects.
            assertTrue(frameAt(overworld, ring(overworld, Direction.Axis.X, 60, 10, 12, 68, 11)).isEmpty());
            BlockPos open = ring(overworld, Direction.Axis.X, 80, 10, 14, 68, 12);
            // Clears a block on the right side of the ring at z 80, leaving that side open.
            overworld.setBlock(new BlockPos(14, 66, 80), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(frameAt(overworld, open).isEmpty());

            // Fall immunity: no return recorded never counts; 99 ticks after a return is immune, 100 is not.
            assertTrue(sees("hurt fall 2", "[hurt] 2.0"));
            // Makes game time at least 200, so now - 100 and now - 99 stay positive.
            host.tick(200);
            long now = overworld.getGameTime();
            // 99 ticks is still immune and 100 is not, so the window is fewer than 100 ticks.
            returnedAt(dev, now - 99);
            assertTrue(sees("hurt fall 2", "cancelled"));
            returnedAt(dev, now - 100);
            assertTrue(sees("hurt fall 2", "[hurt] 2.0"));

            // Return cooldown (20 min = 24000 ticks), rounded up to whole minutes; creative has none.
            host.send("tp 0 64 0" + DUNGEONS);
            // The default cooldown is 24000 ticks; here 1201 ticks remain, just over 1200, which
            // rounds up to 2 min, while the next case leaves 1 tick, which rounds up to 1 min.
            returnedAt(dev, now - 24000 + 1201);
            assertTrue(sees("/dungeon return", "You can return again in 2 min"));
            returnedAt(dev, now - 24000 + 1);
            assertTrue(sees("/dungeon return", "You can return again in 1 min"));
            host.send("gamemode creative");
            assertTrue(sees("/dungeon return", "Returned to spawn")); // creative: no cooldown and no charge
            // The creative return did not record a new return time.
            assertEquals(now - 24000 + 1, data(dev).lastReturnGameTime());
            host.send("gamemode survival");

            // Charge: a quarter block of drift is allowed, more cancels; damage interrupts; a second request is
            // ignored while one is pending; logout drops it.
            returnedAt(dev, -1_000_000);
            host.send("tp 0 64 0" + DUNGEONS);
            assertTrue(sees("/dungeon return", "Teleporting... stand still"));
            assertFalse(sees("/dungeon return", "Teleporting"));
            // 0.2 blocks of drift keeps the charge pending and 0.3 cancels it, placing the limit
            // between them.
            host.send("tp 0.2 64 0" + DUNGEONS);
            host.tick(1);
            assertTrue(TeleportChargeManager.hasPending(dev));
            assertTrue(sees("tp 0.3 64 0" + DUNGEONS, "[tp]") && sees("tick 1", "Teleport interrupted"));
            assertFalse(TeleportChargeManager.hasPending(dev));
            host.send("/dungeon return");
            assertTrue(sees("hurt fall 1", "Teleport interrupted"));
            host.send("/dungeon return");
            // After logout and login, 41 ticks pass without a teleport, so the pending charge was
            // dropped.
            host.send("logout");
            host.send("login");
            assertFalse(TeleportChargeManager.hasPending(host.player()));
            host.tick(41);
            assertEquals(DungeonDimensions.DUNGEONS_LEVEL, host.player().level().dimension());

            // Slots: the lowest free one; a keystone keeps its instance; a wiped slot is taken again.
            var crypt = DungeonConfigLoader.get().findDungeon("crypt");
            // Instances are keyed by the keystone position: the same position returns the same
            // object, and a new one takes the lowest free slot, numbered across dungeons, so mine
            // lands in slot 2.
            DungeonInstance first = DungeonWorldManager.ensureGeneratedForPortal(server, crypt, overworld, new BlockPos(100, 64, 0));
            assertEquals("crypt#0", first.instanceId());
            assertEquals(DungeonDimensions.slotOrigin(0), first.origin());
            assertSame(first, DungeonWorldManager.ensureGeneratedForPortal(server, crypt, overworld, new BlockPos(100, 64, 0)));
            assertEquals("crypt#1", DungeonWorldManager.ensureGeneratedForPortal(server, crypt, overworld, new BlockPos(200, 64, 0)).instanceId());
            assertEquals("mine#2", DungeonWorldManager.ensureGeneratedForPortal(server,
                    DungeonConfigLoader.get().findDungeon("mine"), overworld, new BlockPos(300, 64, 0)).instanceId());
            // Wiping frees slot 0, which the next keystone takes; the old keystone is then
            // unbound.
            DungeonWorldManager.wipeInstance(server, "crypt#0");
            DungeonInstance again = DungeonWorldManager.ensureGeneratedForPortal(server, crypt, overworld, new BlockPos(400, 64, 0));
            assertEquals("crypt#0", again.instanceId());
            assertNotNull(DungeonWorldManager.getInstanceForKeystone(overworld.dimension(), new BlockPos(400, 64, 0)));
            assertNull(DungeonWorldManager.getInstanceForKeystone(overworld.dimension(), new BlockPos(100, 64, 0)));

            // With return_fall_damage_immunity off, a fall right after a return hurts.
            config("\"return_fall_damage_immunity\": false", TestPack.dungeon("crypt"), TestPack.dungeon("mine"));
            host.send("console dungeon reload");
            returnedAt(host.player(), overworld.getGameTime());
            assertTrue(sees("hurt fall 3", "[hurt] 3.0 fall damage"));
        } finally {
            host.stop();
        }
    }
}
