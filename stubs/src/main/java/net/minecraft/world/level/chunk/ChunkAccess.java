// Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level, identified by its chunk coordinates.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
    private final int x;
    private final int z;

    public ChunkAccess(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
