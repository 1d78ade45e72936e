// Stand-in for Minecraft's StructureTemplate: a block snapshot (size, palette, blocks with block-entity NBT) in the game's structure NBT format.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Holds blocks at template-local positions with a single palette and turns them about a pivot into
 * world positions for bounds, jigsaw lookup, filtering and placement; unlike Minecraft's template
 * it knows no mirroring, processors or entities.
 */
public class StructureTemplate {
    /**
     * Every save writes this fixed DataVersion, where Minecraft writes the running game's own data
     * version.
     */
    private static final int DATA_VERSION = 3955;

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private List<StructureBlockInfo> jigsaws;
    private Vec3i size = Vec3i.ZERO;

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public Vec3i getSize() {
        return size;
    }

    public Vec3i getSize(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> new Vec3i(size.getZ(), size.getY(), size.getX());
            default -> size;
        };
    }

    private static BlockPos rotate(Vec3i local, Rotation rotation) {
        int x = local.getX();
        int z = local.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, local.getY(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, local.getY(), -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, local.getY(), -x);
            default -> new BlockPos(x, local.getY(), z);
        };
    }

    /** World position of a local position: the template origin sits at pos and turns about pivot. */
    private static BlockPos toWorld(BlockPos local, BlockPos pos, BlockPos pivot, Rotation rotation) {
        BlockPos unrotated = pos.offset(local.getX(), local.getY(), local.getZ());
        BlockPos turned = rotate(unrotated.subtract(pivot), rotation);
        return pivot.offset(turned.getX(), turned.getY(), turned.getZ());
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        Rotation rotation = settings.getRotation();
        BlockPos a = toWorld(BlockPos.ZERO, pos, pos, rotation);
        BlockPos b = toWorld(new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1),
                Math.max(0, size.getZ() - 1)), pos, pos, rotation);
        return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    /** The template's jigsaw blocks placed at pos with the rotation: world positions, turned states, their NBT. */
    public List<StructureBlockInfo> getJigsaws(BlockPos pos, Rotation rotation) {
        if (jigsaws == null) {
            List<StructureBlockInfo> found = new ArrayList<>();
            for (StructureBlockInfo info : blocks) {
                if (info.state().is(Blocks.JIGSAW)) {
                    found.add(info);
                }
            }
            jigsaws = List.copyOf(found);
        }
        List<StructureBlockInfo> result = new ArrayList<>(jigsaws.size());
        for (StructureBlockInfo info : jigsaws) {
            result.add(new StructureBlockInfo(toWorld(info.pos(), pos, pos, rotation), info.state().rotate(rotation), info.nbt()));
        }
        return result;
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> result = new ArrayList<>();
        Rotation rotation = settings.getRotation();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                result.add(new StructureBlockInfo(toWorld(info.pos(), pos, pos, rotation), info.state().rotate(rotation), info.nbt()));
            }
        }
        return result;
    }

    /** Places every block (air included) with its block entity data; false when the template holds nothing. */
    public boolean placeInWorld(Level level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        Rotation rotation = settings.getRotation();
        // Blocks go down in stored order with no processors, waterlogging or shape updates, and
        // the random source goes unused, unlike Minecraft's placement.
        for (StructureBlockInfo info : blocks) {
            BlockPos target = toWorld(info.pos(), pos, pivot, rotation);
            level.setBlock(target, info.state().rotate(rotation), flags);
            if (info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(target);
                if (blockEntity != null) {
                    CompoundTag tag = info.nbt().copy();
                    tag.putInt("x", target.getX());
                    tag.putInt("y", target.getY());
                    tag.putInt("z", target.getZ());
                    blockEntity.loadWithComponents(tag, level.registryAccess());
                }
            }
        }
        return true;
    }

    /** Copies the region at pos of the given size, skipping blocks of the ignored type. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return;
        }
        blocks.clear();
        jigsaws = null;
        this.size = size;
        // withEntities is ignored and blocks are kept in scan order, x outermost and z innermost,
        // whereas Minecraft captures entities on request and sorts blocks with full blocks first.
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockPos world = pos.offset(x, y, z);
                    BlockState state = level.getBlockState(world);
                    if (toIgnore != null && state.is(toIgnore)) {
                        continue;
                    }
                    CompoundTag nbt = null;
                    BlockEntity blockEntity = level.getBlockEntity(world);
                    if (blockEntity != null) {
                        nbt = blockEntity.saveWithId(level.registryAccess());
                        nbt.remove("x");
                        nbt.remove("y");
                        nbt.remove("z");
                    }
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, nbt));
                }
            }
        }
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        jigsaws = null;
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        // Only the single palette key is read, not Minecraft's palettes list of variants, and
        // stored entities are skipped.
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockLookup, paletteTag.getCompound(i)));
        }
        ListTag blocksTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.getCompound(i);
            ListTag posTag = entry.getList("pos", Tag.TAG_INT);
            int stateId = entry.getInt("state");
            if (posTag.size() != 3 || stateId < 0 || stateId >= palette.size()) {
                continue;
            }
            BlockPos pos = new BlockPos(posTag.getInt(0), posTag.getInt(1), posTag.getInt(2));
            CompoundTag nbt = entry.contains("nbt", Tag.TAG_COMPOUND) ? entry.getCompound("nbt") : null;
            blocks.add(new StructureBlockInfo(pos, palette.get(stateId), nbt));
        }
    }

    public CompoundTag save(CompoundTag tag) {
        Map<BlockState, Integer> ids = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag blocksTag = new ListTag();
        for (StructureBlockInfo info : blocks) {
            Integer id = ids.get(info.state());
            if (id == null) {
                id = ids.size();
                ids.put(info.state(), id);
                palette.add(NbtUtils.writeBlockState(info.state()));
            }
            CompoundTag entry = new CompoundTag();
            entry.put("pos", intList(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            entry.putInt("state", id);
            if (info.nbt() != null) {
                entry.put("nbt", info.nbt().copy());
            }
            blocksTag.add(entry);
        }
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        tag.put("blocks", blocksTag);
        tag.put("palette", palette);
        tag.put("entities", new ListTag());
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }
}
