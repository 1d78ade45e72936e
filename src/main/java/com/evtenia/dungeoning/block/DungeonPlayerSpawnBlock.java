package com.evtenia.dungeoning.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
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
 * Marks where players arrive in a generated dungeon. The spawn point is the block above it, and
 * players arrive looking toward FACING.
 */
public class DungeonPlayerSpawnBlock extends Block {
    public static final MapCodec<DungeonPlayerSpawnBlock> CODEC = simpleCodec(DungeonPlayerSpawnBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public DungeonPlayerSpawnBlock() {
        this(BlockBehaviour.Properties.of()
                .mapColor(MapColor.DEEPSLATE)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.POLISHED_DEEPSLATE)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK));
    }

    public DungeonPlayerSpawnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // South is also what the generator assumes for a spawn state without FACING.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH));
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
        // Arriving players look the way the builder looked while placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /**
     * Templates placed with a rotation turn FACING with them, so the spawn direction follows the
     * rotated room.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
}
