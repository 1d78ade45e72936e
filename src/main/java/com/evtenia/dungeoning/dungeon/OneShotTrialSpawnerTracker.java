/*
 * Keeps, for each dungeon id, a list of trial spawner positions flagged for one-shot use, and
 * turns each spawner into air once it has activated and its peak mob count has reached the
 * expected number. register replaces a dungeon's list, tick walks every list against the given
 * level, and clear and clearAll drop lists; all of them share one static map. A watch leaves its
 * list when its spawner is removed, or when the block at its position is no longer a trial
 * spawner.
 */
package com.evtenia.dungeoning.dungeon;

import com.evtenia.dungeoning.schematic.SchematicSpawnerScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class OneShotTrialSpawnerTracker {

    private OneShotTrialSpawnerTracker() {}

    /**
     * Keyed by dungeon id; a second register for the same id overwrites the earlier list.
     */
    private static final Map<String, List<Watch>> WATCHES_BY_DUNGEON = new HashMap<>();

    private static final class Watch {
        private final BlockPos position;
        private final int expectedMobs;
        /**
         * Sticky: set the first time registered_players is seen non-empty and never reset.
         */
        private boolean activated;
        /**
         * Highest current_mobs size seen on any tick, so mobs dying between ticks don't undo
         * progress; with expectedMobs 3, ticks seeing 2, then 1, then 3 remove the spawner on the
         * third.
         */
        private int peakMobCount;

        private Watch(BlockPos position, int expectedMobs) {
            this.position = position;
            this.expectedMobs = expectedMobs;
        }
    }

    /**
     * An empty spawner list returns early, leaving any earlier list for that id in place rather
     * than clearing it.
     */
    public static void register(String dungeonId, List<SchematicSpawnerScanner.TrackedSpawner> spawners) {
        if (spawners.isEmpty()) {
            return;
        }
        List<Watch> watches = new ArrayList<>();
        for (SchematicSpawnerScanner.TrackedSpawner spawner : spawners) {
            watches.add(new Watch(spawner.position().immutable(), spawner.expectedMobs()));
        }
        WATCHES_BY_DUNGEON.put(dungeonId, watches);
    }

    public static void clear(String dungeonId) {
        WATCHES_BY_DUNGEON.remove(dungeonId);
    }

    public static void clearAll() {
        WATCHES_BY_DUNGEON.clear();
    }

    /**
     * Every dungeon's watches are checked against this one level, so positions are only meaningful
     * for the level the dungeons were placed in.
     */
    public static void tick(ServerLevel level) {
        if (WATCHES_BY_DUNGEON.isEmpty()) {
            return;
        }
        for (List<Watch> watches : WATCHES_BY_DUNGEON.values()) {
            Iterator<Watch> iterator = watches.iterator();
            while (iterator.hasNext()) {
                Watch watch = iterator.next();
                // Unloaded positions are skipped but kept, so the watch resumes once the chunk
                // loads.
                if (!level.isLoaded(watch.position)) {
                    continue;
                }
                BlockState state = level.getBlockState(watch.position);
                if (!state.is(Blocks.TRIAL_SPAWNER)) {
                    iterator.remove();
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(watch.position);
                if (blockEntity == null) {
                    continue;
                }
                // Spawner state is read by serializing the block entity to NBT and inspecting its
                // registered_players and current_mobs lists.
                CompoundTag tag = blockEntity.saveWithoutMetadata(level.registryAccess());
                ListTag registeredPlayers = tag.getList("registered_players", Tag.TAG_INT_ARRAY);
                if (!registeredPlayers.isEmpty()) {
                    watch.activated = true;
                }
                ListTag currentMobs = tag.getList("current_mobs", Tag.TAG_INT_ARRAY);
                watch.peakMobCount = Math.max(watch.peakMobCount, currentMobs.size());
                // Once activated and the full wave has spawned, the spawner is removed.
                if (watch.activated && watch.peakMobCount >= watch.expectedMobs) {
                    level.setBlock(watch.position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    iterator.remove();
                }
            }
        }
    }
}
