/*
 * Finds jigsaw connectors on placed pool pieces whose front block is not met by a jigsaw of
 * another piece. index maps each world position to the jigsaws found there across all pieces. scan
 * lists each piece's jigsaws again, keeps those that isOpen accepts, and records the piece id,
 * positions, target and facing. countOpen counts that list.
 */
package com.evtenia.dungeoning.jigsaw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Scans jigsaw blocks from already-placed pieces and reports connectors that have no neighbour.
 */
public final class JigsawConnectorScanner {
    private JigsawConnectorScanner() {
    }

    /**
     * One unmatched connector: world positions of the piece, the jigsaw block and the block in
     * front of it, plus the target read from the jigsaw's NBT.
     */
    public record OpenConnector(
            ResourceLocation pieceId,
            BlockPos piecePos,
            BlockPos jigsawPos,
            BlockPos frontPos,
            ResourceLocation target,
            Direction direction
    ) {
    }

    public record LocatedJigsaw(PoolElementStructurePiece piece, StructureTemplate.StructureBlockInfo jigsaw) {
    }

    /**
     * Several pieces can have jigsaws at the same world position, so each key holds a list.
     */
    public static Map<BlockPos, List<LocatedJigsaw>> index(
            List<PoolElementStructurePiece> pieces,
            StructureTemplateManager templates,
            RandomSource random
    ) {
        Map<BlockPos, List<LocatedJigsaw>> byPos = new HashMap<>();
        for (PoolElementStructurePiece piece : pieces) {
            // Jigsaws come back rotated and offset to the piece's world position, so positions
            // from different pieces can be compared directly.
            for (StructureTemplate.StructureBlockInfo jigsaw : piece.getElement().getShuffledJigsawBlocks(
                    templates,
                    piece.getPosition(),
                    piece.getRotation(),
                    random
            )) {
                byPos.computeIfAbsent(jigsaw.pos(), ignored -> new ArrayList<>()).add(new LocatedJigsaw(piece, jigsaw));
            }
        }
        return byPos;
    }

    public static List<OpenConnector> scan(
            List<PoolElementStructurePiece> pieces,
            StructureTemplateManager templates,
            RandomSource random
    ) {
        // The index and the loop below draw jigsaws separately from the same random source; only
        // positions are compared, so the shuffle order does not affect the result.
        Map<BlockPos, List<LocatedJigsaw>> byPos = index(pieces, templates, random);
        List<OpenConnector> open = new ArrayList<>();
        for (PoolElementStructurePiece piece : pieces) {
            ResourceLocation pieceId = PoolElementLocations.locationOf(piece.getElement())
                    .orElse(ResourceLocation.withDefaultNamespace("unknown"));
            for (StructureTemplate.StructureBlockInfo jigsaw : piece.getElement().getShuffledJigsawBlocks(
                    templates,
                    piece.getPosition(),
                    piece.getRotation(),
                    random
            )) {
                if (!isOpen(piece, jigsaw, byPos)) {
                    continue;
                }
                Direction direction = JigsawBlock.getFrontFacing(jigsaw.state());
                BlockPos front = jigsaw.pos().relative(direction);
                open.add(new OpenConnector(
                        pieceId,
                        piece.getPosition(),
                        jigsaw.pos(),
                        front,
                        readTarget(jigsaw),
                        direction
                ));
            }
        }
        return open;
    }

    public static boolean isOpen(
            PoolElementStructurePiece piece,
            StructureTemplate.StructureBlockInfo jigsaw,
            Map<BlockPos, List<LocatedJigsaw>> byPos
    ) {
        Direction direction = JigsawBlock.getFrontFacing(jigsaw.state());
        BlockPos front = jigsaw.pos().relative(direction);

        // A front block inside the piece's own bounding box points inward, so the connector does
        // not count as open.
        if (piece.getBoundingBox().isInside(front)) {
            return false;
        }

        // Example: a jigsaw at (10,64,5) facing east has front (11,64,5); if no jigsaw is indexed
        // at (11,64,5), the connector is open.
        List<LocatedJigsaw> atFront = byPos.get(front);
        if (atFront == null || atFront.isEmpty()) {
            return true;
        }

        // Any jigsaw of a different piece at the front position closes the connector; jigsaws that
        // belong only to this piece leave it open. Pieces are compared by identity, not equals.
        for (LocatedJigsaw other : atFront) {
            if (other.piece() != piece) {
                return false;
            }
        }
        return true;
    }

    public static int countOpen(List<PoolElementStructurePiece> pieces, StructureTemplateManager templates, RandomSource random) {
        return scan(pieces, templates, random).size();
    }

    private static ResourceLocation readTarget(StructureTemplate.StructureBlockInfo info) {
        // The jigsaw's block NBT holds the target as a string, which is parsed into a resource id.
        CompoundTag nbt = Objects.requireNonNull(info.nbt());
        return ResourceLocation.parse(nbt.getString("target"));
    }
}
