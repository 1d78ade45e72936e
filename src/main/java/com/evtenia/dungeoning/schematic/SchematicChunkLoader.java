package com.evtenia.dungeoning.schematic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class SchematicChunkLoader {
    private static final int SPAWN_CHUNK_RADIUS = 2;

    private SchematicChunkLoader() {
    }

    /**
     * height is ignored because a chunk column spans the full vertical range. Only the X and Z
     * extents pick the chunks.
     */
    public static void ensureChunksLoaded(ServerLevel level, BlockPos origin, int width, int height, int length) {
        loadChunkRegion(level, origin.getX(), origin.getZ(), width, length);
    }

    public static void ensureSpawnChunksLoaded(ServerLevel level, double x, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        // A radius of 2 chunks is 32 blocks, giving a 65-block square centred on the floored
        // position. For example, x = 10.7 gives blockX 10 and startX -22. That covers blocks
        // -22..42, which is chunks -2..2.
        int radiusBlocks = SPAWN_CHUNK_RADIUS * 16;
        int startX = blockX - radiusBlocks;
        int startZ = blockZ - radiusBlocks;
        int sizeX = radiusBlocks * 2 + 1;
        int sizeZ = radiusBlocks * 2 + 1;
        loadChunkRegion(level, startX, startZ, sizeX, sizeZ);
    }

    private static void loadChunkRegion(ServerLevel level, int minBlockX, int minBlockZ, int width, int length) {
        // The >> 4 floors negative coordinates, so block -1 falls in chunk -1. Plain division by
        // 16 would put it in chunk 0.
        int minChunkX = minBlockX >> 4;
        int maxChunkX = (minBlockX + width - 1) >> 4;
        int minChunkZ = minBlockZ >> 4;
        int maxChunkZ = (minBlockZ + length - 1) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // The flag true loads or generates a missing chunk. getChunk waits for each chunk to
                // reach FULL status before the next one is requested, running the server's pending
                // chunk work while it waits, so it cannot block the server thread on itself.
                level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
            }
        }
    }
}
