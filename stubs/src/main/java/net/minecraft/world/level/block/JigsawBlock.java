// Stand-in for Minecraft's JigsawBlock: the jigsaw connector block, its orientation and the attach rules.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class JigsawBlock extends Block implements EntityBlock {
    public static final MapCodec<JigsawBlock> CODEC = simpleCodec(JigsawBlock::new);
    public static final EnumProperty<FrontAndTop> ORIENTATION = BlockStateProperties.ORIENTATION;

    public JigsawBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ORIENTATION, FrontAndTop.NORTH_UP));
    }

    @Override
    protected MapCodec<JigsawBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ORIENTATION);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        FrontAndTop orientation = state.getValue(ORIENTATION);
        return state.setValue(ORIENTATION,
                FrontAndTop.fromFrontAndTop(rotation.rotate(orientation.front()), rotation.rotate(orientation.top())));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JigsawBlockEntity(pos, state);
    }

    public static Direction getFrontFacing(BlockState state) {
        return state.getValue(ORIENTATION).front();
    }

    public static Direction getTopFacing(BlockState state) {
        return state.getValue(ORIENTATION).top();
    }

    public static boolean canAttach(StructureTemplate.StructureBlockInfo parent, StructureTemplate.StructureBlockInfo child) {
        Direction parentFront = getFrontFacing(parent.state());
        Direction childFront = getFrontFacing(child.state());
        JigsawBlockEntity.JointType joint = JigsawBlockEntity.JointType.byName(parent.nbt().getString("joint"))
                .orElseGet(() -> parentFront.getAxis() == Direction.Axis.Y
                        ? JigsawBlockEntity.JointType.ROLLABLE
                        : JigsawBlockEntity.JointType.ALIGNED);
        boolean rollable = joint == JigsawBlockEntity.JointType.ROLLABLE;
        return parentFront == childFront.getOpposite()
                && (rollable || getTopFacing(parent.state()) == getTopFacing(child.state()))
                && parent.nbt().getString("target").equals(child.nbt().getString("name"));
    }
}
