/*
 * Attaches terminal pieces to jigsaw connectors that are still open after the main layout has run,
 * appending each new piece to the shared `pieces` list. `fill` first works out the free space: a
 * box around the origin, minus the bounds of every existing piece. It then runs up to `MAX_PASSES`
 * rounds of `tryPlaceOne`, which prefers a clean fit and otherwise commits the smallest piece that
 * overlaps existing ones. After that, `forceUnpairedAfterLayout` runs another bounded phase
 * through `forceSmallest`, which ignores free space entirely. Both phases share the free shape,
 * the list of boxes added here, the per-connector conflict counters and the abandoned set, so a
 * connector's history in the first phase carries into the second.
 */
package com.evtenia.dungeoning.jigsaw;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.config.DungeonJigsawConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Attempts to attach terminal dungeon segments onto leftover open jigsaw connectors after the
 * main layout generator finishes.
 */
public final class DungeonDeadEndFiller {
    /**
     * Bounds each phase separately: `fill`'s loop and `forceUnpairedAfterLayout`'s loop each run
     * at most this many rounds.
     */
    private static final int MAX_PASSES = 8;

    /** Number of overlapping attempts on a connector before it is abandoned. */
    private static final int MAX_FORCE_CONFLICT_ATTEMPTS = 2;

    private DungeonDeadEndFiller() {
    }

    /**
     * `pieces` is extended in place by every successful placement, while `placedUniques` is only
     * passed through to candidate building.
     */
    public static void fill(ServerLevel level, DungeonDefinition definition, BlockPos origin,
            DungeonJigsawGenerator.PoolResolver pools, StructureTemplateManager structureTemplateManager,
            ChunkGenerator chunkGenerator, List<PoolElementStructurePiece> pieces,
            Set<ResourceLocation> placedUniques, RandomSource random, LiquidSettings liquidSettings) {
        DungeonJigsawConfig config = definition.jigsaw();
        // The limit is a square column 2·max+1 blocks wide, centred on the origin and spanning the
        // full build height. For example, with max 64 and origin x 100, x runs from 36.0 to 165.0,
        // so blocks 36 to 164 are inside.
        AABB limit = new AABB(origin.getX() - config.maxDistanceFromCenter(), level.getMinBuildHeight(),
                origin.getZ() - config.maxDistanceFromCenter(), origin.getX() + config.maxDistanceFromCenter() + 1.0,
                level.getMaxBuildHeight(), origin.getZ() + config.maxDistanceFromCenter() + 1.0);
        VoxelShape freeSpace = Shapes.create(limit);
        for (PoolElementStructurePiece piece : pieces) {
            // `ONLY_FIRST` cuts each piece's box out of the limit, so what remains is the space a
            // new piece can occupy without touching existing ones.
            freeSpace = Shapes.joinUnoptimized(freeSpace, Shapes.create(AABB.of(piece.getBoundingBox())),
                    BooleanOp.ONLY_FIRST);
        }

        // The shape is wrapped in a mutable holder so that `commitPlacement` can replace it and
        // every later check sees the newly taken space.
        MutableObject<VoxelShape> free = new MutableObject<>(freeSpace);
        int examined = 0;
        int placed = 0;
        int forced = 0;
        int noMatch = 0;
        int skipped = 0;

        // These three collections are shared across both phases. The list holds the bounds of
        // every piece this class adds, the map counts conflict attempts per connector position,
        // and the set holds positions that both phases skip from then on.
        List<BoundingBox> deadEndForcedBoxes = new ArrayList<>();
        Map<BlockPos, Integer> forceConflictAttempts = new HashMap<>();
        Set<BlockPos> abandonedForcedJoints = new HashSet<>();

        for (int pass = 0; pass < MAX_PASSES; pass++) {
            // The index is rebuilt each pass because pieces added in the previous pass may have
            // closed or opened connectors. Pieces added during this pass are not in the index
            // until the next one.
            Map<BlockPos, List<JigsawConnectorScanner.LocatedJigsaw>> index =
                    JigsawConnectorScanner.index(pieces, structureTemplateManager, random);
            // The loop iterates a copy because `tryPlaceOne` appends to `pieces`, and changing the
            // list being iterated would break the iteration. Connectors on pieces added during
            // this pass are examined on the next pass.
            List<PoolElementStructurePiece> snapshot = new ArrayList<>(pieces);
            int openThisPass = 0;

            for (PoolElementStructurePiece piece : snapshot) {
                for (StructureTemplate.StructureBlockInfo parentJigsaw :
                        piece.getElement().getShuffledJigsawBlocks(structureTemplateManager, piece.getPosition(),
                                piece.getRotation(), random)) {
                    if (abandonedForcedJoints.contains(parentJigsaw.pos())
                            || !JigsawConnectorScanner.isOpen(piece, parentJigsaw, index)) {
                        continue;
                    }
                    // `examined` grows on every pass, so a connector that is deferred and seen
                    // again counts once per pass.
                    openThisPass++;
                    examined++;
                    ResourceLocation target = readTarget(parentJigsaw);
                    // A pool mapped for this connector's target in `targetFallbacks` takes
                    // priority; otherwise the general fallback pool is used.
                    ResourceLocation fallbackPool = config.targetFallbacks()
                            .getOrDefault(target, config.fallbackPool());
                    List<StructurePoolElement> candidates = Lists.newArrayList();
                    // Order matters: the primary pool's shuffled elements come before those of its
                    // own fallback pool, and `tryPlaceOne` takes the first clean fit it reaches.
                    candidates.addAll(filterUniques(pools.shuffled(fallbackPool, random), config, placedUniques));
                    candidates.addAll(filterUniques(
                            pools.shuffled(pools.fallbackOf(fallbackPool), random), config, placedUniques));

                    AttachResult outcome = tryPlaceOne(piece, parentJigsaw, candidates,
                            structureTemplateManager, random, pieces, liquidSettings, free,
                            deadEndForcedBoxes, forceConflictAttempts, abandonedForcedJoints);
                    // A forced placement still adds a piece, so it is counted in both `forced` and
                    // `placed`.
                    switch (outcome) {
                        case PLACED -> placed++;
                        case FORCED -> {
                            forced++;
                            placed++;
                        }
                        case NO_MATCH -> noMatch++;
                        case SKIPPED -> skipped++;
                        case DEFERRED -> {
                            // retried on a later pass
                        }
                    }
                }
            }

            // The loop ends early only when no connector was open. Passes in which nothing could
            // be placed keep running until `MAX_PASSES`, so deferred connectors get retried.
            if (openThisPass == 0) {
                break;
            }
        }

        // The last-resort phase runs even if the loop above left nothing open; in that case it
        // finds no unpaired connectors and returns 0.
        int lastResortForced = forceUnpairedAfterLayout(definition, pools, structureTemplateManager, pieces,
                placedUniques, random, liquidSettings, free, deadEndForcedBoxes, forceConflictAttempts,
                abandonedForcedJoints);
        forced += lastResortForced;
        placed += lastResortForced;

        // `remainingOpen` counts connectors after both phases, including any that were abandoned.
        int remainingOpen = JigsawConnectorScanner.countOpen(pieces, structureTemplateManager, random);
        EvteNiaDungeoning.LOGGER.info(
                "Dead-end fill for '{}': open={}, filled={}, forced={}, noMatch={}, skipped={}, remaining={}, pool={}",
                definition.id(), examined, placed, forced, noMatch, skipped, remainingOpen,
                config.fallbackPool());
    }

    /**
     * `PLACED` is a clean fit and `FORCED` a committed placement despite a conflict. `NO_MATCH`
     * means no candidate could attach, `DEFERRED` means try again on a later pass, and `SKIPPED`
     * means the connector has just been abandoned.
     */
    private enum AttachResult {
        PLACED,
        FORCED,
        NO_MATCH,
        DEFERRED,
        SKIPPED
    }

    /**
     * `finalPos` and `bounds` already include the vertical shift from
     * `enumeratePlacements`/`tryPlaceOne`, and `volume` is the ranking key for the smallest
     * choices.
     */
    private record PlacementCandidate(StructurePoolElement element, Rotation rotation,
            BlockPos finalPos, BoundingBox bounds, int groundDelta, int volume) {
    }

    /**
     * Ties an open connector to the piece that owns it, because `forceSmallest` needs the parent's
     * box, projection and ground delta.
     */
    private record UnpairedConnector(PoolElementStructurePiece piece,
            StructureTemplate.StructureBlockInfo jigsaw) {
    }

    /**
     * Last resolve pass: any connector still without a partner is forced to the smallest terminal
     * piece from its candidate pool.
     */
    private static int forceUnpairedAfterLayout(DungeonDefinition definition,
            DungeonJigsawGenerator.PoolResolver pools, StructureTemplateManager structureTemplateManager,
            List<PoolElementStructurePiece> pieces, Set<ResourceLocation> placedUniques, RandomSource random,
            LiquidSettings liquidSettings, MutableObject<VoxelShape> free,
            List<BoundingBox> deadEndForcedBoxes, Map<BlockPos, Integer> forceConflictAttempts,
            Set<BlockPos> abandonedForcedJoints) {
        DungeonJigsawConfig config = definition.jigsaw();
        int forced = 0;

        // Each pass re-collects open connectors, since pieces forced in the previous pass can pair
        // some of them.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            List<UnpairedConnector> unpaired = collectUnpaired(pieces, structureTemplateManager, random,
                    abandonedForcedJoints);
            if (unpaired.isEmpty()) {
                break;
            }

            int forcedThisPass = 0;
            for (UnpairedConnector entry : unpaired) {
                List<StructurePoolElement> candidates = deadEndCandidates(pools, config, placedUniques,
                        random, entry.jigsaw());
                AttachResult outcome = forceSmallest(entry.piece(), entry.jigsaw(), candidates,
                        structureTemplateManager, random, pieces, liquidSettings, free, deadEndForcedBoxes,
                        forceConflictAttempts, abandonedForcedJoints);
                // Both successful outcomes count toward the phase total.
                if (outcome == AttachResult.FORCED || outcome == AttachResult.PLACED) {
                    forced++;
                    forcedThisPass++;
                }
            }

            // A pass that forces nothing ends the phase. A connector that was only deferred in
            // that pass therefore stays open rather than reaching its abandonment count.
            if (forcedThisPass == 0) {
                break;
            }
        }

        if (forced > 0) {
            EvteNiaDungeoning.LOGGER.info("Final unpaired force-place for '{}': forced={}",
                    definition.id(), forced);
        }
        return forced;
    }

    /**
     * Applies the same open and not-abandoned filter as `fill`'s loop, but over the live list. It
     * only reads, so no copy is needed.
     */
    private static List<UnpairedConnector> collectUnpaired(List<PoolElementStructurePiece> pieces,
            StructureTemplateManager structureTemplateManager, RandomSource random,
            Set<BlockPos> abandonedForcedJoints) {
        Map<BlockPos, List<JigsawConnectorScanner.LocatedJigsaw>> index =
                JigsawConnectorScanner.index(pieces, structureTemplateManager, random);
        List<UnpairedConnector> unpaired = new ArrayList<>();
        for (PoolElementStructurePiece piece : pieces) {
            for (StructureTemplate.StructureBlockInfo parentJigsaw :
                    piece.getElement().getShuffledJigsawBlocks(structureTemplateManager, piece.getPosition(),
                            piece.getRotation(), random)) {
                if (abandonedForcedJoints.contains(parentJigsaw.pos())
                        || !JigsawConnectorScanner.isOpen(piece, parentJigsaw, index)) {
                    continue;
                }
                unpaired.add(new UnpairedConnector(piece, parentJigsaw));
            }
        }
        return unpaired;
    }

    /**
     * Builds candidates exactly as `fill` does: the target-specific or default fallback pool
     * first, then that pool's fallback, with unique templates removed from both.
     */
    private static List<StructurePoolElement> deadEndCandidates(DungeonJigsawGenerator.PoolResolver pools,
            DungeonJigsawConfig config, Set<ResourceLocation> placedUniques, RandomSource random,
            StructureTemplate.StructureBlockInfo parentJigsaw) {
        ResourceLocation target = readTarget(parentJigsaw);
        ResourceLocation fallbackPool = config.targetFallbacks()
                .getOrDefault(target, config.fallbackPool());
        List<StructurePoolElement> candidates = Lists.newArrayList();
        candidates.addAll(filterUniques(pools.shuffled(fallbackPool, random), config, placedUniques));
        candidates.addAll(filterUniques(
                pools.shuffled(pools.fallbackOf(fallbackPool), random), config, placedUniques));
        return candidates;
    }

    /**
     * Places the smallest volume terminal piece that does not overlap another forced dead-end;
     * overlapping placements only count as conflicts.
     */
    private static AttachResult forceSmallest(PoolElementStructurePiece parent,
            StructureTemplate.StructureBlockInfo parentJigsaw, List<StructurePoolElement> candidates,
            StructureTemplateManager structureTemplateManager, RandomSource random,
            List<PoolElementStructurePiece> pieces, LiquidSettings liquidSettings,
            MutableObject<VoxelShape> free, List<BoundingBox> deadEndForcedBoxes,
            Map<BlockPos, Integer> forceConflictAttempts, Set<BlockPos> abandonedForcedJoints) {
        // Unlike `tryPlaceOne`, this never consults the free shape; only boxes added by this class
        // count as conflicts. Candidates are ranked by volume with a strict less-than, so on a tie
        // the earlier one in shuffled order wins.
        PlacementCandidate bestClear = null;
        PlacementCandidate bestConflict = null;
        for (PlacementCandidate placement : enumeratePlacements(parent, parentJigsaw, candidates,
                structureTemplateManager, random)) {
            if (overlapsAny(placement.bounds(), deadEndForcedBoxes)) {
                if (bestConflict == null || placement.volume() < bestConflict.volume()) {
                    bestConflict = placement;
                }
                continue;
            }
            if (bestClear == null || placement.volume() < bestClear.volume()) {
                bestClear = placement;
            }
        }

        if (bestClear != null) {
            commitPlacement(structureTemplateManager, pieces, free, liquidSettings, bestClear);
            deadEndForcedBoxes.add(bestClear.bounds());
            EvteNiaDungeoning.LOGGER.debug("Forced dead-end after layout (volume={}) at {}",
                    bestClear.volume(), parentJigsaw.pos());
            return AttachResult.FORCED;
        }
        // A null here means no element in the list could attach to this connector at all.
        if (bestConflict == null) {
            return AttachResult.NO_MATCH;
        }

        // The counter is shared with `tryPlaceOne`, so phase-one attempts count too. With a limit
        // of 2, a fresh connector is deferred on its first conflict and abandoned on its second.
        int attempts = forceConflictAttempts.merge(parentJigsaw.pos(), 1, Integer::sum);
        if (attempts < MAX_FORCE_CONFLICT_ATTEMPTS) {
            return AttachResult.DEFERRED;
        }

        // Abandoned positions are excluded by `collectUnpaired` and by `fill`'s loop from then on.
        abandonedForcedJoints.add(parentJigsaw.pos());
        return AttachResult.SKIPPED;
    }

    private static List<PlacementCandidate> enumeratePlacements(PoolElementStructurePiece parent,
            StructureTemplate.StructureBlockInfo parentJigsaw, List<StructurePoolElement> candidates,
            StructureTemplateManager structureTemplateManager, RandomSource random) {
        BoundingBox parentBox = parent.getBoundingBox();
        int parentMinY = parentBox.minY();
        // `dest` is the block directly in front of the parent connector, where the child's
        // connector must sit.
        Direction direction = JigsawBlock.getFrontFacing(parentJigsaw.state());
        BlockPos dest = parentJigsaw.pos().relative(direction);
        // This is the parent connector's height above the parent's lowest block; for example, 63 −
        // 60 = 3.
        int deltaY = parentJigsaw.pos().getY() - parentMinY;
        boolean parentRigid = parent.getElement().getProjection() == StructureTemplatePool.Projection.RIGID;
        List<PlacementCandidate> results = new ArrayList<>();

        for (StructurePoolElement element : candidates) {
            // The `EmptyPoolElement` entry ends the scan: elements listed after it are never
            // tried.
            if (element == EmptyPoolElement.INSTANCE) {
                break;
            }
            for (Rotation rotation : Rotation.getShuffled(random)) {
                for (StructureTemplate.StructureBlockInfo childJigsaw : element.getShuffledJigsawBlocks(
                        structureTemplateManager, BlockPos.ZERO, rotation, random)) {
                    StructureTemplate.StructureBlockInfo resolvedChild = adaptDeadEndJigsaw(parentJigsaw,
                            childJigsaw);
                    if (resolvedChild == null) {
                        continue;
                    }
                    BlockPos childJigsawPos = resolvedChild.pos();
                    // This offsets the piece so its connector lands on `dest`. For example, dest
                    // (10,64,5) minus child connector (2,1,0) gives position (8,63,5).
                    BlockPos nextPos = dest.subtract(childJigsawPos);
                    BoundingBox nextBox = element.getBoundingBox(structureTemplateManager, nextPos, rotation);
                    boolean childRigid = element.getProjection() == StructureTemplatePool.Projection.RIGID;
                    // Continuing the example: deltaY 3, child connector y 1 and a horizontal
                    // facing (stepY 0) give 2. For two rigid pieces the target bottom is then
                    // parentMinY 60 + 2 = 62.
                    int surfaceDeltaY = deltaY - childJigsawPos.getY() + direction.getStepY();
                    int targetY = parentRigid && childRigid ? parentMinY + surfaceDeltaY : nextPos.getY();
                    // The box and the piece position are shifted by the same amount, so the box
                    // bottom lands on `targetY` and the two stay consistent.
                    int yDiff = targetY - nextBox.minY();
                    BoundingBox movedBox = nextBox.moved(0, yDiff, 0);
                    BlockPos elementPos = nextPos.offset(0, yDiff, 0);
                    // A rigid child's ground delta is derived from the parent's, less the height
                    // offset. A non-rigid child keeps its element's own value.
                    int groundLevelDelta = childRigid
                            ? parent.getGroundLevelDelta() - surfaceDeltaY
                            : element.getGroundLevelDelta();
                    // The volume is clamped to at least 1 and used only for ranking.
                    int volume = Math.max(1, movedBox.getXSpan() * movedBox.getYSpan()
                            * movedBox.getZSpan());
                    // Every adaptable connector in every rotation yields a candidate. No overlap
                    // test is done here; `forceSmallest` filters the results.
                    results.add(new PlacementCandidate(element, rotation, elementPos, movedBox,
                            groundLevelDelta, volume));
                }
            }
        }
        return results;
    }

    /**
     * Returns on the first placement that avoids this class's boxes and lies fully in free space,
     * so the result follows shuffled order, not size. Placements that stick out of free space are
     * kept only as a fallback, smallest volume first.
     */
    private static AttachResult tryPlaceOne(PoolElementStructurePiece parent,
            StructureTemplate.StructureBlockInfo parentJigsaw, List<StructurePoolElement> candidates,
            StructureTemplateManager structureTemplateManager, RandomSource random,
            List<PoolElementStructurePiece> pieces, LiquidSettings liquidSettings,
            MutableObject<VoxelShape> free, List<BoundingBox> deadEndForcedBoxes,
            Map<BlockPos, Integer> forceConflictAttempts, Set<BlockPos> abandonedForcedJoints) {
        BoundingBox parentBox = parent.getBoundingBox();
        int parentMinY = parentBox.minY();
        Direction direction = JigsawBlock.getFrontFacing(parentJigsaw.state());
        BlockPos dest = parentJigsaw.pos().relative(direction);
        int deltaY = parentJigsaw.pos().getY() - parentMinY;
        boolean parentRigid = parent.getElement().getProjection() == StructureTemplatePool.Projection.RIGID;

        PlacementCandidate smallestConflict = null;
        for (StructurePoolElement element : candidates) {
            if (element == EmptyPoolElement.INSTANCE) {
                break;
            }
            for (Rotation rotation : Rotation.getShuffled(random)) {
                for (StructureTemplate.StructureBlockInfo childJigsaw : element.getShuffledJigsawBlocks(
                        structureTemplateManager, BlockPos.ZERO, rotation, random)) {
                    StructureTemplate.StructureBlockInfo resolvedChild = adaptDeadEndJigsaw(parentJigsaw,
                            childJigsaw);
                    if (resolvedChild == null) {
                        continue;
                    }
                    BlockPos childJigsawPos = resolvedChild.pos();
                    BlockPos nextPos = dest.subtract(childJigsawPos);
                    BoundingBox nextBox = element.getBoundingBox(structureTemplateManager, nextPos, rotation);
                    boolean childRigid = element.getProjection() == StructureTemplatePool.Projection.RIGID;
                    int surfaceDeltaY = deltaY - childJigsawPos.getY() + direction.getStepY();
                    int targetY = parentRigid && childRigid ? parentMinY + surfaceDeltaY : nextPos.getY();
                    int yDiff = targetY - nextBox.minY();
                    BoundingBox movedBox = nextBox.moved(0, yDiff, 0);
                    BlockPos elementPos = nextPos.offset(0, yDiff, 0);
                    int groundLevelDelta = childRigid
                            ? parent.getGroundLevelDelta() - surfaceDeltaY
                            : element.getGroundLevelDelta();
                    int volume = Math.max(1, movedBox.getXSpan() * movedBox.getYSpan()
                            * movedBox.getZSpan());
                    PlacementCandidate placement = new PlacementCandidate(element, rotation, elementPos,
                            movedBox, groundLevelDelta, volume);

                    // Hitting a box added by this class rules a placement out completely; it is
                    // not even kept as a conflict fallback.
                    if (overlapsAny(movedBox, deadEndForcedBoxes)) {
                        continue;
                    }

                    // `ONLY_SECOND` is non-empty when part of the box lies outside free space,
                    // either inside an existing piece or beyond the limit. Shrinking by 0.25 stops
                    // mere face contact from counting: a box spanning x 0 to 5 is tested as 0.25
                    // to 4.75.
                    if (Shapes.joinIsNotEmpty(free.getValue(),
                            Shapes.create(AABB.of(movedBox).deflate(0.25)), BooleanOp.ONLY_SECOND)) {
                        if (smallestConflict == null || placement.volume() < smallestConflict.volume()) {
                            smallestConflict = placement;
                        }
                        continue;
                    }

                    // Recording the box in `deadEndForcedBoxes` keeps later placements in both
                    // phases off this piece.
                    commitPlacement(structureTemplateManager, pieces, free, liquidSettings, placement);
                    deadEndForcedBoxes.add(movedBox);
                    return AttachResult.PLACED;
                }
            }
        }

        // Reached only when no clean fit exists. The smallest placement that leaves free space is
        // committed anyway, and its box is reserved like any other.
        if (smallestConflict != null) {
            commitPlacement(structureTemplateManager, pieces, free, liquidSettings, smallestConflict);
            deadEndForcedBoxes.add(smallestConflict.bounds());
            EvteNiaDungeoning.LOGGER.debug("Forced smallest dead-end (volume={}) onto open connector",
                    smallestConflict.volume());
            return AttachResult.FORCED;
        }

        // At this point every attachable placement was blocked by an added box; if nothing can
        // attach at all, the connector is reported as `NO_MATCH` and is never counted toward
        // abandonment.
        if (!hasAttachable(candidates, parentJigsaw, structureTemplateManager, random)) {
            return AttachResult.NO_MATCH;
        }

        int attempts = forceConflictAttempts.merge(parentJigsaw.pos(), 1, Integer::sum);
        if (attempts < MAX_FORCE_CONFLICT_ATTEMPTS) {
            return AttachResult.DEFERRED;
        }

        abandonedForcedJoints.add(parentJigsaw.pos());
        EvteNiaDungeoning.LOGGER.debug("Skipped forced dead-end at {} after {} overlapping attempts",
                parentJigsaw.pos(), attempts);
        return AttachResult.SKIPPED;
    }

    /**
     * Removes the box from free space and appends the piece. Both are needed so that later
     * free-space checks and the connector index see the new piece.
     */
    private static void commitPlacement(StructureTemplateManager structureTemplateManager,
            List<PoolElementStructurePiece> pieces, MutableObject<VoxelShape> free,
            LiquidSettings liquidSettings, PlacementCandidate placement) {
        BoundingBox movedBox = placement.bounds();
        free.setValue(Shapes.joinUnoptimized(free.getValue(), Shapes.create(AABB.of(movedBox)),
                BooleanOp.ONLY_FIRST));
        pieces.add(new PoolElementStructurePiece(structureTemplateManager, placement.element(),
                placement.finalPos(), placement.groundDelta(), placement.rotation(), movedBox,
                liquidSettings));
    }

    /**
     * Repeats the connector-matching part of the scan without placing anything, stopping at the
     * `EmptyPoolElement` entry, so it agrees with the placement loops on which elements are
     * considered.
     */
    private static boolean hasAttachable(List<StructurePoolElement> candidates,
            StructureTemplate.StructureBlockInfo parentJigsaw,
            StructureTemplateManager structureTemplateManager, RandomSource random) {
        for (StructurePoolElement element : candidates) {
            if (element == EmptyPoolElement.INSTANCE) {
                break;
            }
            for (Rotation rotation : Rotation.getShuffled(random)) {
                for (StructureTemplate.StructureBlockInfo childJigsaw : element.getShuffledJigsawBlocks(
                        structureTemplateManager, BlockPos.ZERO, rotation, random)) {
                    if (adaptDeadEndJigsaw(parentJigsaw, childJigsaw) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * `BoundingBox.intersects` uses inclusive bounds, so boxes that share a face count as
     * overlapping here.
     */
    private static boolean overlapsAny(BoundingBox box, List<BoundingBox> others) {
        for (BoundingBox other : others) {
            if (box.intersects(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the child connector unchanged if it already pairs with the parent. Otherwise, a
     * dead-end child (empty or `minecraft:empty` target or pool) has its name rewritten to the
     * parent's target, and the result is returned only if it then passes `canAttach`. It returns
     * null when the child has no NBT, is not a dead end, or still fails to attach.
     */
    private static StructureTemplate.StructureBlockInfo adaptDeadEndJigsaw(
            StructureTemplate.StructureBlockInfo parentJigsaw,
            StructureTemplate.StructureBlockInfo childJigsaw) {
        if (JigsawBlock.canAttach(parentJigsaw, childJigsaw)) {
            return childJigsaw;
        }

        CompoundTag childNbt = childJigsaw.nbt();
        if (childNbt == null || parentJigsaw.nbt() == null) {
            return null;
        }
        String childTarget = childNbt.getString("target");
        String childPool = childNbt.getString("pool");
        boolean childIsDeadEnd = childTarget.isEmpty() || childTarget.equals("minecraft:empty")
                || childPool.isEmpty() || childPool.equals("minecraft:empty");
        if (!childIsDeadEnd) {
            return null;
        }

        // The rename is made on a copy, so the template's own tag stays untouched for other
        // placements.
        CompoundTag adjustedNbt = childNbt.copy();
        adjustedNbt.putString("name", parentJigsaw.nbt().getString("target"));
        StructureTemplate.StructureBlockInfo adjusted = new StructureTemplate.StructureBlockInfo(
                childJigsaw.pos(), childJigsaw.state(), adjustedNbt);
        // Renaming alone may not be enough, because `canAttach` also compares the connectors'
        // orientation and joint settings.
        return JigsawBlock.canAttach(parentJigsaw, adjusted) ? adjusted : null;
    }

    /**
     * Drops every element whose template location is listed in `uniqueTemplates`, whether or not
     * it has been placed yet; elements with no resolvable location pass through.
     */
    private static List<StructurePoolElement> filterUniques(List<StructurePoolElement> candidates,
            DungeonJigsawConfig config, Set<ResourceLocation> placedUniques) {
        List<StructurePoolElement> filtered = new ArrayList<>();
        for (StructurePoolElement element : candidates) {
            Optional<ResourceLocation> location = PoolElementLocations.locationOf(element);
            if (location.isPresent() && config.uniqueTemplates().contains(location.get())) {
                continue;
            }
            filtered.add(element);
        }
        return filtered;
    }

    /**
     * Throws if the connector has no NBT, and `parse` throws on a malformed target id, so callers
     * rely on every connector carrying a valid target.
     */
    private static ResourceLocation readTarget(StructureTemplate.StructureBlockInfo info) {
        CompoundTag nbt = Objects.requireNonNull(info.nbt());
        return ResourceLocation.parse(nbt.getString("target"));
    }
}
