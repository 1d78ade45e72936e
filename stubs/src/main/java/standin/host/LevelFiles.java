// Host glue: each level's blocks, block entities and game time in one region-less file <level folder>/blocks.dat, written on quit and read at start.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Saves each level's game time, block sections and block entities that are not removed to one
 * compressed NBT file per dimension, and loads them back from the same layout. Each section stores
 * a palette of distinct states and an int array of palette indices, with -1 marking an empty slot.
 * On load, both -1 and any air palette entry become null, and loadSection places the states. Only
 * after that is a block entity recreated, and only where the block now at its saved x, y, z is an
 * EntityBlock, so sections must be loaded before block entities.
 */
final class LevelFiles {
    private LevelFiles() {
    }

    /** The overworld's folder is the world folder; other dimensions live under dimensions/<ns>/<path>, as in the game. */
    private static Path file(Path worldDir, ServerLevel level) {
        if (level.dimension() == Level.OVERWORLD) {
            return worldDir.resolve("blocks.dat");
        }
        return worldDir.resolve("dimensions").resolve(level.dimension().location().getNamespace())
                .resolve(level.dimension().location().getPath()).resolve("blocks.dat");
    }

    /** Each section with a block in it: its key, a palette of states and one palette index per block (-1 for air). */
    static void saveAll(MinecraftServer server, Path worldDir) {
        for (ServerLevel level : server.getAllLevels()) {
            ListTag sections = new ListTag();
            level.sections().forEach((key, states) -> {
                Map<BlockState, Integer> palette = new HashMap<>();
                ListTag paletteTag = new ListTag();
                int[] indices = new int[states.length];
                boolean any = false;
                for (int i = 0; i < states.length; i++) {
                    BlockState state = states[i];
                    if (state == null) {
                        indices[i] = -1;
                        continue;
                    }
                    any = true;
                    indices[i] = palette.computeIfAbsent(state, s -> {
                        paletteTag.add(NbtUtils.writeBlockState(s));
                        return paletteTag.size() - 1;
                    });
                }
                if (any) {
                    CompoundTag section = new CompoundTag();
                    section.putLong("Key", key);
                    section.put("Palette", paletteTag);
                    section.putIntArray("Blocks", indices);
                    sections.add(section);
                }
            });
            ListTag blockEntities = new ListTag();
            for (BlockEntity blockEntity : level.blockEntities()) {
                if (!blockEntity.isRemoved()) {
                    blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
                }
            }
            CompoundTag root = new CompoundTag();
            root.putLong("GameTime", level.getGameTime());
            root.put("Sections", sections);
            root.put("BlockEntities", blockEntities);
            Path file = file(worldDir, level);
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(root, file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save level " + file, e);
            }
        }
    }

    /** Puts saved blocks back without block updates, then creates and loads their block entities; returns the levels read. */
    static int loadAll(MinecraftServer server, Path worldDir) {
        int read = 0;
        for (ServerLevel level : server.getAllLevels()) {
            Path file = file(worldDir, level);
            if (!Files.isRegularFile(file)) {
                continue;
            }
            CompoundTag root;
            try {
                root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read level " + file, e);
            }
            level.setGameTime(root.getLong("GameTime"));
            ListTag sections = root.getList("Sections", Tag.TAG_COMPOUND);
            for (int s = 0; s < sections.size(); s++) {
                CompoundTag section = sections.getCompound(s);
                ListTag paletteTag = section.getList("Palette", Tag.TAG_COMPOUND);
                BlockState[] palette = new BlockState[paletteTag.size()];
                for (int i = 0; i < palette.length; i++) {
                    palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
                }
                int[] indices = section.getIntArray("Blocks");
                BlockState[] states = new BlockState[indices.length];
                for (int i = 0; i < indices.length; i++) {
                    states[i] = indices[i] < 0 || palette[indices[i]].isAir() ? null : palette[indices[i]];
                }
                level.loadSection(section.getLong("Key"), states);
            }
            ListTag blockEntities = root.getList("BlockEntities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag tag = blockEntities.getCompound(i);
                BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof EntityBlock entityBlock) {
                    BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                    if (blockEntity != null) {
                        blockEntity.loadWithComponents(tag, level.registryAccess());
                        level.setBlockEntity(blockEntity);
                    }
                }
            }
            read++;
        }
        return read;
    }
}
