/*
 * Loads a structure-template NBT file from the schematic directory, places it unrotated at origin,
 * and can later clear the placed box back to air. When a dungeon id is given, trial spawners
 * flagged in the raw tag are registered with the one-shot tracker before placement, using the same
 * origin the template is placed at. Chunks covering the template's size are loaded before
 * placement so the whole structure can be written.
 */
package com.evtenia.dungeoning.schematic;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.dungeon.OneShotTrialSpawnerTracker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class NbtSchematicLoader {

    private NbtSchematicLoader() {}

    /**
     * Passes a null dungeon id, so no spawners are tracked for this placement.
     */
    public static PlacedSchematic place(ServerLevel level, String schematicFile, BlockPos origin) throws IOException {
        return place(level, schematicFile, origin, null);
    }

    public static PlacedSchematic place(
            ServerLevel level,
            String schematicFile,
            BlockPos origin,
            String dungeonId
    ) throws IOException {
        Path path = DungeonConfigLoader.schematicFile(schematicFile);
        if (!Files.exists(path)) {
            throw new IOException("Schematic not found: " + path);
        }

        StructureTemplate template = new StructureTemplate();
        CompoundTag templateTag;
        try (InputStream in = openInput(path)) {
            templateTag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            HolderGetter<Block> blockLookup = level.registryAccess().lookupOrThrow(Registries.BLOCK);
            template.load(blockLookup, templateTag);
        }

        // The scan works on the raw tag, so tracked positions are template-local offsets added to
        // origin, which matches placement because default settings apply no rotation or mirror.
        if (dungeonId != null) {
            OneShotTrialSpawnerTracker.register(dungeonId, SchematicSpawnerScanner.scan(templateTag, origin));
        }
        BlockPos size = new BlockPos(template.getSize());
        SchematicChunkLoader.ensureChunksLoaded(level, origin, size.getX(), size.getY(), size.getZ());

        StructurePlaceSettings settings = new StructurePlaceSettings();
        // A reported failure is only logged; the caller still gets a PlacedSchematic covering the
        // full template size.
        boolean placed = template.placeInWorld(level, origin, origin, settings, level.getRandom(), Block.UPDATE_ALL);
        if (!placed) {
            EvteNiaDungeoning.LOGGER.warn("Structure placement reported failure for {}", schematicFile);
        }
        return new PlacedSchematic(origin, size);
    }

    /**
     * Adds a gzip decompression layer only when the path ends in .gz; any other path is returned
     * as the plain file stream.
     */
    private static InputStream openInput(Path path) throws IOException {
        InputStream in = Files.newInputStream(path);
        if (path.toString().endsWith(".gz")) {
            return new GZIPInputStream(in);
        }
        return in;
    }

    public static void clearRegion(ServerLevel level, PlacedSchematic placed) {
        // A zero size means nothing was placed, so there is no box to walk.
        if (placed.size().equals(BlockPos.ZERO)) {
            return;
        }
        BlockPos min = placed.minCorner();
        BlockPos max = placed.maxCorner();
        // Walks every position between the two corners inclusively on all three axes.
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbouring
                    // blocks, unlike the UPDATE_ALL used when placing.
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
