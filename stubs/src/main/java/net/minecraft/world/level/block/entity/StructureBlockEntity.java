// Stand-in for Minecraft's StructureBlockEntity: a structure block's settings, and SAVE into a structure file.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

public class StructureBlockEntity extends BlockEntity {
    @Nullable
    private ResourceLocation structureName;
    private String author = "";
    private String metaData = "";
    private BlockPos structurePos = new BlockPos(0, 1, 0);
    private Vec3i structureSize = Vec3i.ZERO;
    private Rotation rotation = Rotation.NONE;
    private StructureMode mode;
    private boolean ignoreEntities = true;
    private boolean showAir;
    private boolean showBoundingBox = true;

    public StructureBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.STRUCTURE_BLOCK, pos, state);
        this.mode = state.getValue(net.minecraft.world.level.block.StructureBlock.MODE);
    }

    /**
     * Writes no mirror, integrity, seed or powered entries, which Minecraft's structure block
     * entity also saves.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("name", getStructureName());
        tag.putString("author", author);
        tag.putString("metadata", metaData);
        tag.putInt("posX", structurePos.getX());
        tag.putInt("posY", structurePos.getY());
        tag.putInt("posZ", structurePos.getZ());
        tag.putInt("sizeX", structureSize.getX());
        tag.putInt("sizeY", structureSize.getY());
        tag.putInt("sizeZ", structureSize.getZ());
        tag.putString("rotation", rotation.toString());
        tag.putString("mode", mode.toString());
        tag.putBoolean("ignoreEntities", ignoreEntities);
        tag.putBoolean("showair", showAir);
        tag.putBoolean("showboundingbox", showBoundingBox);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        setStructureName(tag.getString("name"));
        author = tag.getString("author");
        metaData = tag.getString("metadata");
        // Position and size are taken as stored; Minecraft clamps each offset axis to -48..48 and
        // each size axis to 0..48.
        structurePos = new BlockPos(tag.getInt("posX"), tag.getInt("posY"), tag.getInt("posZ"));
        structureSize = new Vec3i(tag.getInt("sizeX"), tag.getInt("sizeY"), tag.getInt("sizeZ"));
        try {
            rotation = Rotation.valueOf(tag.getString("rotation"));
        } catch (IllegalArgumentException e) {
            rotation = Rotation.NONE;
        }
        try {
            mode = StructureMode.valueOf(tag.getString("mode"));
        } catch (IllegalArgumentException e) {
            mode = StructureMode.DATA;
        }
        ignoreEntities = tag.getBoolean("ignoreEntities");
        showAir = tag.getBoolean("showair");
        showBoundingBox = tag.getBoolean("showboundingbox");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public String getStructureName() {
        return structureName == null ? "" : structureName.toString();
    }

    public void setStructureName(@Nullable String name) {
        setStructureName(name == null || name.isBlank() ? null : ResourceLocation.tryParse(name));
    }

    public void setStructureName(@Nullable ResourceLocation name) {
        this.structureName = name;
    }

    public void setMode(StructureMode mode) {
        this.mode = mode;
        if (level != null) {
            BlockState state = level.getBlockState(worldPosition);
            if (state.is(Blocks.STRUCTURE_BLOCK)) {
                level.setBlock(worldPosition, state.setValue(net.minecraft.world.level.block.StructureBlock.MODE, mode), 2);
            }
        }
    }

    public void setStructurePos(BlockPos structurePos) {
        this.structurePos = structurePos;
    }

    public void setStructureSize(Vec3i structureSize) {
        this.structureSize = structureSize;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public void setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
    }

    public void setShowBoundingBox(boolean showBoundingBox) {
        this.showBoundingBox = showBoundingBox;
    }

    public boolean saveStructure(boolean writeToDisk) {
        if (mode != StructureMode.SAVE || !(level instanceof ServerLevel serverLevel) || structureName == null) {
            return false;
        }
        if (structureSize.getX() < 1 || structureSize.getY() < 1 || structureSize.getZ() < 1) {
            return false;
        }
        BlockPos from = worldPosition.offset(structurePos);
        StructureTemplateManager manager = serverLevel.getStructureManager();
        StructureTemplate template = manager.getOrCreate(structureName);
        template.fillFromWorld(serverLevel, from, structureSize, !ignoreEntities, Blocks.STRUCTURE_VOID);
        // Minecraft also copies the block entity's author onto the template before saving; this
        // stub never passes author to the template.
        if (writeToDisk) {
            return manager.save(structureName);
        }
        return true;
    }
}
