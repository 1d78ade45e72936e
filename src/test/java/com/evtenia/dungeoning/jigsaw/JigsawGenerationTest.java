package com.evtenia.dungeoning.jigsaw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.block.DungeonPlayerSpawnBlock;
import com.evtenia.dungeoning.config.DungeonConfig;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.testing.TestPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Jobs 15 (generate), 17 (pieces), 18 (piece), 19 (jigsaw place) and 20 (simulate) from the console, and their failures. */
class JigsawGenerationTest {
    private static final String DIM = " " + DungeonDimensions.DUNGEONS_DIMENSION_ID;

    @TempDir
    Path gameDir;

    private static String box(BoundingBox b) {
        return b.minX() + " " + b.minY() + " " + b.minZ() + " " + b.maxX() + " " + b.maxY() + " " + b.maxZ();
    }

    @Test
    void packCommandsGenerateListPlaceAndSimulate() throws Exception {
        TestPack.writeAll(gameDir, TestPack.dungeon("crypt"));
        Host host = Host.start(gameDir);
        try {
            // 17: sorted piece ids of the pack.
            assertEquals(List.of("[chat] Pieces of crypt (5):", "[chat]   crypt:corridor", "[chat]   crypt:dead_end",
                    "[chat]   crypt:room", "[chat]   crypt:start_room", "[chat]   crypt:treasure"),
                    host.send("/dungeon pieces crypt"));

            // 15: start room, corridor, room, corridor, the unique at depth 4, one dead end on the room's open side;
            // jigsaws turned into their final state; the spawn found in the room.
            assertEquals(List.of("[chat] Generated Test crypt"), host.send("/dungeon generate crypt"));
            List<DungeonInstance> instances = DungeonWorldManager.instancesForDungeon("crypt");
            assertEquals(1, instances.size());
            DungeonInstance instance = instances.getFirst();
            assertEquals(Set.of(ResourceLocation.parse("crypt:treasure")), instance.placedUniques());
            assertEquals(List.of("[blocks] evtenia_dungeoning:dungeon_player_spawn 1", "[blocks] minecraft:glowstone 1",
                    "[blocks] minecraft:stone 128"), host.send("blocks " + box(instance.boundingBox()) + DIM));
            // The spawn stands on the room's spawn block and looks the way that block faces.
            var spawn = instance.spawn();
            BlockState spawnBlock = host.server().getLevel(DungeonDimensions.DUNGEONS_LEVEL).getBlockState(
                    BlockPos.containing(spawn.x(), spawn.y() - 1, spawn.z()));
            assertEquals(spawnBlock.getValue(DungeonPlayerSpawnBlock.FACING).toYRot(), spawn.yaw());

            // 18: the room turned 90 degrees about the player's feet: floor x -4..0, z 0..4, the spawn turned west.
            assertEquals(List.of("[chat] Placed crypt:room at 0 64 0, rotated 90 degrees"),
                    host.send("/dungeon piece crypt room 90"));
            assertEquals(List.of("[blocks] minecraft:stone 25"), host.send("blocks -4 64 0 0 64 4"));
            assertEquals(List.of("[block] evtenia_dungeoning:dungeon_player_spawn[facing=west]"),
                    host.send("block -2 65 2"));

            // 19: facing south from x 20, the SAVE block 2 ahead, the piece 1 beyond, the CORNER block past its far corner.
            host.send("tp 20 64 0");
            assertEquals(List.of("[chat] Placed crypt:corridor at 20 64 3; save block at 20 64 2"),
                    host.send("/dungeon jigsaw place crypt corridor"));
            String save = String.join("\n", host.send("block 20 64 2"));
            assertTrue(save.startsWith("[block] minecraft:structure_block[mode=save]"), save);
            assertTrue(save.contains("name:\"crypt:corridor\"") && save.contains("posX:0,posY:0,posZ:1,sizeX:5,sizeY:4,sizeZ:5"), save);
            assertEquals("[block] minecraft:structure_block[mode=corner]", host.send("block 25 67 7").getFirst());
            assertEquals("[blocks] minecraft:stone 25", host.send("blocks 20 64 3 24 64 7").getLast());
            // 19 facing north, turned 90 degrees: the whole piece lies beyond the SAVE block, inside its region.
            host.player().setYRot(180.0F);
            host.send("tp 40 64 0");
            assertEquals(List.of("[chat] Placed crypt:corridor at 40 64 -7; save block at 40 64 -2"),
                    host.send("/dungeon jigsaw place crypt corridor 90"));
            String north = String.join("\n", host.send("block 40 64 -2"));
            assertTrue(north.startsWith("[block] minecraft:structure_block[mode=save]")
                    && north.contains("posX:0,posY:0,posZ:-5,sizeX:5,sizeY:4,sizeZ:5"), north);
            assertEquals(List.of("[blocks] minecraft:jigsaw 2", "[blocks] minecraft:stone 25"), host.send("blocks 40 64 -7 44 67 -3"));

            // 20: depth 4 gives the same six pieces every run, none left open.
            assertEquals(List.of("[chat] Simulated crypt at depth 4: 3 of 3 runs succeeded, 0 with open connectors "
                    + "(max 0, avg 0.00), avg 6.0 pieces"), host.send("/dungeon simulate crypt 4 3"));
        } finally {
            host.stop();
        }
    }

    @Test
    void packCommandsFailCleanly() throws Exception {
        TestPack vault = TestPack.dungeon("vault").namespace("vlt");
        TestPack broken = TestPack.dungeon("broken");
        TestPack tiny = TestPack.dungeon("tiny").size(1).noUnique();
        TestPack.writeAll(gameDir, vault, broken, tiny, TestPack.dungeon("bare"));
        Files.delete(TestPack.dungeon("bare").packDir(gameDir).resolve("worldgen/template_pool/bare/start.json"));
        // A pool that does not parse drops the whole pack; the fallback pool missing leaves the room's side open;
        // a file with no namespace folder or an invalid name is not a piece.
        Files.writeString(broken.packDir(gameDir).resolve("worldgen/template_pool/broken/rooms.json"), "{");
        Files.delete(vault.packDir(gameDir).resolve("worldgen/template_pool/vlt/dead_ends.json"));
        Files.writeString(vault.packDir(gameDir).resolve("structures/stray.nbt"), "");
        Files.writeString(vault.packDir(gameDir).resolve("structures/vlt/Upper.nbt"), "");
        Host host = Host.start(gameDir);
        try {
            for (String command : List.of("generate nope", "pieces nope", "piece nope room", "simulate nope")) {
                assertEquals(List.of("[chat] Unknown dungeon"), host.send("/dungeon " + command), command);
            }
            assertEquals("[chat] Pieces of vault (5):", host.send("/dungeon pieces vault").getFirst());
            assertEquals(List.of("[chat] No jigsaw pack is loaded for broken"), host.send("/dungeon pieces broken"));
            assertEquals(List.of("[chat] No jigsaw pack is loaded for broken"), host.send("/dungeon piece broken room"));

            // 15 without a usable pack, or without a spawn (size 1 builds no room): failed, nothing kept.
            for (String id : List.of("broken", "bare", "tiny")) {
                assertEquals(List.of("[chat] Generation failed for Test " + id), host.send("/dungeon generate " + id));
                assertTrue(DungeonWorldManager.instancesForDungeon(id).isEmpty(), id);
            }
            int z = DungeonDimensions.slotOrigin(0).getZ();
            assertEquals(List.of("[blocks] none"), host.send("blocks -30 60 " + (z - 30) + " 30 75 " + (z + 30) + DIM));

            // 18 and 19: an id no parse accepts, a parseable one with no template, a namespace no pack holds,
            // a pack found by its namespace, a player-only command from the console.
            assertEquals(List.of("[chat] Unknown piece Room in vault"), host.send("/dungeon piece vault Room"));
            assertEquals(List.of("[chat] Piece minecraft:nosuch is empty (0 x 0 x 0)"), host.send("/dungeon piece vault nosuch"));
            assertEquals(List.of("[chat] Unknown jigsaw namespace: zzz"), host.send("/dungeon jigsaw place zzz room"));
            assertTrue(host.send("/dungeon jigsaw place vlt room").getFirst().startsWith("[chat] Placed vlt:room at "));
            assertTrue(host.send("console dungeon piece vault room").getFirst().contains("player"));

            // 20: open connectors are counted and warned about.
            assertEquals(List.of("[chat] Simulated vault at depth 4: 2 of 2 runs succeeded, 2 with open connectors "
                    + "(max 1, avg 1.00), avg 5.0 pieces",
                    "[chat] Some runs left connectors open: check fallback_pool and target_fallbacks"),
                    host.send("/dungeon simulate vault 4 2"));
        } finally {
            host.stop();
        }
    }

    /** A jigsaw block entity named as it targets, turning into stone when placed. */
    private static CompoundTag jigsaw(String target, String pool) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:jigsaw");
        for (String key : List.of("name", "target")) {
            nbt.putString(key, target);
        }
        nbt.putString("pool", pool);
        nbt.putString("final_state", "minecraft:stone");
        nbt.putString("joint", "aligned");
        return nbt;
    }

    @Test
    void layoutRulesAttachRotationFreeSpaceAndFiller() throws Exception {
        // rules: the start also has a north jigsaw targeting a name no piece has, and a second east jigsaw whose
        // corridor would overlap the first one's. stack: the start also has an aligned up jigsaw (top north), every
        // corridor a down jigsaw (top east) in its floor centre. cramped: the room would leave the 7-block limit.
        TestPack rules = TestPack.dungeon("rules")
                .block(TestPack.START, 2, 1, 0, "minecraft:jigsaw[orientation=north_up]", jigsaw("rules:nomatch", "rules:corridors"))
                .block(TestPack.START, 4, 1, 0, "minecraft:jigsaw[orientation=east_up]", jigsaw("rules:door", "rules:corridors"));
        TestPack stack = TestPack.dungeon("stack").size(1).noUnique()
                .block(TestPack.START, 2, 3, 2, "minecraft:jigsaw[orientation=up_north]", jigsaw("stack:door", "stack:corridors"))
                .block(TestPack.CORRIDOR, 2, 0, 2, "minecraft:jigsaw[orientation=down_east]", jigsaw("stack:door", "minecraft:empty"));
        TestPack.writeAll(gameDir, rules, stack, TestPack.dungeon("cramped").maxDistance(7));
        Host host = Host.start(gameDir);
        try {
            ServerLevel level = host.server().getLevel(DungeonDimensions.DUNGEONS_LEVEL);
            StructureTemplateManager templates = level.getStructureManager();
            DungeonConfig config = DungeonConfigLoader.get();
            // The corridor fits (1..5 blocks out), the room (6..10) does not, so growth stops at depth 1.
            assertEquals("Growth too shallow for unique templates: maxDepthReached=1 < uniqueMinDepth=3 (pieces=2)",
                    DungeonJigsawGenerator.buildLayout(level, config.findDungeon("cramped"), 1L).failureReason());

            Set<Rotation> startRotations = new HashSet<>();
            for (int run = 0; run < 16; run++) {
                long seed = run * 0x9E3779B97F4A7C15L; // spread out: java.util.Random's first draws follow small seeds
                // Name rule: nothing but a dead end renamed by the filler takes the north jigsaw; free space: one
                // corridor at depth 1, the other east jigsaw capped by a forced dead end; nothing left open.
                var layout = DungeonJigsawGenerator.buildLayout(level, config.findDungeon("rules"), seed);
                assertEquals(List.of("corridor", "corridor", "dead_end", "dead_end", "dead_end", "room", "start_room",
                        "treasure"), layout.pieces().stream()
                        .map(p -> PoolElementLocations.locationOf(p.getElement()).orElseThrow().getPath()).sorted().toList());
                assertEquals(1, layout.pieceDepths().values().stream().filter(d -> d == 1).count());
                assertEquals(List.of(), JigsawConnectorScanner.scan(layout.pieces(), templates, RandomSource.create(seed)));

                layout = DungeonJigsawGenerator.buildLayout(level, config.findDungeon("stack"), seed);
                PoolElementStructurePiece start = layout.pieces().getFirst();
                Rotation turn = start.getRotation();
                startRotations.add(turn);
                BoundingBox box = start.getBoundingBox();
                // The start's jigsaws turned with it: the named one faces the turned east, the up one stays up
                // in the centre column.
                Map<Direction, BlockPos> startJigsaws = new HashMap<>();
                for (var open : JigsawConnectorScanner.scan(List.of(start), templates, RandomSource.create(seed))) {
                    startJigsaws.put(open.direction(), open.jigsawPos());
                }
                assertEquals(Map.of(turn.rotate(Direction.EAST), config.findDungeon("stack").placementOrigin(),
                        Direction.UP, new BlockPos(box.minX() + 2, box.minY() + 3, box.minZ() + 2)), startJigsaws);
                // Up/down aligned joint: the corridor on top is turned so its down jigsaw's top matches the start's.
                List<PoolElementStructurePiece> above = layout.pieces().stream()
                        .filter(p -> p.getBoundingBox().minY() == box.minY() + 4 && p.getBoundingBox().minX() == box.minX()
                                && p.getBoundingBox().minZ() == box.minZ()).toList();
                assertEquals(1, above.size(), "seed " + seed);
                assertEquals(turn.getRotated(Rotation.COUNTERCLOCKWISE_90), above.getFirst().getRotation());
                // Facing rule: no sideways dead end closes the lower corridor's down jigsaw; it alone stays open.
                var opens = JigsawConnectorScanner.scan(layout.pieces(), templates, RandomSource.create(seed));
                assertEquals(1, opens.size(), "seed " + seed);
                assertEquals(Direction.DOWN, opens.getFirst().direction());
                assertEquals(box.minY(), opens.getFirst().jigsawPos().getY());
            }
            assertEquals(EnumSet.allOf(Rotation.class), startRotations);
        } finally {
            host.stop();
        }
    }
}
