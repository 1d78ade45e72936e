/*
 * Places a jigsaw room through the console, edits it, and drives saves of the structure block that
 * the placement left behind. The checks cover where each save lands on disk, which players are
 * told of it, what the next piece placement builds, and which saves leave the pack untouched. A
 * second case pins down how a structure id is mapped to a dungeon id. Each case starts its own
 * Host on a fresh temporary game directory and stops it in a finally block, so no state carries
 * between them.
 */
package com.evtenia.dungeoning.jigsaw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.testing.TestPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Job 21: saving a structure block mirrors the template into the dungeon pack (StructureBlockEntityMixin). */
class StructureSaveMirrorTest {
    /**
     * Groups 1 to 3 capture the piece origin and groups 4 to 6 the save block, both from the "at x
     * y z; save block at x y z" part of the placement reply; the optional minus sign is needed
     * because a placement facing north lands at negative z.
     */
    private static final Pattern PLACED = Pattern.compile("at (-?\\d+) (-?\\d+) (-?\\d+); save block at (-?\\d+) (-?\\d+) (-?\\d+)");

    @TempDir
    Path gameDir;

    /**
     * Joins the three coordinates with spaces so the result can be appended straight to a console
     * command.
     */
    private static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * With an empty text this only checks the prefix, which is how the test asserts that a given
     * player received no chat line at all.
     */
    private static boolean any(List<String> lines, String prefix, String text) {
        return lines.stream().anyMatch(line -> line.startsWith(prefix) && line.contains(text));
    }

    @Test
    void savingAStructureBlockMirrorsItIntoThePack() throws Exception {
        TestPack crypt = TestPack.dungeon("crypt");
        TestPack.writeAll(gameDir, crypt);
        Host host = Host.start(gameDir);
        try {
            // find is used rather than matches because the joined reply also holds the "[chat]
            // Placed crypt:room " text in front of the coordinates.
            Matcher m = PLACED.matcher(String.join("\n", host.send("/dungeon jigsaw place crypt room")));
            assertTrue(m.find());
            BlockPos piece = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            BlockPos save = new BlockPos(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
            // Near stands 15 blocks along both x and z from the save block, about 21.2 blocks
            // away, and Far stands 30 blocks along z; the notice reaching Near but not Far bounds
            // the announce range between those distances.
            host.send("join Near");
            host.send("as Near tp " + xyz(save.offset(15, 0, 15)));
            host.send("join Far");
            host.send("as Far tp " + xyz(save.offset(0, 0, 30)));
            // One block in from the piece's minimum corner on every axis, so the glowstone sits
            // inside the placed room and marks the edited version.
            BlockPos changed = piece.offset(1, 1, 1);
            host.send("place minecraft:glowstone " + xyz(changed));

            // The reply mixes console chat ("[chat] ") and per-player chat ("[chat Near] "), which
            // is what the prefix checks below tell apart.
            List<String> saved = host.send("structure save " + xyz(save));
            // A template for namespace crypt and path room is expected at
            // structures/crypt/room.nbt inside the pack directory.
            Path file = crypt.packDir(gameDir).resolve("structures/crypt/room.nbt");
            assertTrue(any(saved, "[chat] ", "crypt:room") && any(saved, "[chat] ", file.toString()));
            assertTrue(any(saved, "[chat Near] ", file.toString()));
            assertFalse(any(saved, "[chat Far] ", ""));

            // The next /dungeon piece places the changed version.
            host.send("tp 100 64 100");
            // The piece is placed at the player's feet, so the 5 by 4 by 5 box from 100 64 100
            // covers all of it.
            host.send("/dungeon piece crypt room");
            assertTrue(host.send("blocks 100 64 100 104 67 104").contains("[blocks] minecraft:glowstone 1"));

            // A new name lands in the pack as a new piece.
            StructureBlockEntity block = (StructureBlockEntity) host.server().overworld().getBlockEntity(save);
            // Renaming the block in place and saving again checks that an unseen name creates a
            // new file and a new listed piece instead of overwriting room.
            block.setStructureName("crypt:hall");
            host.send("structure save " + xyz(save));
            assertTrue(Files.isRegularFile(crypt.packDir(gameDir).resolve("structures/crypt/hall.nbt")));
            assertTrue(host.send("/dungeon pieces crypt").contains("[chat]   crypt:hall"));

            // Mirrors nothing: a save not written to disk, a failed save, the minecraft namespace.
            block.setStructureName("crypt:room");
            // Snapshot taken before the next two saves, both of which must leave the file
            // byte-for-byte the same.
            byte[] before = Files.readAllBytes(file);
            // Removing the glowstone makes the world differ from the file, so an unwanted mirror
            // would show up as changed bytes.
            host.send("break " + xyz(changed));
            // saveStructure(false) saves without writing to disk; it succeeds, yet the pack file
            // must keep the old bytes.
            assertTrue(block.saveStructure(false));
            // In LOAD mode the block is no longer a save block, so the following save command
            // fails.
            block.setMode(StructureMode.LOAD);
            List<String> failed = host.send("structure save " + xyz(save));
            assertTrue(failed.contains("[structure] save failed for crypt:room"));
            assertArrayEquals(before, Files.readAllBytes(file));
            block.setMode(StructureMode.SAVE);
            // A save under the minecraft namespace succeeds, but no chat goes out and no folder is
            // made for that namespace under the dungeons config directory.
            block.setStructureName("minecraft:room");
            List<String> vanilla = host.send("structure save " + xyz(save));
            assertTrue(vanilla.contains("[structure] saved minecraft:room"));
            assertFalse(any(vanilla, "[chat", ""));
            assertFalse(Files.exists(gameDir.resolve("config/evtenia_dungeoning/dungeons/minecraft")));
            // Also checks output produced after the command's own reply, so no chat line for the
            // minecraft save arrives late.
            assertFalse(any(host.takeOutput(), "[chat", ""));
        } finally {
            host.stop();
        }
    }

    @Test
    void structureIdsResolveToTheirDungeon() throws Exception {
        // crypt builds in namespace "stones"; the dungeon named "stones" builds in "mossy" (start pool mossy:start).
        TestPack.writeAll(gameDir, TestPack.dungeon("crypt").namespace("stones"), TestPack.dungeon("stones").namespace("mossy"));
        Host host = Host.start(gameDir);
        try {
            // stones:room goes to crypt because crypt's pack already holds that template, even
            // though a dungeon is named stones.
            assertEquals("crypt", DungeonStructureSaver.resolveDungeonId(ResourceLocation.parse("stones:room")));
            // For a name no pack holds yet, a dungeon whose id equals the namespace is chosen,
            // then one whose pack namespace matches, then the bare namespace as the id; minecraft
            // yields null.
            assertEquals("stones", DungeonStructureSaver.resolveDungeonId(ResourceLocation.parse("stones:new")));
            assertEquals("stones", DungeonStructureSaver.resolveDungeonId(ResourceLocation.parse("mossy:new")));
            assertEquals("other", DungeonStructureSaver.resolveDungeonId(ResourceLocation.parse("other:new")));
            assertNull(DungeonStructureSaver.resolveDungeonId(ResourceLocation.parse("minecraft:room")));
        } finally {
            host.stop();
        }
    }
}
