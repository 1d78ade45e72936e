package com.evtenia.dungeoning.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Goal pad of a dungeon. For a dungeon whose completion is reach_end, standing on (or in) it long
 * enough starts the extract; DungeonCompletionTriggers does the counting, the block only marks the
 * place.
 */
public class DungeonEndPadBlock extends Block {
    public static final MapCodec<DungeonEndPadBlock> CODEC = simpleCodec(DungeonEndPadBlock::new);

    /**
     * Unbreakable outside creative and immovable by pistons, so players cannot carry the goal
     * away. It glows so it can be found in a dark room.
     */
    public DungeonEndPadBlock() {
        this(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.POLISHED_DEEPSLATE)
                .lightLevel(state -> 10)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK));
    }

    public DungeonEndPadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
