/*
 * Registers the six dungeon blocks under the mod namespace through a single deferred block
 * register. Each entry supplies a fresh instance of its own block subclass when registration runs.
 * ModItems gives each block a matching block item under the same id, and ModBlockEntities binds
 * block entity types to three of these holders. The portal, keystone and event marker blocks get
 * block entity types there; the frame, end pad and player spawn blocks do not.
 */
package com.evtenia.dungeoning.registry;

import com.evtenia.dungeoning.block.DungeonEndPadBlock;
import com.evtenia.dungeoning.block.DungeonEventMarkerBlock;
import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.block.DungeonPlayerSpawnBlock;
import com.evtenia.dungeoning.block.DungeonPortalBlock;
import com.evtenia.dungeoning.block.DungeonPortalFrameBlock;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Every DeferredBlock field in this class comes from this register; it must be attached to the
     * mod event bus before any holder's get() can resolve.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("evtenia_dungeoning");

    /**
     * The holders are typed as plain Block. Code needing the subclass has to cast get().
     */
    public static final DeferredBlock<Block> DUNGEON_PORTAL_FRAME = BLOCKS.register(
            "dungeon_portal_frame",
            () -> new DungeonPortalFrameBlock());

    /**
     * ModBlockEntities.DUNGEON_PORTAL names this holder as the only valid block for its block
     * entity type.
     */
    public static final DeferredBlock<Block> DUNGEON_PORTAL = BLOCKS.register(
            "dungeon_portal",
            () -> new DungeonPortalBlock());

    /**
     * ModBlockEntities binds the keystone block entity type to this holder.
     */
    public static final DeferredBlock<Block> DUNGEON_KEYSTONE = BLOCKS.register(
            "dungeon_keystone",
            () -> new DungeonKeystoneBlock());

    /**
     * No block entity type in ModBlockEntities refers to this holder.
     */
    public static final DeferredBlock<Block> DUNGEON_END_PAD = BLOCKS.register(
            "dungeon_end_pad",
            () -> new DungeonEndPadBlock());

    /**
     * This block also has only an item form in ModItems, with no block entity type.
     */
    public static final DeferredBlock<Block> DUNGEON_PLAYER_SPAWN = BLOCKS.register(
            "dungeon_player_spawn",
            () -> new DungeonPlayerSpawnBlock());

    /**
     * ModBlockEntities binds the event marker block entity type to this holder.
     */
    public static final DeferredBlock<Block> DUNGEON_EVENT_MARKER = BLOCKS.register(
            "dungeon_event_marker",
            () -> new DungeonEventMarkerBlock());

    private ModBlocks() {
    }
}
