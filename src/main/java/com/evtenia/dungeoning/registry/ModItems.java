package com.evtenia.dungeoning.registry;

import com.evtenia.dungeoning.item.DungeonKeyItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the dungeon key item and one block item for each block in ModBlocks, reusing each
 * block's id. ModCreativeTabs lists these holders, and uses DUNGEON_KEY as its icon.
 */
public final class ModItems {
    /**
     * Every DeferredItem below comes from this register, which must be on the mod event bus for
     * any get() to resolve.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("evtenia_dungeoning");

    /**
     * At most 16 keys fit in one slot; keys with different component values, such as DUNGEON_ID,
     * do not stack together.
     */
    public static final DeferredItem<Item> DUNGEON_KEY = ITEMS.register("dungeon_key",
            () -> new DungeonKeyItem(new Item.Properties().stacksTo(16)));

    /**
     * registerSimpleBlockItem builds a plain BlockItem for the given block holder, so placing this
     * item places the block.
     */
    public static final DeferredItem<BlockItem> DUNGEON_PORTAL_FRAME = ITEMS.registerSimpleBlockItem(
            "dungeon_portal_frame",
            ModBlocks.DUNGEON_PORTAL_FRAME);

    public static final DeferredItem<BlockItem> DUNGEON_PORTAL = ITEMS.registerSimpleBlockItem(
            "dungeon_portal",
            ModBlocks.DUNGEON_PORTAL);

    public static final DeferredItem<BlockItem> DUNGEON_KEYSTONE = ITEMS.registerSimpleBlockItem(
            "dungeon_keystone",
            ModBlocks.DUNGEON_KEYSTONE);

    public static final DeferredItem<BlockItem> DUNGEON_END_PAD = ITEMS.registerSimpleBlockItem(
            "dungeon_end_pad",
            ModBlocks.DUNGEON_END_PAD);

    public static final DeferredItem<BlockItem> DUNGEON_PLAYER_SPAWN = ITEMS.registerSimpleBlockItem(
            "dungeon_player_spawn",
            ModBlocks.DUNGEON_PLAYER_SPAWN);

    /**
     * Like the five entries above it, this one shares its id with its block, which keeps the item
     * and block names aligned.
     */
    public static final DeferredItem<BlockItem> DUNGEON_EVENT_MARKER = ITEMS.registerSimpleBlockItem(
            "dungeon_event_marker",
            ModBlocks.DUNGEON_EVENT_MARKER);

    private ModItems() {
    }
}
