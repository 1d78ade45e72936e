/*
 * Marker block whose block entity stores an event id and a block-replacement string. It has no
 * collision, occlusion, visual or interaction shape. Its outline shape is a full block only for
 * creative players, so only they can aim at it. A creative right-click on the client opens an edit
 * screen filled from the block entity. Its hardness and resistance values together with its push
 * reaction keep it in place against mining, explosions and pistons.
 */
package com.evtenia.dungeoning.block;

import com.evtenia.dungeoning.block.entity.DungeonEventMarkerBlockEntity;
import com.evtenia.dungeoning.client.ClientDungeonEventHooks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class DungeonEventMarkerBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the codec from the Properties constructor, so that constructor has to
     * stay.
     */
    public static final MapCodec<DungeonEventMarkerBlock> CODEC = simpleCodec(DungeonEventMarkerBlock::new);

    public DungeonEventMarkerBlock() {
        // Hardness -1 makes the block unbreakable in survival, and the very high resistance makes
        // it withstand explosions. noLootTable means it drops nothing, and PushReaction.BLOCK
        // stops pistons from moving it.
        this(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_MAGENTA)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .noLootTable()
                .pushReaction(PushReaction.BLOCK));
    }

    public DungeonEventMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<DungeonEventMarkerBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DungeonEventMarkerBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This shape is used for the outline and for aiming. A full cube is returned only for a
        // creative player's entity context; every other context, including one without an entity,
        // gets an empty shape.
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            if (entity instanceof Player player && player.isCreative()) {
                // Only creative players can target the marker.
                return Shapes.block();
            }
        }
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // PASS lets a non-creative click fall through to other handling instead of being consumed
        // by the marker.
        if (!player.isCreative()) {
            return InteractionResult.PASS;
        }
        // The client screen opens only on a client level inside a physical client, so the client
        // hooks class is never reached from server code.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT
                && level.getBlockEntity(pos) instanceof DungeonEventMarkerBlockEntity marker) {
            openClientScreen(pos, marker.getEventId(), marker.getBlockReplace());
        }
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server, so the click is
        // consumed on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void openClientScreen(BlockPos pos, String eventId, String blockReplace) {
        ClientDungeonEventHooks.openEditScreen(pos, eventId, blockReplace);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through the marker, so it never darkens the blocks beneath it.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Full shade brightness stops the marker from darkening nearby block faces through ambient
        // occlusion.
        return 1.0F;
    }
}
