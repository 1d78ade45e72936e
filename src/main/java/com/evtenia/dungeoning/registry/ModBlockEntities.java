/*
 * Declares the block entity types for the portal, keystone and event marker blocks and collects
 * them in one deferred register. Each type is built lazily inside its supplier, and that supplier
 * resolves the matching block holder from ModBlocks. The blocks are therefore only looked up when
 * registration runs, not when this class loads. Nothing here takes effect until BLOCK_ENTITIES is
 * attached to the mod event bus.
 */
package com.evtenia.dungeoning.registry;

import com.evtenia.dungeoning.block.entity.DungeonEventMarkerBlockEntity;
import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.evtenia.dungeoning.block.entity.DungeonPortalBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * All three holders below are registered through this register under the mod's namespace, so
     * their ids become evtenia_dungeoning:<name>.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "evtenia_dungeoning");

    /**
     * Builder.of lists DUNGEON_PORTAL as the only valid block, so this type's block entity can
     * only exist in that block; build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DungeonPortalBlockEntity>>
            DUNGEON_PORTAL = BLOCK_ENTITIES.register("dungeon_portal",
            () -> BlockEntityType.Builder.of(DungeonPortalBlockEntity::new, ModBlocks.DUNGEON_PORTAL.get())
                    .build(null));

    /**
     * The keystone type follows the same pattern and is bound only to the DUNGEON_KEYSTONE block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DungeonKeystoneBlockEntity>>
            DUNGEON_KEYSTONE = BLOCK_ENTITIES.register("dungeon_keystone",
            () -> BlockEntityType.Builder.of(DungeonKeystoneBlockEntity::new, ModBlocks.DUNGEON_KEYSTONE.get())
                    .build(null));

    /**
     * The event marker type is bound only to the DUNGEON_EVENT_MARKER block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DungeonEventMarkerBlockEntity>>
            DUNGEON_EVENT_MARKER = BLOCK_ENTITIES.register("dungeon_event_marker",
            () -> BlockEntityType.Builder.of(DungeonEventMarkerBlockEntity::new, ModBlocks.DUNGEON_EVENT_MARKER.get())
                    .build(null));

    private ModBlockEntities() {
    }
}
