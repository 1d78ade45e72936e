/*
 * Saves the dungeon instances and the UUIDs of the players inside each one as a single NBT list.
 * get fetches or creates the data in the overworld's storage. stored hands out an unmodifiable
 * snapshot, and replaceAll swaps the whole list and marks it dirty so the next world save writes
 * it. save turns each entry into a compound through writeInstance and writeSpawn. load rebuilds
 * the entries through readInstance, whose length checks in intArray throw on malformed arrays so
 * that load can skip just that entry.
 */
package com.evtenia.dungeoning.dungeon;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonSpawnPoint;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Generated dungeon instances and their occupants, kept in the overworld's saved data so they
 * survive a restart. DungeonWorldManager rewrites the whole list on every change.
 */
public final class DungeonInstanceSavedData extends SavedData {
    public static final String NAME = "evtenia_dungeoning_instances";

    private static final String TAG_INSTANCES = "Instances";
    private static final String TAG_DUNGEON_ID = "DungeonId";
    private static final String TAG_INSTANCE_ID = "InstanceId";
    private static final String TAG_SLOT = "Slot";
    private static final String TAG_ORIGIN = "Origin";
    private static final String TAG_BOUNDS = "Bounds";
    private static final String TAG_SPAWN = "Spawn";
    private static final String TAG_SEED = "Seed";
    private static final String TAG_PLACED_UNIQUES = "PlacedUniques";
    private static final String TAG_KEYSTONE_DIMENSION = "KeystoneDimension";
    private static final String TAG_KEYSTONE = "Keystone";
    private static final String TAG_OCCUPANTS = "Occupants";

    /**
     * A new instance starts empty, and load rebuilds one from a tag. No data-fix type is given, so
     * the tag is read exactly as it was written.
     */
    private static final SavedData.Factory<DungeonInstanceSavedData> FACTORY = new SavedData.Factory<>(
            DungeonInstanceSavedData::new,
            DungeonInstanceSavedData::load,
            null
    );

    /**
     * Entries keep the order passed to replaceAll, and save writes them in that order.
     */
    private final List<StoredInstance> instances = new ArrayList<>();

    /**
     * One saved instance with the players inside it.
     */
    public record StoredInstance(DungeonInstance instance, Set<UUID> occupants) {
    }

    public DungeonInstanceSavedData() {
    }

    /**
     * The overworld's storage is used whatever dimension the instances live in, because it is
     * always loaded.
     */
    public static DungeonInstanceSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public List<StoredInstance> stored() {
        // List.copyOf returns an unmodifiable copy, so changes to the snapshot never reach the
        // saved list; it also throws if the list holds a null entry.
        return List.copyOf(instances);
    }

    public void replaceAll(List<StoredInstance> stored) {
        // The old entries are dropped rather than merged, so a caller must pass every instance it
        // wants to keep.
        instances.clear();
        instances.addAll(stored);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (StoredInstance stored : instances) {
            list.add(writeInstance(stored));
        }
        tag.put(TAG_INSTANCES, list);
        return tag;
    }

    /**
     * An entry that cannot be read is logged and skipped, so one bad instance does not drop the
     * others.
     */
    public static DungeonInstanceSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DungeonInstanceSavedData data = new DungeonInstanceSavedData();
        // getList returns an empty list when the key is missing or holds another type, so such a
        // tag loads as no instances.
        ListTag list = tag.getList(TAG_INSTANCES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.instances.add(readInstance(list.getCompound(i)));
            } catch (RuntimeException exception) {
                EvteNiaDungeoning.LOGGER.error("Skipping unreadable saved dungeon instance #{}", i, exception);
            }
        }
        return data;
    }

    private static CompoundTag writeInstance(StoredInstance stored) {
        DungeonInstance instance = stored.instance();
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_DUNGEON_ID, instance.dungeonId());
        tag.putString(TAG_INSTANCE_ID, instance.instanceId());
        tag.putInt(TAG_SLOT, instance.slot());
        BlockPos origin = instance.origin();
        // Origin holds three values, and Bounds holds six with the minimums before the maximums;
        // readInstance checks both lengths.
        tag.putIntArray(TAG_ORIGIN, new int[]{origin.getX(), origin.getY(), origin.getZ()});
        BoundingBox box = instance.boundingBox();
        tag.putIntArray(TAG_BOUNDS, new int[]{
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()});
        tag.put(TAG_SPAWN, writeSpawn(instance.spawn()));
        tag.putLong(TAG_SEED, instance.seed());

        ListTag uniques = new ListTag();
        for (ResourceLocation unique : instance.placedUniques()) {
            uniques.add(StringTag.valueOf(unique.toString()));
        }
        tag.put(TAG_PLACED_UNIQUES, uniques);

        // A null keystone dimension is written as an empty string and comes back as an empty
        // string, not null.
        tag.putString(TAG_KEYSTONE_DIMENSION, instance.keystoneDimensionId() == null ? "" : instance.keystoneDimensionId());
        tag.putIntArray(TAG_KEYSTONE, new int[]{instance.keystoneX(), instance.keystoneY(), instance.keystoneZ()});

        ListTag occupants = new ListTag();
        for (UUID occupant : stored.occupants()) {
            occupants.add(StringTag.valueOf(occupant.toString()));
        }
        tag.put(TAG_OCCUPANTS, occupants);
        return tag;
    }

    private static StoredInstance readInstance(CompoundTag tag) {
        int[] origin = intArray(tag, TAG_ORIGIN, 3);
        int[] bounds = intArray(tag, TAG_BOUNDS, 6);
        int[] keystone = intArray(tag, TAG_KEYSTONE, 3);

        Set<ResourceLocation> uniques = new HashSet<>();
        ListTag uniqueList = tag.getList(TAG_PLACED_UNIQUES, Tag.TAG_STRING);
        for (int i = 0; i < uniqueList.size(); i++) {
            // One unparsable unique id throws, and load then skips the whole instance.
            uniques.add(ResourceLocation.parse(uniqueList.getString(i)));
        }

        DungeonInstance instance = new DungeonInstance(
                tag.getString(TAG_DUNGEON_ID),
                tag.getString(TAG_INSTANCE_ID),
                tag.getInt(TAG_SLOT),
                new BlockPos(origin[0], origin[1], origin[2]),
                new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]),
                readSpawn(tag.getCompound(TAG_SPAWN)),
                tag.getLong(TAG_SEED),
                Set.copyOf(uniques),
                tag.getString(TAG_KEYSTONE_DIMENSION),
                keystone[0],
                keystone[1],
                keystone[2]
        );

        // The occupants come back in a mutable HashSet, while placedUniques is wrapped in
        // Set.copyOf above.
        Set<UUID> occupants = new HashSet<>();
        ListTag occupantList = tag.getList(TAG_OCCUPANTS, Tag.TAG_STRING);
        for (int i = 0; i < occupantList.size(); i++) {
            occupants.add(UUID.fromString(occupantList.getString(i)));
        }
        return new StoredInstance(instance, occupants);
    }

    private static CompoundTag writeSpawn(DungeonSpawnPoint spawn) {
        CompoundTag tag = new CompoundTag();
        // readSpawn reads these same five keys; a missing key reads as 0, so a spawn tag without
        // Yaw loads facing yaw 0.
        tag.putDouble("X", spawn.x());
        tag.putDouble("Y", spawn.y());
        tag.putDouble("Z", spawn.z());
        tag.putFloat("Yaw", spawn.yaw());
        tag.putFloat("Pitch", spawn.pitch());
        return tag;
    }

    private static DungeonSpawnPoint readSpawn(CompoundTag tag) {
        return new DungeonSpawnPoint(
                tag.getDouble("X"),
                tag.getDouble("Y"),
                tag.getDouble("Z"),
                tag.getFloat("Yaw"),
                tag.getFloat("Pitch"));
    }

    private static int[] intArray(CompoundTag tag, String key, int length) {
        int[] values = tag.getIntArray(key);
        // A missing key gives an empty array of length 0 and also throws. For example, an Origin
        // of [0, 64] fails with "Expected 3 values in Origin, found 2".
        if (values.length != length) {
            throw new IllegalArgumentException("Expected " + length + " values in " + key + ", found " + values.length);
        }
        return values;
    }
}
