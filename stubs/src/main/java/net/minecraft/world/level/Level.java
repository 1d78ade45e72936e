// Stand-in for Minecraft's Level: a dimension's blocks (16x16x16 sections), block entities and game time.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int height;
    protected final RandomSource random = RandomSource.create();
    private final Map<Long, BlockState[]> sections = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private long cachedKey = Long.MIN_VALUE;
    private BlockState[] cachedSection;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getMaxBuildHeight() {
        return minBuildHeight + height;
    }

    public int getHeight() {
        return height;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < minBuildHeight || pos.getY() >= minBuildHeight + height;
    }

    /**
     * Any position within build height counts as loaded, with no horizontal bound, whereas the
     * game also requires the chunk at that position to be loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public abstract RegistryAccess registryAccess();

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    private static long sectionKey(int x, int y, int z) {
        return ((long) (x >> 4) & 0x3FFFFFL) << 42 | ((long) (z >> 4) & 0x3FFFFFL) << 20 | ((long) (y >> 4) & 0xFFFFFL);
    }

    private static int indexInSection(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private BlockState[] section(long key) {
        if (key != cachedKey) {
            cachedKey = key;
            cachedSection = sections.get(key);
        }
        return cachedSection;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (y < minBuildHeight || y >= minBuildHeight + height) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState[] section = section(sectionKey(x, y, z));
        if (section == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = section[indexInSection(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        long key = sectionKey(x, y, z);
        BlockState[] section = section(key);
        if (section == null) {
            if (state.is(Blocks.AIR)) {
                return true;
            }
            section = new BlockState[4096];
            sections.put(key, section);
            cachedSection = section;
        }
        section[indexInSection(x, y, z)] = state.is(Blocks.AIR) ? null : state;
        // onRemove and onPlace run here on client and server levels alike, whereas the game's
        // chunk calls them only on the server side.
        old.onRemove(this, pos, state, false);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing != null && existing.getType().isValid(state)) {
                existing.setBlockState(state);
            } else {
                if (existing != null) {
                    removeBlockEntity(pos);
                }
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        }
        state.onPlace(this, pos, old, false);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        // Neighbour shape updates are never made here, whereas the game's setBlock, unless its
        // flags turn them off, also asks neighbouring blocks to update their shapes.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
        }
        return true;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        BlockPos source = pos.immutable();
        // Neighbours are told directly, in enum order (down, up, north, south, west, east), so
        // updates nest as deep as they chain, whereas the game queues them through a neighbour
        // updater in the order west, east, down, up, north, south.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = source.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, source, false);
        }
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos, blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public Collection<BlockEntity> blockEntities() {
        return Collections.unmodifiableCollection(blockEntities.values());
    }

    /** The stored 16x16x16 sections by key (null entries are air), for the host's level file. */
    public Map<Long, BlockState[]> sections() {
        return Collections.unmodifiableMap(sections);
    }

    /** Puts a section read back from the host's level file in place, with no block updates. */
    public void loadSection(long key, BlockState[] states) {
        sections.put(key, states);
        cachedKey = Long.MIN_VALUE;
    }

    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }
}
