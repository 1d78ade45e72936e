/*
 * Drives the dungeon admin commands end to end through a Host started on a temporary game
 * directory, feeding it chat, console, suggestion and tick lines and checking the output lines it
 * returns along with world and player state. The first test writes two dungeon packs and copies
 * one structure piece into a sub-folder. It then walks through listing, reloading, giving keys,
 * placing the portal gate, generating and wiping instances, and tab suggestions in that order.
 * Later steps rely on earlier ones, such as the renamed tower, the joined player Bob and the
 * generated instances. The second test covers rejected input: unknown ids, a console sender with
 * no player, a player without permission, and a config that fails validation.
 */
package com.evtenia.dungeoning.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.evtenia.dungeoning.dungeon.DungeonReloadService;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.registry.ModBlocks;
import com.evtenia.dungeoning.registry.ModDataComponents;
import com.evtenia.dungeoning.registry.ModItems;
import com.evtenia.dungeoning.testing.TestPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Issue 4: the admin commands (jobs 2, 3, 6, 7, 16 and suggestions) through the command tree the host registers. */
class AdminCommandsTest {
    /**
     * JUnit gives each test a fresh directory, so the packs and the config file under
     * config/evtenia_dungeoning written by one test are not seen by the other.
     */
    @TempDir
    Path gameDir;

    @Test
    void adminCommandsFromChatAndConsole() throws Exception {
        TestPack crypt = TestPack.dungeon("crypt").name("The Crypt");
        // Exactly two dungeons are written, crypt and tower; the list lines, the wipe-all count
        // and the id suggestions below all expect these two in that order.
        TestPack.writeAll(gameDir, crypt, TestPack.dungeon("tower").name("Old Tower"));
        // A piece in a sub-folder, so its id has all three suggested forms.
        Path structures = crypt.packDir(gameDir).resolve("structures/crypt");
        Files.createDirectories(structures.resolve("rooms"));
        // The copy relies on TestPack having written room.nbt; the copied piece is what makes
        // crypt:rooms/hall, rooms/hall and hall appear in the suggestions at the end.
        Files.copy(structures.resolve("room.nbt"), structures.resolve("rooms/hall.nbt"));
        Path config = gameDir.resolve("config/evtenia_dungeoning/dungeons.json");
        Host host = Host.start(gameDir);
        try {
            // Job 2: one line per dungeon and the source line, under both roots; an edit shows without a reload.
            String source = "2 dungeon(s) from " + config;
            assertEquals(List.of("[chat] crypt — The Crypt", "[chat] tower — Old Tower", "[chat] " + source),
                    host.send("/dungeon list"));
            // The tower is renamed straight in the file with no reload command, and the next list
            // already shows it; the key messages further down also use the new name.
            Files.writeString(config, Files.readString(config).replace("Old Tower", "New Tower"));
            // The plural root is used here to show it reaches the same list subcommand as the
            // singular one.
            assertTrue(host.send("/dungeons list").contains("[chat] tower — New Tower"));

            // Job 3: the console reloads at once; a player's reload runs over ticks and a second request is ignored.
            assertEquals(List.of("[console] Reloaded " + source), host.send("console dungeon reload"));
            ServerPlayer dev = host.player();
            // The player reload is still marked as running right after this send, which is why the
            // second request just below produces no output at all.
            host.send("/dungeon reload");
            assertTrue(DungeonReloadService.isReloading(dev));
            assertEquals(List.of(), host.send("/dungeon reload"));
            // Twenty ticks are enough for the ticked reload of this two-dungeon pack to finish and
            // clear the running flag.
            host.tick(20);
            assertFalse(DungeonReloadService.isReloading(dev));

            // Job 6: an attuned key to the sender, to another player, and dropped at a player whose inventory is full.
            host.send("join Bob");
            assertEquals(List.of("[chat] Gave a The Crypt key to Dev"), host.send("/dungeon givekey crypt"));
            // The key lands in slot 0, and its dungeon id data component holds the id crypt, not
            // the display name used in the reply.
            assertEquals("crypt", dev.getInventory().getItem(0).get(ModDataComponents.DUNGEON_ID.get()));
            assertEquals(List.of("[console] Gave a New Tower key to Bob"), host.send("console dungeon givekey tower Bob"));
            ServerPlayer bob = host.player("Bob");
            assertEquals("tower", bob.getInventory().getItem(0).get(ModDataComponents.DUNGEON_ID.get()));
            // Every slot is filled with a full stack of diamonds, so the next key cannot be
            // inserted and has to be dropped as an item entity instead.
            for (int slot = 0; slot < bob.getInventory().getContainerSize(); slot++) {
                bob.getInventory().setItem(slot, new ItemStack(Items.DIAMOND, 64));
            }
            host.send("/dungeon givekey crypt Bob");
            // Looks in Bob's block box inflated by 2 in every direction for item entities holding
            // a dungeon key; exactly one must be there.
            List<ItemEntity> dropped = bob.serverLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(bob.blockPosition()).inflate(2), entity -> entity.getItem().is(ModItems.DUNGEON_KEY.get()));
            assertEquals(1, dropped.size());
            assertEquals("crypt", dropped.getFirst().getItem().get(ModDataComponents.DUNGEON_ID.get()));

            // Job 7: Dev at 0 64 0 faces south: the gate stands at z 2, its wall at z 3; again in place rebuilds it.
            var level = dev.serverLevel();
            // The blocks command counts each block type in the region x -3 to 3, y 63 to 71, z 1
            // to 4, which covers the gate at z 2 and its wall at z 3.
            String box = "blocks -3 63 1 3 71 4";
            assertEquals(List.of("[chat] Portal gate placed"), host.send("/dungeon placeportal"));
            List<String> gate = host.send(box);
            assertEquals(List.of("[blocks] evtenia_dungeoning:dungeon_keystone 1",
                    "[blocks] evtenia_dungeoning:dungeon_portal_frame 19", "[blocks] minecraft:polished_deepslate 35"), gate);
            BlockState keystone = level.getBlockState(new BlockPos(0, 64, 2));
            assertTrue(keystone.is(ModBlocks.DUNGEON_KEYSTONE.get()));
            // Dev stands at z 0, south of the gate's own position being z 2 with +z as south, so a
            // keystone facing north faces back toward him.
            assertEquals(Direction.NORTH, keystone.getValue(DungeonKeystoneBlock.FACING));
            assertFalse(keystone.getValue(DungeonKeystoneBlock.HAS_KEY));
            var keystoneEntity = (DungeonKeystoneBlockEntity) level.getBlockEntity(new BlockPos(0, 64, 2));
            // A gate built by the command is marked as a command gate and starts without a key in
            // either the block state or the block entity.
            assertTrue(keystoneEntity.isCommandGate());
            assertFalse(keystoneEntity.hasKey());
            assertTrue(level.getBlockState(new BlockPos(2, 70, 3)).is(Blocks.POLISHED_DEEPSLATE));
            // Damages the gate: stone replaces a block at y 66 and the block at x 1 beside the
            // keystone is cleared; flag 3 updates neighbours and sends the change to clients.
            level.setBlock(new BlockPos(0, 66, 2), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(new BlockPos(1, 64, 2), Blocks.AIR.defaultBlockState(), 3);
            host.send("/dungeon placeportal");
            // Placing again at the same spot must restore exactly the earlier counts, so the
            // rebuild overwrites both the foreign stone and the missing block.
            assertEquals(gate, host.send(box));

            // Job 16: one dungeon's instances, or everything (the dungeon count).
            host.send("/dungeon generate crypt");
            assertEquals(1, DungeonWorldManager.instancesForDungeon("crypt").size());
            assertEquals(List.of("[chat] Wiped The Crypt"), host.send("/dungeon wipe crypt"));
            assertTrue(DungeonWorldManager.instancesForDungeon("crypt").isEmpty());
            host.send("/dungeon generate tower");
            // Only a tower instance exists at this point, yet the reply says 2, matching the
            // number of configured dungeons rather than the instances removed.
            assertEquals(List.of("[console] Wiped 2 dungeon(s)"), host.send("console dungeon wipe"));
            assertTrue(DungeonWorldManager.allInstances().isEmpty());

            // Suggestions: the configured ids, the pack's pieces in their three forms, then the rotations.
            assertEquals(List.of("[suggest] crypt", "[suggest] tower"), host.send("suggest /dungeon givekey "));
            // Each piece shows as its full id and as its path, and the sub-folder piece also as
            // its last segment alone; hall appears only because of the copied rooms/hall piece.
            assertEquals(List.of("[suggest] corridor", "[suggest] crypt:corridor", "[suggest] crypt:dead_end",
                    "[suggest] crypt:room", "[suggest] crypt:rooms/hall", "[suggest] crypt:start_room", "[suggest] crypt:treasure",
                    "[suggest] dead_end", "[suggest] hall", "[suggest] room", "[suggest] rooms/hall",
                    "[suggest] start_room", "[suggest] treasure"), host.send("suggest /dungeon piece crypt "));
            assertEquals(List.of("[suggest] none", "[suggest] 90", "[suggest] 180", "[suggest] 270"),
                    host.send("suggest /dungeon piece crypt room "));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            host.stop();
        }
    }

    @Test
    void errorPaths() throws Exception {
        // Only crypt is configured, so nowhere is unknown to both givekey and wipe.
        TestPack.writeAll(gameDir, TestPack.dungeon("crypt"));
        Host host = Host.start(gameDir);
        try {
            // Unknown ids.
            assertEquals(List.of("[chat] Unknown dungeon"), host.send("/dungeon givekey nowhere"));
            assertEquals(List.of("[chat] Unknown dungeon"), host.send("/dungeon wipe nowhere"));
            // The console has no player to give to.
            assertEquals(List.of("[console] A player is required to run this command here"),
                    host.send("console dungeon givekey crypt"));
            // A player without permission level 2 finds neither root, and is offered nothing under them.
            host.send("join Bob");
            // The reply is two lines: the generic error, then the typed command without its slash
            // ending in the <--[HERE] marker at the point where parsing stopped.
            assertEquals(List.of("[chat Bob] Unknown or incomplete command", "[chat Bob] dungeon list<--[HERE]"),
                    host.send("as Bob /dungeon list"));
            assertEquals(List.of("[chat Bob] Unknown or incomplete command", "[chat Bob] dungeons givekey crypt<--[HERE]"),
                    host.send("as Bob /dungeons givekey crypt"));
            // Bob's first slot stays empty, confirming the hidden givekey never ran for him.
            assertTrue(host.player("Bob").getInventory().getItem(0).isEmpty());
            assertEquals(List.of("[suggest] (nothing)"), host.send("as Bob suggest /dungeon givekey "));
            // A file with an invalid dungeon id falls back to the defaults: no dungeons.
            Path config = gameDir.resolve("config/evtenia_dungeoning/dungeons.json");
            // Swapping the quoted id for one with a capital and a space makes the only dungeon
            // invalid; no reload is sent, since list reads the edited file itself, as in the first
            // test.
            Files.writeString(config, Files.readString(config).replace("\"crypt\"", "\"Bad Id\""));
            assertEquals(List.of("[chat] 0 dungeon(s) from " + config), host.send("/dungeon list"));
        } finally {
            host.stop();
        }
    }
}
