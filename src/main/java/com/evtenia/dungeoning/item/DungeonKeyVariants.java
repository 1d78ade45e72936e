package com.evtenia.dungeoning.item;

import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.registry.ModDataComponents;
import com.evtenia.dungeoning.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Resolution of dungeon attunement: how to map a Blank Dungeon Key, optionally combined
 * with a sacrificial item on an anvil, into a bound Dungeon Key for a specific dungeon.
 *
 * <p>Per-dungeon keys are not separate item registrations; the dungeon id lives in a
 * {@link ModDataComponents#DUNGEON_ID} component on a single {@code dungeon_key} item.
 */
public final class DungeonKeyVariants {

    private DungeonKeyVariants() {}

    /** A neutral, unbound Dungeon Key (no dungeon id set). */
    public static ItemStack unboundKey() {
        return new ItemStack(ModItems.DUNGEON_KEY.get());
    }

    /** A Dungeon Key attuned to the given dungeon. */
    public static ItemStack attunedKey(DungeonDefinition dungeon) {
        ItemStack stack = new ItemStack(ModItems.DUNGEON_KEY.get());
        // Identity comes only from this component, so keys for different dungeons are the same
        // registered item.
        stack.set(ModDataComponents.DUNGEON_ID.get(), dungeon.id());
        return stack;
    }

    /** Overload for callers that only hold a dungeon id. */
    public static ItemStack attunedKey(String dungeonId) {
        ItemStack stack = new ItemStack(ModItems.DUNGEON_KEY.get());
        // The id is stored as given, without checking that a dungeon with it is loaded.
        stack.set(ModDataComponents.DUNGEON_ID.get(), dungeonId);
        return stack;
    }

    /** All bound keys, one per loaded dungeon. */
    public static List<ItemStack> allAttunedKeys() {
        List<ItemStack> out = new ArrayList<>();
        // Order follows the loader's dungeon list.
        for (DungeonDefinition dungeon : DungeonConfigLoader.get().dungeons()) {
            out.add(attunedKey(dungeon));
        }
        return out;
    }

    /** True if the given stack is a Dungeon Key without a dungeon attunement. */
    public static boolean isUnbound(ItemStack stack) {
        if (!(stack.getItem() instanceof DungeonKeyItem)) return false;
        String dungeonId = stack.get(ModDataComponents.DUNGEON_ID.get());
        return dungeonId == null || dungeonId.isBlank();
    }

    /**
     * Find the dungeon definition whose {@code attunement_item} matches the given stack.
     * Returns {@code null} if the stack is empty or no dungeon registers it as an attunement.
     */
    @Nullable
    public static DungeonDefinition findByAttunementItem(ItemStack sacrifice) {
        if (sacrifice.isEmpty()) return null;
        // Matching uses only the item's registry id; the sacrifice's count and components are
        // ignored.
        ResourceLocation sacrificeId = BuiltInRegistries.ITEM.getKey(sacrifice.getItem());
        // If several dungeons name the same attunement item, the first in list order wins.
        for (DungeonDefinition dungeon : DungeonConfigLoader.get().dungeons()) {
            if (dungeon.attunementItem().isPresent()
                    && dungeon.attunementItem().get().equals(sacrificeId)) {
                return dungeon;
            }
        }
        return null;
    }

    /** Resolve a dungeon's {@code attunement_item} to a live {@link Item}, or {@code null} if unset/unknown. */
    @Nullable
    public static Item resolveAttunementItem(DungeonDefinition dungeon) {
        // An unset or unregistered attunement id gives null rather than a default item.
        return dungeon.attunementItem()
                .flatMap(BuiltInRegistries.ITEM::getOptional)
                .orElse(null);
    }
}
