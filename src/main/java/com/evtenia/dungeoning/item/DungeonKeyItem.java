/*
 * Renders dungeon keys according to a dungeon id data component. A missing or blank id marks an
 * unattuned key. Otherwise the glint, name, tooltip image and hover text come from the dungeon
 * that DungeonConfigLoader finds for that id. Each method reads the component again and treats
 * blank the same as absent.
 */
package com.evtenia.dungeoning.item;

import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.registry.ModDataComponents;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class DungeonKeyItem extends Item {

    public DungeonKeyItem(Properties properties) {
        super(properties);
    }

    /** Attuned keys show an enchantment glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        String dungeonId = stack.get(ModDataComponents.DUNGEON_ID.get());
        // Only a non-blank id gives the glint, so blank keys look like plain items.
        return dungeonId != null && !dungeonId.isBlank();
    }

    @Override
    public Component getName(ItemStack stack) {
        String dungeonId = stack.get(ModDataComponents.DUNGEON_ID.get());
        if (dungeonId == null || dungeonId.isBlank()) {
            // Unattuned keys use the item's default translation.
            return Component.translatable(this.getDescriptionId(stack));
        }

        DungeonDefinition dungeon = DungeonConfigLoader.get().findDungeon(dungeonId);
        // When no dungeon matches the id, the raw id is shown as the name.
        String name = dungeon != null ? dungeon.name() : dungeonId;
        return Component.translatable("item.evtenia_dungeoning.dungeon_key.named", name);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        String dungeonId = stack.get(ModDataComponents.DUNGEON_ID.get());
        if (dungeonId == null || dungeonId.isBlank()) {
            return Optional.empty();
        }

        DungeonDefinition dungeon = DungeonConfigLoader.get().findDungeon(dungeonId);
        // An id that matches no loaded dungeon gets no image; appendHoverText adds the "unknown"
        // line instead.
        if (dungeon == null) {
            return Optional.empty();
        }

        // Carries the definition's id, name, description and image for the client-side tooltip
        // renderer.
        return Optional.of(new DungeonKeyTooltip(
                dungeon.id(),
                dungeon.name(),
                dungeon.description(),
                dungeon.image()
        ));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> components, TooltipFlag flag) {
        String dungeonId = stack.get(ModDataComponents.DUNGEON_ID.get());
        if (dungeonId == null || dungeonId.isBlank()) {
            components.add(Component.translatable("item.evtenia_dungeoning.dungeon_key.tooltip.empty"));
            return;
        }

        DungeonDefinition dungeon = DungeonConfigLoader.get().findDungeon(dungeonId);
        // A known dungeon adds no text line here; its details come only from the image returned by
        // getTooltipImage.
        if (dungeon == null) {
            components.add(Component.translatable(
                    "item.evtenia_dungeoning.dungeon_key.tooltip.unknown",
                    dungeonId));
        }
    }
}
