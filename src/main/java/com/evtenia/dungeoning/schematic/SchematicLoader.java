/*
 * Chooses a reader by file extension, compared case-insensitively: .schem goes to the Sponge
 * reader, .nbt to the structure-template loader, and anything else fails with an IOException. Only
 * the .nbt path receives the dungeon id, so spawner tracking happens only for that format.
 * clearRegion uses the same test but sends every non-.schem name to the NBT clearer.
 */
package com.evtenia.dungeoning.schematic;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SchematicLoader {

    private SchematicLoader() {}

    public static PlacedSchematic place(ServerLevel level, String schematicFile, BlockPos origin) throws IOException {
        return place(level, schematicFile, origin, null);
    }

    public static PlacedSchematic place(
            ServerLevel level,
            String schematicFile,
            BlockPos origin,
            String dungeonId
    ) throws IOException {
        String lower = schematicFile.toLowerCase(Locale.ROOT);
        // For example "Room.SCHEM" lowercases to "room.schem" and takes the Sponge path.
        if (lower.endsWith(".schem")) {
            return SpongeSchematicReader.place(level, schematicFile, origin);
        }
        if (lower.endsWith(".nbt")) {
            return NbtSchematicLoader.place(level, schematicFile, origin, dungeonId);
        }
        throw new IOException("Unsupported schematic format: " + schematicFile);
    }

    public static void clearRegion(ServerLevel level, PlacedSchematic placed, String schematicFile) {
        String lower = schematicFile.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".schem")) {
            SpongeSchematicReader.clearRegion(level, placed);
        } else {
            NbtSchematicLoader.clearRegion(level, placed);
        }
    }
}
