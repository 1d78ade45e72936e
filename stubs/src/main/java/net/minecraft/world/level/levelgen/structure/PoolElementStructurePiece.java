// Stand-in for Minecraft's PoolElementStructurePiece: one placed pool element of a jigsaw layout (position, rotation, box, junctions).
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece {
    private final StructureTemplateManager templates;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final int groundLevelDelta;
    private final Rotation rotation;
    private final BoundingBox boundingBox;
    private final LiquidSettings liquidSettings;
    private final List<JigsawJunction> junctions = new ArrayList<>();

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox boundingBox, LiquidSettings liquidSettings) {
        this.templates = templates;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.boundingBox = boundingBox;
        this.liquidSettings = liquidSettings;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void addJunction(JigsawJunction junction) {
        junctions.add(junction);
    }

    /** Places the element whole at its position; without keepJigsaws the jigsaw blocks become their final_state. */
    public void place(Level level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, BlockPos pos, boolean keepJigsaws) {
        // Ignores the box, structure manager, generator and liquid settings; Minecraft passes them
        // on so the element is clipped to the box being generated.
        element.place(templates, level, position, rotation, random, keepJigsaws);
    }

    @Override
    public String toString() {
        return "PoolElementStructurePiece{" + element + " at " + position + ", " + rotation + ", junctions=" + junctions.size() + "}";
    }
}
