// Stand-in for Minecraft's LiquidSettings: whether placed blocks take on water already in the world.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    APPLY_WATERLOGGING
}
