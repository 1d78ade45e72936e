/*
 * Scans every block in a dungeon's bounding box for the event marker block. Each marker is
 * replaced with the block named by its block entity's block_replace value, or air. Each marker
 * with a valid event id is then registered in RuntimeEventMarkerStore under the given dungeon id,
 * so the detector can find it later. The work grows with the box volume: a 64×32×64 box means
 * 131072 block lookups.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.block.entity.DungeonEventMarkerBlockEntity;
import com.evtenia.dungeoning.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Registers event markers in a freshly generated dungeon and removes the marker blocks,
 * leaving only {@code block_replace} in the world.
 */
public final class DungeonEventMarkerProcessor {

    private DungeonEventMarkerProcessor() {
    }

    public static void processBounds(ServerLevel level, String dungeonId, BoundingBox bounds) {
        Block markerBlock = ModBlocks.DUNGEON_EVENT_MARKER.get();
        int registered = 0;

        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).is(markerBlock)) {
                        continue;
                    }

                    // These defaults apply when the block entity is missing or of another type.
                    // The marker becomes air and is not registered.
                    ResourceLocation eventId = null;
                    String blockReplace = "minecraft:air";
                    if (level.getBlockEntity(pos) instanceof DungeonEventMarkerBlockEntity marker) {
                        eventId = DungeonEventCommandRunner.parseEventId(marker.getEventId());
                        blockReplace = marker.getBlockReplace();
                    }

                    BlockState replaceState = resolveReplaceState(blockReplace);
                    // The block is replaced before the event id is checked, so even an unusable
                    // marker is removed from the world. UPDATE_CLIENTS sends the change to clients
                    // without neighbor updates.
                    level.setBlock(pos, replaceState, Block.UPDATE_CLIENTS);

                    if (eventId == null) {
                        EvteNiaDungeoning.LOGGER.warn(
                            "Dungeon event marker at {} in '{}' had empty/invalid event_id; replaced but not registered",
                            pos,
                            dungeonId);
                        continue;
                    }

                    // The entry keeps the marker's position even though the block there is now the
                    // replacement block.
                    RuntimeEventMarkerStore.register(dungeonId, pos, eventId);
                    registered++;
                }
            }
        }

        if (registered > 0) {
            EvteNiaDungeoning.LOGGER.info(
                "Registered {} dungeon event marker(s) for '{}'",
                registered,
                dungeonId);
        }
    }

    private static BlockState resolveReplaceState(String raw) {
        // "" gives air, "stone" gives minecraft:stone, and an unparseable id gives null, which
        // becomes air below.
        ResourceLocation id = DungeonEventCommandRunner.parseBlockId(raw);
        if (id == null) {
            return Blocks.AIR.defaultBlockState();
        }

        // Only the block's default state is used. A valid but unregistered id logs a warning and
        // also falls back to air.
        return BuiltInRegistries.BLOCK.getOptional(id)
            .map(Block::defaultBlockState)
            .orElseGet(() -> {
                EvteNiaDungeoning.LOGGER.warn("Unknown block_replace '{}', using air", id);
                return Blocks.AIR.defaultBlockState();
            });
    }
}
