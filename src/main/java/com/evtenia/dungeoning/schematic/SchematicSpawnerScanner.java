/*
 * Walks a structure template's blocks list and picks out trial spawners whose block entity NBT has
 * the custom compound with remove_on_spawn_complete set, turning each into a world position and an
 * expected mob count. Entries that don't match or are malformed are skipped silently, so the
 * result may be empty.
 */
package com.evtenia.dungeoning.schematic;

import com.evtenia.dungeoning.dungeon.DungeonSpawnerTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class SchematicSpawnerScanner {

    private SchematicSpawnerScanner() {}

    /**
     * Position is already in world coordinates: origin plus the template-local pos.
     */
    public record TrackedSpawner(BlockPos position, int expectedMobs) {}

    public static List<TrackedSpawner> scan(CompoundTag templateTag, BlockPos origin) {
        List<TrackedSpawner> spawners = new ArrayList<>();
        // A tag missing either list yields an empty result, which the tracker's register then
        // ignores.
        if (!templateTag.contains("blocks", Tag.TAG_LIST) || !templateTag.contains("palette", Tag.TAG_LIST)) {
            return spawners;
        }

        ListTag paletteTag = templateTag.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocksTag = templateTag.getList("blocks", Tag.TAG_COMPOUND);

        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag blockTag = blocksTag.getCompound(i);
            if (!blockTag.contains("nbt", Tag.TAG_COMPOUND)) {
                continue;
            }
            // A missing state key reads as 0 and so refers to the first palette entry.
            int stateIndex = blockTag.getInt("state");
            if (stateIndex < 0 || stateIndex >= paletteTag.size()) {
                continue;
            }
            CompoundTag paletteEntry = paletteTag.getCompound(stateIndex);
            // Only the palette entry's Name is compared; its block state properties play no part.
            if (!"minecraft:trial_spawner".equals(paletteEntry.getString("Name"))) {
                continue;
            }
            CompoundTag blockEntity = blockTag.getCompound("nbt");
            if (!blockEntity.contains(DungeonSpawnerTags.ROOT, Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag meta = blockEntity.getCompound(DungeonSpawnerTags.ROOT);
            if (!meta.getBoolean(DungeonSpawnerTags.REMOVE_ON_SPAWN_COMPLETE)) {
                continue;
            }
            // Entries whose pos list doesn't hold exactly three ints have no usable position and
            // are skipped.
            ListTag posTag = blockTag.getList("pos", Tag.TAG_INT);
            if (posTag.size() != 3) {
                continue;
            }
            BlockPos local = new BlockPos(posTag.getInt(0), posTag.getInt(1), posTag.getInt(2));
            BlockPos world = origin.offset(local.getX(), local.getY(), local.getZ());
            // A missing, zero or negative expected_mobs becomes 1, e.g. 0 gives 1 and 4 stays 4,
            // so at least one mob must be seen before removal.
            int expectedMobs = Math.max(1, meta.getInt(DungeonSpawnerTags.EXPECTED_MOBS));
            spawners.add(new TrackedSpawner(world, expectedMobs));
        }
        return spawners;
    }
}
