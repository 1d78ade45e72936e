// Stand-in for Minecraft's SinglePoolElement: a pool element placing one structure template, its id kept in the private field "template".
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Places one template, fetched through the manager by id or held as already loaded; unlike
 * Minecraft's single element, no processors run, so structure blocks in the template are placed
 * rather than skipped.
 */
public class SinglePoolElement extends StructurePoolElement {
    private final Either<ResourceLocation, StructureTemplate> template;

    protected SinglePoolElement(Either<ResourceLocation, StructureTemplate> template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    private StructureTemplate getTemplate(StructureTemplateManager templates) {
        return template.map(templates::getOrCreate, loaded -> loaded);
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager templates, BlockPos pos, Rotation rotation, RandomSource random) {
        List<StructureTemplate.StructureBlockInfo> jigsaws = new ArrayList<>(getTemplate(templates).getJigsaws(pos, rotation));
        for (int i = jigsaws.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            StructureTemplate.StructureBlockInfo tmp = jigsaws.get(i);
            jigsaws.set(i, jigsaws.get(j));
            jigsaws.set(j, tmp);
        }
        // Stable: equal selection priorities keep their shuffled order.
        jigsaws.sort(Comparator.comparingInt(SinglePoolElement::selectionPriority).reversed());
        return jigsaws;
    }

    private static int selectionPriority(StructureTemplate.StructureBlockInfo info) {
        return info.nbt() == null ? 0 : info.nbt().getInt("selection_priority");
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return getTemplate(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override
    public boolean place(StructureTemplateManager templates, Level level, BlockPos pos, Rotation rotation,
            RandomSource random, boolean keepJigsaws) {
        StructureTemplate structure = getTemplate(templates);
        if (!structure.placeInWorld(level, pos, pos, new StructurePlaceSettings().setRotation(rotation), random, Block.UPDATE_CLIENTS)) {
            return false;
        }
        // Jigsaws are overwritten after the whole template is placed, where Minecraft swaps them
        // during placement with its jigsaw replacement processor; a jigsaw without NBT turns into
        // air.
        if (!keepJigsaws) {
            for (StructureTemplate.StructureBlockInfo jigsaw : structure.getJigsaws(pos, rotation)) {
                String finalState = jigsaw.nbt() == null ? "minecraft:air" : jigsaw.nbt().getString("final_state");
                level.setBlock(jigsaw.pos(), parseState(level, finalState).rotate(rotation), Block.UPDATE_CLIENTS);
            }
        }
        return true;
    }

    /** Parses {@code namespace:block[key=value,...]} into a state; unknown blocks read as air. */
    private static BlockState parseState(Level level, String text) {
        String name = text.isEmpty() ? "minecraft:air" : text;
        CompoundTag tag = new CompoundTag();
        int bracket = name.indexOf('[');
        if (bracket >= 0) {
            CompoundTag properties = new CompoundTag();
            String inner = name.substring(bracket + 1, name.endsWith("]") ? name.length() - 1 : name.length());
            for (String pair : inner.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.putString(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            tag.put("Properties", properties);
            name = name.substring(0, bracket);
        }
        tag.putString("Name", name.trim());
        return NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
