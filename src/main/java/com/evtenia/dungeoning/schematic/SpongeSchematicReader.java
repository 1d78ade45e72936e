/*
 * Reads a Sponge-format .schem file of version 1, 2 or 3, decodes its palette and VarInt block
 * data, and sets each non-air block into the world relative to origin. place reads the root, which
 * may be nested under Schematic, finds the palette and block data by version, parses the palette
 * into an id-to-state map, decodes exactly width*height*length VarInts, then places blocks in y,
 * z, x order. Clearing reuses the NBT loader's box clear.
 */
package com.evtenia.dungeoning.schematic;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.mojang.brigadier.StringReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SpongeSchematicReader {

    private SpongeSchematicReader() {}

    public static PlacedSchematic place(ServerLevel level, String schematicFile, BlockPos origin) throws IOException {
        Path path = DungeonConfigLoader.schematicFile(schematicFile);
        if (!Files.exists(path)) {
            throw new IOException("Schematic not found: " + path);
        }

        CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        CompoundTag schematic = root.contains("Schematic", Tag.TAG_COMPOUND)
                ? root.getCompound("Schematic")
                : root;

        // A file without Version is treated as version 1.
        int version = schematic.contains("Version") ? schematic.getInt("Version") : 1;
        // Sizes are stored as shorts and read unsigned, so a stored -1 becomes 65535; a missing
        // key reads 0 and fails the check below.
        int width = Short.toUnsignedInt(schematic.getShort("Width"));
        int height = Short.toUnsignedInt(schematic.getShort("Height"));
        int length = Short.toUnsignedInt(schematic.getShort("Length"));
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Invalid schematic dimensions for " + schematicFile + ": "
                    + width + "x" + height + "x" + length);
        }

        CompoundTag paletteTag;
        byte[] blockData;
        // Version 1 consumes ids sequentially, the others compute the index; both walk y, z, x, so
        // each block gets the same index either way.
        boolean runningIndex;

        // Version 3 nests the palette and data under Blocks; versions 1 and 2 keep them at the top
        // level.
        switch (version) {
            case 1 -> {
                paletteTag = schematic.getCompound("Palette");
                blockData = schematic.getByteArray("BlockData");
                runningIndex = true;
            }
            case 2 -> {
                paletteTag = schematic.getCompound("Palette");
                blockData = schematic.getByteArray("BlockData");
                runningIndex = false;
            }
            case 3 -> {
                CompoundTag blocks = schematic.getCompound("Blocks");
                paletteTag = blocks.getCompound("Palette");
                blockData = blocks.getByteArray("Data");
                runningIndex = false;
            }
            default -> throw new IOException("Unsupported Sponge schematic version " + version + " in " + schematicFile);
        }

        // The palette is parsed, and can fail, before any chunk is loaded or block is set.
        Map<Integer, BlockState> palette = readPalette(paletteTag);

        SchematicChunkLoader.ensureChunksLoaded(level, origin, width, height, length);

        // For a 3x2x4 schematic this is 24, the number of VarInts that must be decoded.
        int total = width * height * length;
        int[] stateIds = readVarIntArray(blockData, total, schematicFile);
        // Counts only non-air blocks actually set, which is the figure logged below.
        int placed = placeBlocks(level, origin, width, height, length, palette, stateIds, runningIndex);

        EvteNiaDungeoning.LOGGER.info(
                "Placed .schem {} v{} ({}x{}x{}, {} solid blocks) at {}",
                schematicFile,
                version,
                width,
                height,
                length,
                placed,
                origin
        );

        return new PlacedSchematic(origin, new BlockPos(width, height, length));
    }

    private static int placeBlocks(
            ServerLevel level,
            BlockPos origin,
            int width,
            int height,
            int length,
            Map<Integer, BlockState> palette,
            int[] stateIds,
            boolean runningIndex
    ) {
        int placed = 0;
        if (runningIndex) {
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < length; z++) {
                    for (int x = 0; x < width; x++) {
                        if (placeBlock(level, origin, palette, stateIds, index++, x, y, z)) {
                            placed++;
                        }
                    }
                }
            }
            return placed;
        }

        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // With width 4 and length 3, block x=1, z=2, y=1 reads index 1 + 8 + 12 = 21.
                    int index = x + (z * width) + (y * width * length);
                    if (placeBlock(level, origin, palette, stateIds, index, x, y, z)) {
                        placed++;
                    }
                }
            }
        }
        return placed;
    }

    private static boolean placeBlock(
            ServerLevel level,
            BlockPos origin,
            Map<Integer, BlockState> palette,
            int[] stateIds,
            int index,
            int x,
            int y,
            int z
    ) {
        int stateId = stateIds[index];
        // An id missing from the palette falls back to air and is skipped like any air block.
        BlockState state = palette.getOrDefault(stateId, Blocks.AIR.defaultBlockState());
        // Air is not written, so existing world blocks stay where the schematic holds air.
        if (state.isAir()) {
            return false;
        }
        level.setBlock(origin.offset(x, y, z), state, Block.UPDATE_ALL);
        return true;
    }

    /**
     * Decodes exactly expected values; bytes left over afterwards are ignored, while running out
     * early throws with the block index reached.
     */
    private static int[] readVarIntArray(byte[] data, int expected, String schematicFile) throws IOException {
        VarIntReader reader = new VarIntReader(data);
        int[] values = new int[expected];
        for (int i = 0; i < expected; i++) {
            if (!reader.hasRemaining()) {
                throw new IOException("Block data ended early in " + schematicFile
                        + " at block " + i + "/" + expected);
            }
            values[i] = reader.read();
        }
        return values;
    }

    /**
     * Keys containing a colon are block-state strings mapping to numeric ids; other keys are taken
     * as numeric ids mapping to state strings. A colon-free key that isn't a number makes
     * Integer.parseInt throw NumberFormatException, and a repeated id keeps whichever key is
     * visited last.
     */
    private static Map<Integer, BlockState> readPalette(CompoundTag paletteTag) throws IOException {
        Map<Integer, BlockState> palette = new HashMap<>();
        for (String key : paletteTag.getAllKeys()) {
            Tag value = paletteTag.get(key);
            if (key.indexOf(':') >= 0) {
                if (!(value instanceof NumericTag numeric)) {
                    throw new IOException("Invalid palette index for block state '" + key + "'");
                }
                palette.put(numeric.getAsInt(), parseBlockState(key));
            } else {
                int index = Integer.parseInt(key);
                palette.put(index, parseBlockState(paletteTag.getString(key)));
            }
        }
        if (palette.isEmpty()) {
            throw new IOException("Schematic palette is empty");
        }
        return palette;
    }

    /**
     * The false argument disallows NBT in the string; any parse error is logged and yields air, so
     * that block is later skipped.
     */
    private static BlockState parseBlockState(String blockStateString) {
        try {
            return BlockStateParser.parseForBlock(
                    BuiltInRegistries.BLOCK.asLookup(),
                    new StringReader(blockStateString),
                    false
            ).blockState();
        } catch (Exception exception) {
            EvteNiaDungeoning.LOGGER.warn("Failed to parse block state '{}', using air", blockStateString);
            return Blocks.AIR.defaultBlockState();
        }
    }

    private static final class VarIntReader {
        private final byte[] data;
        private int offset;

        private VarIntReader(byte[] data) {
            this.data = data;
        }

        private boolean hasRemaining() {
            return offset < data.length;
        }

        /**
         * Each byte gives 7 bits, lowest first, and a set high bit means another byte follows;
         * bytes 0xAC 0x02 give 44 | (2 << 7) = 300. At most five bytes are accepted, since a sixth
         * pushes shift to 42 and throws.
         */
        private int read() throws IOException {
            int value = 0;
            int shift = 0;
            byte current;
            do {
                if (offset >= data.length) {
                    throw new IOException("Unexpected end of schematic block data");
                }
                current = data[offset++];
                value |= (current & 0x7F) << shift;
                shift += 7;
                if (shift > 35) {
                    throw new IOException("VarInt too large in schematic block data");
                }
            } while ((current & 0x80) != 0);
            return value;
        }
    }

    /**
     * Clears the same box as the NBT path: every position between the placed corners becomes air.
     */
    public static void clearRegion(ServerLevel level, PlacedSchematic placed) {
        NbtSchematicLoader.clearRegion(level, placed);
    }
}
