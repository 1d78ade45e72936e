package com.evtenia.dungeoning.dungeon;

import com.evtenia.dungeoning.config.DungeonSpawnPoint;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.schematic.SchematicChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where a player lands in a dungeon instance, and getting that place ready before the teleport.
 */
public final class DungeonSpawnHelper {
    private DungeonSpawnHelper() {
    }

    /**
     * Loads the chunks around the spawn, so the player arrives in a built room rather than in
     * chunks that are still being loaded.
     */
    public static void prepareTeleportDestination(ServerLevel level, DungeonInstance instance) {
        DungeonSpawnPoint spawn = resolveSpawn(instance);
        SchematicChunkLoader.ensureSpawnChunksLoaded(level, spawn.x(), spawn.z());
    }

    /**
     * The instance's own spawn (found from its dungeon_player_spawn block). An instance without one
     * falls back to the default spawn moved onto the instance origin, so the player still lands in
     * their own slot; with no instance at all the plain default is used.
     */
    public static DungeonSpawnPoint resolveSpawn(DungeonInstance instance) {
        if (instance == null) {
            return DungeonSpawnPoint.DEFAULT;
        }
        if (instance.spawn() != null) {
            return instance.spawn();
        }
        BlockPos origin = instance.origin();
        DungeonSpawnPoint fallback = DungeonSpawnPoint.DEFAULT;
        return new DungeonSpawnPoint(
                origin.getX() + 0.5D,
                origin.getY(),
                origin.getZ() + 0.5D,
                fallback.yaw(),
                fallback.pitch());
    }
}
