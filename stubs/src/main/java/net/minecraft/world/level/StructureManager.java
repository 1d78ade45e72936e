// Stand-in for Minecraft's StructureManager: a level's structure bookkeeping, handed to piece placement.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }
}
