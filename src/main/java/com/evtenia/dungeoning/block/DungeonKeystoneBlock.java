/*
 * Implements a keystone block that holds a dungeon key and opens the portals around it. When a
 * player uses a key item on it server-side, useItemOn checks the key's dungeon id against the
 * loaded config and requires a portal frame at the keystone. It then consumes one key and asks
 * DungeonWorldManager for a generated dungeon instance. Only on success does it store the key and
 * instance in the block entity, set HAS_KEY (which also drives the light level) and activate
 * nearby portals. Removing the block or replacing it with another block breaks portals near it.
 */
package com.evtenia.dungeoning.block;

import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.item.DungeonKeyItem;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.portal.DungeonPortalSupport;
import com.evtenia.dungeoning.portal.PortalActivationHelper;
import com.evtenia.dungeoning.registry.ModDataComponents;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DungeonKeystoneBlock extends BaseEntityBlock {
    /**
     * Built by simpleCodec from the Properties constructor and returned from codec().
     */
    public static final MapCodec<DungeonKeystoneBlock> CODEC = simpleCodec(DungeonKeystoneBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Set to true only at the end of a successful useItemOn; the no-arg constructor's light
     * function turns it into light level 8 when keyed and 0 otherwise.
     */
    public static final BooleanProperty HAS_KEY = BooleanProperty.create("has_key");

    public DungeonKeystoneBlock() {
        // Hardness 50 and blast resistance 1200; it drops only with the correct tool, and
        // PushReaction.BLOCK keeps pistons from moving it.
        this(BlockBehaviour.Properties.of()
                .strength(50f, 1200f)
                .mapColor(MapColor.DEEPSLATE)
                .requiresCorrectToolForDrops()
                .sound(SoundType.POLISHED_DEEPSLATE)
                .lightLevel(state -> state.getValue(HAS_KEY) ? 8 : 0)
                .pushReaction(PushReaction.BLOCK));
    }

    public DungeonKeystoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties must already be registered in createBlockStateDefinition, otherwise
        // setValue here throws.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HAS_KEY, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HAS_KEY);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north gets a keystone facing south.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(HAS_KEY, false);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DungeonKeystoneBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same-block check skips property-only changes such as the HAS_KEY flip in useItemOn,
        // which would otherwise break the portals the keystone is about to activate.
        if (!state.is(newState.getBlock())) {
            DungeonPortalSupport.breakPortalsNearRemovedFrame(level, pos);
        }

        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // The client only reports success so the hand swings; all checks and effects run on the
        // server.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }

        // Without a keystone block entity at this position, the normal block interaction takes
        // over.
        if (!(level.getBlockEntity(pos) instanceof DungeonKeystoneBlockEntity keystone)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // A keyed keystone answers any held item, key or not, with a message, and nothing else
        // happens.
        if (keystone.hasKey()) {
            player.displayClientMessage(
                    Component.translatable("message.evtenia_dungeoning.keystone_already_keyed"),
                    true
            );
            return ItemInteractionResult.CONSUME;
        }

        // A non-key item on an unkeyed keystone also falls through to the default interaction.
        if (!(stack.getItem() instanceof DungeonKeyItem)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // A key with no dungeon id, or a blank one, is rejected with a message and is not
        // consumed.
        String dungeonId = stack.get(ModDataComponents.DUNGEON_ID.get());
        if (dungeonId == null || dungeonId.isBlank()) {
            player.displayClientMessage(
                    Component.translatable("message.evtenia_dungeoning.key_missing_dungeon"),
                    true
            );
            return ItemInteractionResult.CONSUME;
        }

        DungeonDefinition dungeon = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (dungeon == null) {
            player.displayClientMessage(
                    Component.translatable("message.evtenia_dungeoning.invalid_dungeon"),
                    true
            );
            return ItemInteractionResult.CONSUME;
        }

        // isClientSide is already false here; the cast mainly yields the ServerLevel needed for
        // generation and portal activation.
        if (!(level instanceof ServerLevel serverLevel)) {
            return ItemInteractionResult.SUCCESS;
        }

        // The frame is checked before the key is taken, so a keystone without a frame costs the
        // player nothing.
        if (DungeonPortalSupport.findFrameFromKeystone(level, pos, level.getBlockState(pos)).isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.evtenia_dungeoning.keystone_no_frame"),
                    true
            );
            return ItemInteractionResult.CONSUME;
        }

        // The single-key copy is taken before shrink, because shrink can empty the held stack;
        // holding 3 keys leaves 2 in hand and 1 in keyStack. That copy is what gets stored or
        // refunded.
        ItemStack keyStack = stack.copyWithCount(1);

        // Players in instant-build mode keep their key.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        player.displayClientMessage(
                Component.translatable("message.evtenia_dungeoning.generating_dungeon", dungeon.name()),
                true
        );

        // A null result means generation failed and triggers the refund branch below.
        DungeonInstance instance = DungeonWorldManager.ensureGeneratedForPortal(
                serverLevel.getServer(),
                dungeon,
                serverLevel,
                pos
        );

        if (instance == null) {
            // Give the consumed key back when generation fails
            if (!player.getAbilities().instabuild && !player.getInventory().add(keyStack.copy())) {
                player.drop(keyStack.copy(), false);
            }

            player.displayClientMessage(
                    Component.translatable("message.evtenia_dungeoning.generation_failed", dungeon.name()),
                    true
            );
            return ItemInteractionResult.CONSUME;
        }

        // The key and instance are recorded only after generation succeeded, so the block entity
        // is never bound to a failed instance.
        keystone.insertKey(keyStack, dungeonId);
        keystone.bindInstance(instance.instanceId(), instance.slot());

        // UPDATE_ALL sends the keyed state to clients, which updates the model and light level.
        level.setBlock(pos, state.setValue(HAS_KEY, true), Block.UPDATE_ALL);

        // Portals are activated after HAS_KEY is set, using the key's dungeon id.
        PortalActivationHelper.activateNearbyPortals(serverLevel, pos, dungeonId);

        // A null player makes both layered sounds audible to everyone nearby, including the user.
        level.playSound(
                null,
                pos,
                SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
                SoundSource.BLOCKS,
                1.0F,
                1.0F
        );
        level.playSound(
                null,
                pos,
                SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS,
                0.8F,
                1.4F
        );

        player.displayClientMessage(
                Component.translatable("message.evtenia_dungeoning.keystone_activated", dungeon.name()),
                true
        );
        return ItemInteractionResult.CONSUME;
    }
}
