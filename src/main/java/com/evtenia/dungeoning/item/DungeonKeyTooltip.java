/*
 * Tooltip data that getTooltipImage fills from a dungeon definition.
 */
package com.evtenia.dungeoning.item;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

public record DungeonKeyTooltip(String dungeonId, String name, String description, String image) implements TooltipComponent {
}
