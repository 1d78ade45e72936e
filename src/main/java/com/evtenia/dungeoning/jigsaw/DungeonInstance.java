package com.evtenia.dungeoning.jigsaw;

import com.evtenia.dungeoning.config.DungeonSpawnPoint;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * One placed copy of a dungeon definition in the world.
 */
public record DungeonInstance(
    /** Definition id of the dungeon. */
    String dungeonId,
    /** Unique id of this instance. */
    String instanceId,
    /** Slot index of this instance. */
    int slot,
    /** World origin used for jigsaw generation. */
    BlockPos origin,
    /** Bounds of the instance. */
    BoundingBox boundingBox,
    /** Selected spawn point. */
    DungeonSpawnPoint spawn,
    /** Per-instance RNG seed. */
    long seed,
    /** Unique templates placed for this instance. */
    Set<ResourceLocation> placedUniques,
    /** Dimension id where the keystone lives; null or empty when there is no keystone. */
    String keystoneDimensionId,
    int keystoneX,
    int keystoneY,
    int keystoneZ) {

    /**
     * An empty id means no keystone, which is also what withKeystone stores for a null dimension.
     */
    public boolean hasKeystone() {
        return keystoneDimensionId != null && !keystoneDimensionId.isEmpty();
    }

    /**
     * Only meaningful when hasKeystone is true.
     */
    public BlockPos keystonePos() {
        return new BlockPos(keystoneX, keystoneY, keystoneZ);
    }

    /**
     * pos must not be null. A null dimension is stored as empty, so hasKeystone becomes false.
     */
    public DungeonInstance withKeystone(String dimensionId, BlockPos pos) {
        return new DungeonInstance(dungeonId, instanceId, slot, origin, boundingBox, spawn, seed,
            placedUniques, dimensionId == null ? "" : dimensionId, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Min corner of the instance bounds. */
    public BlockPos minCorner() {
        return new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ());
    }

    /** Max corner of the instance bounds. */
    public BlockPos maxCorner() {
        return new BlockPos(boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ());
    }

    /**
     * Bounds are inclusive, hence +1: minX 10 and maxX 19 give a width of 10.
     */
    public BlockPos size() {
        return new BlockPos(
                boundingBox.maxX() - boundingBox.minX() + 1,
                boundingBox.maxY() - boundingBox.minY() + 1,
                boundingBox.maxZ() - boundingBox.minZ() + 1);
    }

    /**
     * The +1.0 extends the box over the full last block on each axis.
     */
    public AABB aabb() {
        return new AABB(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                boundingBox.maxX() + 1.0, boundingBox.maxY() + 1.0, boundingBox.maxZ() + 1.0);
    }

    /**
     * Inclusive on both corners.
     */
    public boolean contains(BlockPos pos) {
        return boundingBox.isInside(pos);
    }
}
