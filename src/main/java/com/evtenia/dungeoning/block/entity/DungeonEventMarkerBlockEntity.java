/*
 * Stores a dungeon event marker's event id and replacement block id, and mirrors the event id into
 * DungeonEventDetector's server-side registry keyed by this position. Setters normalize input
 * through DungeonEventCommandRunner; when the event id changes, the old registration is removed
 * before the new one is added. onLoad and clearRemoved register, setRemoved unregisters, and all
 * of these act only on a ServerLevel. Both fields are saved to NBT and sent whole to clients
 * through the update tag and data packet.
 */
package com.evtenia.dungeoning.block.entity;

import com.evtenia.dungeoning.event.DungeonEventCommandRunner;
import com.evtenia.dungeoning.event.DungeonEventDetector;
import com.evtenia.dungeoning.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DungeonEventMarkerBlockEntity extends BlockEntity {
    private static final String TAG_EVENT_ID = "EventId";
    private static final String TAG_BLOCK_REPLACE = "BlockReplace";

    private String eventId = "";
    /**
     * Air is the default replacement, and loadAdditional falls back to it for a blank saved value.
     */
    private String blockReplace = "minecraft:air";

    public DungeonEventMarkerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DUNGEON_EVENT_MARKER.get(), pos, state);
    }

    public String getEventId() {
        return eventId;
    }

    public String getBlockReplace() {
        return blockReplace;
    }

    /**
     * An id that normalizes to the current value returns early, skipping re-registration and the
     * client sync.
     */
    public void setEventId(String eventId) {
        String normalized = DungeonEventCommandRunner.normalizeEventId(eventId);
        if (this.eventId.equals(normalized)) {
            return;
        }

        // Unregistration goes by position only, so it must happen while the old id is still in
        // place and before registerHand adds the new one.
        unregisterHand();
        this.eventId = normalized;
        registerHand();
        setChanged();
        sync();
    }

    public void setBlockReplace(String blockReplace) {
        String normalized = DungeonEventCommandRunner.normalizeBlockId(blockReplace);
        if (this.blockReplace.equals(normalized)) {
            return;
        }

        // The replacement block does not affect registration, so no unregister/register pair is
        // needed here.
        this.blockReplace = normalized;
        setChanged();
        sync();
    }

    /**
     * Unlike the single setters, this always marks the entity changed and syncs, even when neither
     * value changed.
     */
    public void setFields(String eventId, String blockReplace) {
        String nextEvent = DungeonEventCommandRunner.normalizeEventId(eventId);
        String nextReplace = DungeonEventCommandRunner.normalizeBlockId(blockReplace);

        boolean changedEvent = !this.eventId.equals(nextEvent);
        if (changedEvent) {
            unregisterHand();
        }

        this.eventId = nextEvent;
        this.blockReplace = nextReplace;

        if (changedEvent) {
            registerHand();
        }

        setChanged();
        sync();
    }

    private void sync() {
        // This does nothing before the entity has a level and on the client, where there is nobody
        // to send to.
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        // Passing the same state as old and new only triggers a block-entity update to tracking
        // clients.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(TAG_EVENT_ID, eventId);
        tag.putString(TAG_BLOCK_REPLACE, blockReplace);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as an empty string, which still goes through the normalizer. Loading
        // does not register; onLoad does that once the level is known.
        this.eventId = DungeonEventCommandRunner.normalizeEventId(tag.getString(TAG_EVENT_ID));
        String block = tag.getString(TAG_BLOCK_REPLACE);
        this.blockReplace = block == null || block.isBlank()
                ? "minecraft:air"
                : DungeonEventCommandRunner.normalizeBlockId(block);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The initial chunk sync carries the same two fields that are saved to disk.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookupProvider) {
        // The client applies the packet's tag through the same load path, so its fields match the
        // server's after normalization.
        loadAdditional(packet.getTag(), lookupProvider);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        registerHand();
    }

    @Override
    public void setRemoved() {
        unregisterHand();
        super.setRemoved();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // A block entity that is restored after removal registers again, undoing the unregister in
        // setRemoved.
        registerHand();
    }

    private void registerHand() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        ResourceLocation parsedId = DungeonEventCommandRunner.parseEventId(eventId);
        // If parseEventId rejects the stored id it returns null, and the marker stays out of the
        // detector's registry.
        if (parsedId == null) {
            return;
        }

        DungeonEventDetector.registerHandMarker(serverLevel, worldPosition, parsedId);
    }

    private void unregisterHand() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        DungeonEventDetector.unregisterHandMarker(serverLevel, worldPosition);
    }
}
