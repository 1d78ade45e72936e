// Stand-in for Minecraft's StructurePoolElement: one entry of a template pool (a template, or nothing) with its projection.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import java.util.function.Function;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Elements keep the projection they were built with; the factories parse the id each time the
 * returned function runs and build elements without the processor lists Minecraft's elements
 * carry.
 */
public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    public int getGroundLevelDelta() {
        return 1;
    }

    public abstract List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager templates, BlockPos pos, Rotation rotation, RandomSource random);

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    public abstract boolean place(StructureTemplateManager templates, Level level, BlockPos pos, Rotation rotation,
            RandomSource random, boolean keepJigsaws);

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return projection -> new SinglePoolElement(Either.left(ResourceLocation.parse(id)), projection);
    }

    public static Function<StructureTemplatePool.Projection, LegacySinglePoolElement> legacy(String id) {
        return projection -> new LegacySinglePoolElement(Either.left(ResourceLocation.parse(id)), projection);
    }

    public static Function<StructureTemplatePool.Projection, EmptyPoolElement> empty() {
        return projection -> EmptyPoolElement.INSTANCE;
    }
}
