// Stand-in for Minecraft's TooltipComponent: marker for data an item shows as a tooltip image.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
