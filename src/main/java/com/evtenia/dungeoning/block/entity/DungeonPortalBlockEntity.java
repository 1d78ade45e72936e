/*
 * Keeps one dungeon id per portal block, saves it in the block entity's NBT and mirrors it to
 * clients. setBoundDungeonId turns null into an empty id, skips unchanged values, then marks the
 * entity changed and, on the server, sends a block update. getUpdateTag and getUpdatePacket both
 * reuse saveAdditional, so clients get the same tag that onDataPacket reads back through
 * loadAdditional.
 */
package com.evtenia.dungeoning.block.entity;

import com.evtenia.dungeoning.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers which dungeon a portal block leads to. An empty id means the portal is not bound and
 * sends nobody anywhere.
 */
public class DungeonPortalBlockEntity extends BlockEntity {
    private static final String TAG_BOUND_DUNGEON_ID = "BoundDungeonId";

    private String boundDungeonId = "";

    public DungeonPortalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DUNGEON_PORTAL.get(), pos, state);
    }

    public boolean hasBoundDungeon() {
        // isBlank also treats an id made only of spaces as unbound, while boundDungeonId still
        // returns it unchanged.
        return !boundDungeonId.isBlank();
    }

    public String boundDungeonId() {
        return boundDungeonId;
    }

    /**
     * A null id unbinds the portal.
     */
    public void setBoundDungeonId(String dungeonId) {
        String next = dungeonId == null ? "" : dungeonId;
        // Setting the same id again returns here, so it neither marks the chunk dirty nor sends a
        // packet.
        if (boundDungeonId.equals(next)) {
            return;
        }
        this.boundDungeonId = next;
        setChanged();
        sync();
    }

    private void sync() {
        // Without a level, or on the client, nothing is sent; only the server pushes updates.
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(TAG_BOUND_DUNGEON_ID, boundDungeonId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getString yields an empty string when the key is absent, so a tag without it loads as an
        // unbound portal.
        this.boundDungeonId = tag.getString(TAG_BOUND_DUNGEON_ID);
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
