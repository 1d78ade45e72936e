package com.evtenia.dungeoning.block;

import com.evtenia.dungeoning.portal.DungeonPortalSupport;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * Plain frame block of a dungeon portal gate. Together with the keystone it forms the ring that
 * DungeonPortalSupport looks for; removing one tears down the portal it encloses.
 */
public class DungeonPortalFrameBlock extends Block {
    public static final MapCodec<DungeonPortalFrameBlock> CODEC = simpleCodec(DungeonPortalFrameBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Same hardness and piston behaviour as the keystone, so the whole gate breaks alike.
     */
    public DungeonPortalFrameBlock() {
        this(BlockBehaviour.Properties.of()
                .strength(50f, 1200f)
                .mapColor(MapColor.DEEPSLATE)
                .requiresCorrectToolForDrops()
                .sound(SoundType.POLISHED_DEEPSLATE)
                .pushReaction(PushReaction.BLOCK));
    }

    public DungeonPortalFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player, as the keystone does.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real block change breaks the ring; a state change alone keeps the portal.
        if (!state.is(newState.getBlock())) {
            DungeonPortalSupport.breakPortalsNearRemovedFrame(level, pos);
        }

        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
