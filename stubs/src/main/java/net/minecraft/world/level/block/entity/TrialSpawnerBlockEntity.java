// Stand-in for Minecraft's TrialSpawnerBlockEntity: keeps the spawner's saved data (players, mobs, config) as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private CompoundTag data = new CompoundTag();

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.TRIAL_SPAWNER, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.merge(data);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keeps the loaded tag raw, minus id and position; Minecraft decodes it into a
        // TrialSpawner.
        data = tag.copy();
        data.remove("id");
        data.remove("x");
        data.remove("y");
        data.remove("z");
    }
}
