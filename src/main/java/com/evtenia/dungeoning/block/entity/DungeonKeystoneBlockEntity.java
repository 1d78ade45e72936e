package com.evtenia.dungeoning.block.entity;

import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the key inserted into a keystone, the dungeon it is attuned to and the instance that was
 * generated for it. The key and the activation time are synced so the renderer can show the key
 * spinning into place.
 */
public class DungeonKeystoneBlockEntity extends BlockEntity {
    private static final String TAG_KEY = "Key";
    private static final String TAG_DUNGEON_ID = "DungeonId";
    private static final String TAG_INSTANCE_ID = "InstanceId";
    private static final String TAG_SLOT = "Slot";
    private static final String TAG_ACTIVATION_GAME_TIME = "ActivationGameTime";
    private static final String TAG_COMMAND_GATE = "CommandGate";

    /**
     * An empty stack, empty ids, slot -1 and activation time -1 all mean "no key". The instance
     * binding is only saved, so the keystone's data shows which instance it opened.
     */
    private ItemStack storedKey = ItemStack.EMPTY;
    private String dungeonId = "";
    private String instanceId = "";
    private int slot = -1;
    private long activationGameTime = -1L;
    /**
     * Set on keystones built by the placeportal command, so the frame search prefers the
     * standard 5×7 gate. Clearing the key keeps it.
     */
    private boolean commandGate;

    public DungeonKeystoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DUNGEON_KEYSTONE.get(), pos, state);
    }

    public boolean hasKey() {
        return !storedKey.isEmpty();
    }

    /**
     * The stored stack itself, not a copy; callers only read it.
     */
    public ItemStack storedKey() {
        return storedKey;
    }

    public String dungeonId() {
        return dungeonId;
    }

    /**
     * Game time of the last insertion, or -1 when the key was loaded without one.
     */
    public long activationGameTime() {
        return activationGameTime;
    }

    public boolean isCommandGate() {
        return commandGate;
    }

    public void setCommandGate(boolean commandGate) {
        if (this.commandGate == commandGate) {
            return;
        }
        this.commandGate = commandGate;
        setChanged();
        sync();
    }

    /**
     * Stores exactly one item of the stack. The activation time starts the renderer's spin.
     */
    public void insertKey(ItemStack key, String dungeonId) {
        this.storedKey = key.copyWithCount(1);
        this.dungeonId = dungeonId == null ? "" : dungeonId;
        this.activationGameTime = level != null ? level.getGameTime() : -1L;
        setChanged();
        sync();
    }

    public void bindInstance(String instanceId, int slot) {
        this.instanceId = instanceId == null ? "" : instanceId;
        this.slot = slot;
        setChanged();
        sync();
    }

    /**
     * Empties the keystone and its instance binding, and turns HAS_KEY off on the block so light
     * and model follow. The key is used up, so nothing drops.
     */
    public void clearKey() {
        this.storedKey = ItemStack.EMPTY;
        this.dungeonId = "";
        this.instanceId = "";
        this.slot = -1;
        this.activationGameTime = -1L;
        setChanged();

        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState state = getBlockState();
        if (state.hasProperty(DungeonKeystoneBlock.HAS_KEY) && state.getValue(DungeonKeystoneBlock.HAS_KEY)) {
            // Same block, other state: the block entity stays, and UPDATE_ALL reaches clients.
            level.setBlock(worldPosition, state.setValue(DungeonKeystoneBlock.HAS_KEY, false), Block.UPDATE_ALL);
        }
        sync();
    }

    /**
     * Runs on the server only and pushes the update packet to clients.
     */
    private void sync() {
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty stack cannot be saved, so a keystone without key has no Key tag.
        if (!storedKey.isEmpty()) {
            tag.put(TAG_KEY, storedKey.save(registries));
        }
        tag.putString(TAG_DUNGEON_ID, dungeonId);
        tag.putString(TAG_INSTANCE_ID, instanceId);
        tag.putInt(TAG_SLOT, slot);
        tag.putLong(TAG_ACTIVATION_GAME_TIME, activationGameTime);
        tag.putBoolean(TAG_COMMAND_GATE, commandGate);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Every field is read, present or not, so an update packet for an emptied keystone clears
        // the client copy too.
        this.storedKey = tag.contains(TAG_KEY)
                ? ItemStack.parseOptional(registries, tag.getCompound(TAG_KEY))
                : ItemStack.EMPTY;
        this.dungeonId = tag.getString(TAG_DUNGEON_ID);
        this.instanceId = tag.getString(TAG_INSTANCE_ID);
        this.slot = tag.contains(TAG_SLOT) ? tag.getInt(TAG_SLOT) : -1;
        this.activationGameTime = tag.contains(TAG_ACTIVATION_GAME_TIME) ? tag.getLong(TAG_ACTIVATION_GAME_TIME) : -1L;
        this.commandGate = tag.getBoolean(TAG_COMMAND_GATE);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookupProvider) {
        loadAdditional(packet.getTag(), lookupProvider);
    }
}
