// Stand-in for Minecraft's ChunkGenerator: the level's generator, here an empty (void) one passed to structure placement.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
