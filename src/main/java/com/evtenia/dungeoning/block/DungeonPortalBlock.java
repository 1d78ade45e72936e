package com.evtenia.dungeoning.block;

import com.evtenia.dungeoning.block.entity.DungeonPortalBlockEntity;
import com.evtenia.dungeoning.portal.DungeonPortalSupport;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * Opening of a dungeon portal gate. AXIS is the plane the gate lies in; only ACTIVE blocks whose
 * block entity is bound to a dungeon send players (see TeleportBlockHandler).
 */
public class DungeonPortalBlock extends BaseEntityBlock {
    public static final MapCodec<DungeonPortalBlock> CODEC = simpleCodec(DungeonPortalBlock::new);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Players walk into it, so it has no collision. Strength -1 makes it unbreakable by hand: it
     * only goes away with its frame. Active blocks glow at light level 11.
     */
    public DungeonPortalBlock() {
        this(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .noCollission()
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.GLASS)
                .noLootTable()
                .lightLevel(state -> state.getValue(ACTIVE) ? 11 : 0)
                .pushReaction(PushReaction.BLOCK));
    }

    public DungeonPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(AXIS, Direction.Axis.X)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DungeonPortalBlockEntity(pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.isClientSide) {
            return;
        }
        // While createAndActivatePortal fills the opening one block at a time, every update comes
        // from a new portal block, and frame blocks report their own removal. Only a neighbour
        // that became something else (a portal block broken, the opening blocked) makes the whole
        // cluster check its ring, and an incomplete ring is cleared at once.
        BlockState neighbor = level.getBlockState(neighborPos);
        if (DungeonPortalSupport.isPortal(neighbor) || DungeonPortalSupport.isFrame(neighbor)) {
            return;
        }
        if (!DungeonPortalSupport.isPortalFrameComplete(level, pos, state.getValue(AXIS))) {
            DungeonPortalSupport.breakConnectedPortals(level, pos);
        }
    }
}
