package com.evtenia.dungeoning.dimension;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The one dimension every dungeon instance is built in, and where each instance slot sits in it.
 * The dimension itself comes from the data files {@code data/evtenia_dungeoning/dimension/dungeons.json}
 * and its dimension type.
 */
public final class DungeonDimensions {
    public static final ResourceLocation DUNGEONS_DIMENSION_ID =
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "dungeons");
    public static final ResourceKey<Level> DUNGEONS_LEVEL =
            ResourceKey.create(Registries.DIMENSION, DUNGEONS_DIMENSION_ID);

    /**
     * Distance between two slot origins along Z. A layout never leaves the box of
     * max_distance_from_center around its origin, so instances with a distance below 4,968 can
     * never touch each other, nor the wipe volume (distance + 64) of a placement origin, which
     * DungeonDefinition lays out along X at z 0.
     */
    public static final int SLOT_SPACING = 10_000;
    /**
     * Height of the start piece, the same as the placement origins.
     */
    public static final int SLOT_Y = 64;

    private DungeonDimensions() {
    }

    /**
     * For example dungeon "crypt" in slot 2 gives "crypt#2".
     */
    public static String instanceId(String dungeonId, int slot) {
        return dungeonId + "#" + slot;
    }

    /**
     * Slots start one spacing away from z 0, so slot 0 is (0, 64, 10000) and slot 3 is
     * (0, 64, 40000).
     */
    public static BlockPos slotOrigin(int slot) {
        return new BlockPos(0, SLOT_Y, (slot + 1) * SLOT_SPACING);
    }
}
