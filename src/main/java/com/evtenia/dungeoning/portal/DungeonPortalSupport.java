/*
 * Finds rectangular portal frames in a vertical plane around a keystone, fills them with portal
 * blocks, checks that filled portals are still whole, and removes them. findFrameFromKeystone
 * first tries matchStandardGate. If that fails it runs findFrameInPlane on the axis perpendicular
 * to the keystone's facing, and then on the other horizontal axis. The FrameShape it returns goes
 * to createAndActivatePortal, which places active portal blocks bound to a dungeon id. The removal
 * methods and isPortalFrameComplete all use collectConnectedPortals, a flood fill over same-axis
 * portal blocks. No state is kept between calls; every method reads and writes only the level
 * passed in.
 */
package com.evtenia.dungeoning.portal;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.block.DungeonPortalBlock;
import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.evtenia.dungeoning.block.entity.DungeonPortalBlockEntity;
import com.evtenia.dungeoning.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Geometry helpers for dungeon portal frames.
 *
 * <p>A keystone sits in the bottom frame row. Frames are searched as a standard 5×7 gate
 * centered on the keystone first, then as a rectangle grown along the keystone's row and
 * upward, with an interior of {@code MIN_WIDTH..MAX_WIDTH} by {@code MIN_HEIGHT..MAX_HEIGHT}.</p>
 */
public final class DungeonPortalSupport {
    /** Inner opening width (excludes frame columns). */
    private static final int MIN_WIDTH = 2;
    private static final int MAX_WIDTH = 21;
    /** Inner opening height (excludes bottom and top frame rows). */
    private static final int MIN_HEIGHT = 3;
    /**
     * The size limits also cap collectConnectedPortals at MAX_WIDTH * MAX_HEIGHT = 441 blocks, the
     * largest interior a frame may have.
     */
    private static final int MAX_HEIGHT = 21;

    private DungeonPortalSupport() {
    }

    /**
     * The keystone counts as frame, so it can stand in the bottom row or in any other ring
     * position the checks look at.
     */
    public static boolean isFrame(BlockState state) {
        return state.is(ModBlocks.DUNGEON_PORTAL_FRAME.get())
                || state.is(ModBlocks.DUNGEON_KEYSTONE.get());
    }

    public static boolean isPortal(BlockState state) {
        return state.is(ModBlocks.DUNGEON_PORTAL.get());
    }

    /**
     * True when the block may be replaced to carve the portal opening: air, portal blocks,
     * replaceable blocks, or any non-frame block that does not block motion.
     */
    public static boolean isReplaceableInterior(BlockState state) {
        // The checks run in order, so a portal block or a block that canBeReplaced() is accepted
        // before the frame test; refilling an already active gate is therefore allowed.
        if (state.isAir() || isPortal(state) || state.canBeReplaced()) {
            return true;
        }
        // Frame and keystone blocks are always rejected, even if they would pass the motion test
        // below, so a frame block is never carved out of the opening.
        if (isFrame(state)) {
            return false;
        }
        // Any other block counts as open only when it does not block motion.
        return !state.blocksMotion();
    }

    /**
     * These are the four in-plane neighbours used by the flood fill. For axis X the plane is X–Y,
     * so east/west plus up/down; any other axis value gets north/south.
     */
    public static Direction[] planeDirections(Direction.Axis axis) {
        return axis == Direction.Axis.X
                ? new Direction[]{Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN}
                : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN};
    }

    /** Portal plane axis perpendicular to the keystone's facing. */
    public static Direction.Axis portalAxisForKeystoneFacing(Direction facing) {
        // A keystone facing north or south (Z axis) gives a portal spanning X; facing east or west
        // gives one spanning Z, so the opening lies across the keystone's facing.
        return facing.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * Frame footprint in a vertical plane: bottom/top frame rows span {@code minA..maxA};
     * the interior portal blocks occupy columns {@code minA+1..maxA-1} and rows
     * {@code bottomY+1..topY-1}.
     */
    public record FrameShape(
            Direction.Axis axis, int fixed,
            int minA, int maxA,
            int bottomY, int topY) {
        /**
         * Frame columns are excluded, e.g. minA 98 and maxA 102 give an interior width of 3.
         */
        public int interiorWidth() {
            return maxA - minA - 1;
        }

        /**
         * Frame rows are excluded, e.g. bottomY 64 and topY 70 give an interior height of 5.
         */
        public int interiorHeight() {
            return topY - bottomY - 1;
        }

        /**
         * The in-plane coordinate a becomes X when the axis is X and Z otherwise; fixed fills the
         * other horizontal coordinate.
         */
        public BlockPos pos(int a, int y) {
            return axis == Direction.Axis.X
                    ? new BlockPos(a, y, fixed)
                    : new BlockPos(fixed, y, a);
        }
    }

    /**
     * Finds a valid frame for the keystone, trying the standard 5×7 gate first,
     * then a grown rectangle in the preferred plane and finally in the other plane.
     */
    public static Optional<FrameShape> findFrameFromKeystone(LevelAccessor level,
                                                             BlockPos keystonePos,
                                                             BlockState keystoneState) {
        // A state that is not a keystone returns empty without reading the level at all.
        if (!keystoneState.is(ModBlocks.DUNGEON_KEYSTONE.get())) {
            return Optional.empty();
        }
        Direction facing = keystoneState.getValue(DungeonKeystoneBlock.FACING);
        boolean preferStandard = level.getBlockEntity(keystonePos) instanceof DungeonKeystoneBlockEntity keystone
                && keystone.isCommandGate();
        // The standard gate is checked only in the preferred plane and wins over any grown
        // rectangle found later.
        Optional<FrameShape> standard = matchStandardGate(level, keystonePos, facing);
        if (standard.isPresent()) {
            return standard;
        }

        Direction.Axis preferred = portalAxisForKeystoneFacing(facing);
        // Do not pre-check the keystone block: the keystone itself is part of the frame.
        Optional<FrameShape> match = findFrameInPlane(level, keystonePos, preferred);
        if (match.isPresent()) {
            return match;
        }
        // Trying the other horizontal plane lets a keystone whose facing lies along the frame
        // still find it.
        Direction.Axis other = preferred == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        Optional<FrameShape> fallback = findFrameInPlane(level, keystonePos, other);
        if (fallback.isEmpty()) {
            // The warning is logged only when all three searches fail.
            EvteNiaDungeoning.LOGGER.warn(
                    "No portal frame at {} facing {} (tried standard 5x7, then axis {} then {})",
                    keystonePos, facing, preferred, other);
        }
        return fallback;
    }

    /**
     * Checks for a standard gate: keystone centered horizontally on the floor row,
     * full 5×7 outer frame present, and the inner 3×5 opening replaceable.
     */
    public static Optional<FrameShape> matchStandardGate(LevelAccessor level, BlockPos keystonePos,
                                                          Direction keystoneFacing) {
        Direction.Axis axis = portalAxisForKeystoneFacing(keystoneFacing);
        // fixed is the horizontal coordinate that stays constant across the gate plane; keyA is
        // the keystone's position along the plane.
        int fixed = axis == Direction.Axis.X ? keystonePos.getZ() : keystonePos.getX();
        int keyA = axis == Direction.Axis.X ? keystonePos.getX() : keystonePos.getZ();
        int bottomY = keystonePos.getY();
        int half = PortalActivationHelper.STANDARD_HALF_WIDTH;
        int minA = keyA - half;
        int maxA = keyA + half;
        // For a keystone at a = 100, y = 64 this gives columns 98..102 and rows 64..70, so the
        // frame is 5 wide and 7 tall around a 3×5 opening.
        int topY = bottomY + PortalActivationHelper.STANDARD_HEIGHT - 1;

        // The bottom row includes the keystone's own position, which passes because isFrame
        // accepts the keystone.
        for (int a = minA; a <= maxA; a++) {
            if (!isFrame(level.getBlockState(pos(axis, a, bottomY, fixed)))) {
                return Optional.empty();
            }
            if (!isFrame(level.getBlockState(pos(axis, a, topY, fixed)))) {
                return Optional.empty();
            }
        }
        // Each middle row needs frame at both ends and an open block in every column between them.
        for (int y = bottomY + 1; y <= topY - 1; y++) {
            if (!isFrame(level.getBlockState(pos(axis, minA, y, fixed)))) {
                return Optional.empty();
            }
            if (!isFrame(level.getBlockState(pos(axis, maxA, y, fixed)))) {
                return Optional.empty();
            }
            for (int a = minA + 1; a <= maxA - 1; a++) {
                if (!isReplaceableInterior(level.getBlockState(pos(axis, a, y, fixed)))) {
                    return Optional.empty();
                }
            }
        }

        FrameShape shape = new FrameShape(axis, fixed, minA, maxA, bottomY, topY);
        // A 3×5 interior already exceeds MIN_WIDTH 2 and MIN_HEIGHT 3, so this only rejects a gate
        // if the shared gate constants are made smaller.
        if (shape.interiorWidth() < MIN_WIDTH || shape.interiorHeight() < MIN_HEIGHT) {
            return Optional.empty();
        }
        return Optional.of(shape);
    }

    private static Optional<FrameShape> findFrameInPlane(LevelAccessor level,
                                                         BlockPos keystonePos,
                                                         Direction.Axis axis) {
        int fixed = axis == Direction.Axis.X ? keystonePos.getZ() : keystonePos.getX();
        int keyA = axis == Direction.Axis.X ? keystonePos.getX() : keystonePos.getZ();
        int bottomY = keystonePos.getY();

        // The method walks outward along the bottom row from the keystone in both directions while
        // blocks are frame, taking the longest unbroken run as the outer width.
        int minA = keyA;
        while (isFrame(level.getBlockState(pos(axis, minA - 1, bottomY, fixed)))) {
            minA--;
            // Stops a run of frame blocks longer than MAX_WIDTH + 1 on one side (a keystone in the
            // corner of the widest frame) from being scanned further.
            if (keyA - minA > MAX_WIDTH + 1) {
                return Optional.empty();
            }
        }
        int maxA = keyA;
        while (isFrame(level.getBlockState(pos(axis, maxA + 1, bottomY, fixed)))) {
            maxA++;
            if (maxA - keyA > MAX_WIDTH + 1) {
                return Optional.empty();
            }
        }
        // For example, minA 98 and maxA 103 give an outer width of 6 and an interior of 4, which
        // lies within 2..21.
        int outerWidth = maxA - minA + 1;
        int interiorWidth = outerWidth - 2;
        if (interiorWidth < MIN_WIDTH || interiorWidth > MAX_WIDTH) {
            return Optional.empty();
        }
        for (int a = minA; a <= maxA; a++) {
            if (!isFrame(level.getBlockState(pos(axis, a, bottomY, fixed)))) {
                return Optional.empty();
            }
        }

        // Grow interior upward until a full top frame row with framed sides and a clear opening appears.
        int topY = -1;
        // Heights are tried from smallest to largest and the first one that works is taken. For
        // bottomY 64 and height 3 the top row is 68 and rows 65..67 are checked for sides and
        // opening. A full frame row lower down makes every taller candidate fail, because that row
        // would then count as interior and frame blocks are never open.
        for (int height = MIN_HEIGHT; height <= MAX_HEIGHT; height++) {
            int candidateTop = bottomY + height + 1;
            if (!hasFullFrameRow(level, axis, fixed, minA, maxA, candidateTop)) {
                continue;
            }
            if (!sidesAreFrames(level, axis, fixed, minA, maxA, bottomY + 1, candidateTop - 1)) {
                continue;
            }
            if (!interiorIsReplaceable(level, axis, fixed, minA, maxA, bottomY + 1, candidateTop - 1)) {
                continue;
            }
            topY = candidateTop;
            break;
        }
        // -1 stays in place only when no height from 3 to 21 produced a complete frame.
        if (topY < 0) {
            return Optional.empty();
        }

        FrameShape shape = new FrameShape(axis, fixed, minA, maxA, bottomY, topY);
        // interiorHeight equals the loop's height, so this repeats the 3..21 bound already applied
        // by the loop.
        if (shape.interiorHeight() < MIN_HEIGHT || shape.interiorHeight() > MAX_HEIGHT) {
            return Optional.empty();
        }
        return Optional.of(shape);
    }

    private static boolean hasFullFrameRow(LevelAccessor level, Direction.Axis axis,
                                           int fixed, int minA, int maxA, int y) {
        // The row includes both corner columns, so the top corners must be frame as well.
        for (int a = minA; a <= maxA; a++) {
            if (!isFrame(level.getBlockState(pos(axis, a, y, fixed)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sidesAreFrames(LevelAccessor level, Direction.Axis axis,
                                          int fixed, int minA, int maxA, int minY, int maxY) {
        // Only the two end columns are checked, over the interior rows; corners are left to the
        // row checks.
        for (int y = minY; y <= maxY; y++) {
            if (!isFrame(level.getBlockState(pos(axis, minA, y, fixed)))) {
                return false;
            }
            if (!isFrame(level.getBlockState(pos(axis, maxA, y, fixed)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean interiorIsReplaceable(LevelAccessor level, Direction.Axis axis,
                                                 int fixed, int minA, int maxA,
                                                 int minY, int maxY) {
        for (int y = minY; y <= maxY; y++) {
            // Columns minA and maxA are the frame sides, so only the strictly inner columns are
            // tested.
            for (int a = minA + 1; a <= maxA - 1; a++) {
                if (!isReplaceableInterior(level.getBlockState(pos(axis, a, y, fixed)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This uses the same coordinate mapping as FrameShape.pos, for code that has no shape yet.
     */
    private static BlockPos pos(Direction.Axis axis, int a, int y, int fixed) {
        return axis == Direction.Axis.X
                ? new BlockPos(a, y, fixed)
                : new BlockPos(fixed, y, a);
    }

    /**
     * Fills the frame interior with active portal blocks bound to the given dungeon.
     *
     * @return number of portal blocks placed
     */
    public static int createAndActivatePortal(ServerLevel level, FrameShape shape, String dungeonId) {
        int created = 0;
        // One state, with the frame's axis and ACTIVE set to true, is built once and reused for
        // every interior block.
        BlockState portalState = ModBlocks.DUNGEON_PORTAL.get()
                .defaultBlockState()
                .setValue(DungeonPortalBlock.AXIS, shape.axis())
                .setValue(DungeonPortalBlock.ACTIVE, true);
        for (int y = shape.bottomY() + 1; y <= shape.topY() - 1; y++) {
            for (int a = shape.minA() + 1; a <= shape.maxA() - 1; a++) {
                BlockPos portalPos = shape.pos(a, y);
                // Each placement replaces whatever open block was there, with full block updates.
                level.setBlock(portalPos, portalState, Block.UPDATE_ALL);
                // The block entity is read after placement, so the dungeon id is bound only when
                // the new block has a DungeonPortalBlockEntity; the count rises either way.
                if (level.getBlockEntity(portalPos) instanceof DungeonPortalBlockEntity portal) {
                    portal.setBoundDungeonId(dungeonId);
                }
                created++;
            }
        }
        return created;
    }

    /**
     * Validates a connected filled portal region: a full rectangle of {@link ModBlocks#DUNGEON_PORTAL}
     * on the given axis, fully enclosed by a ring of keystone/frame blocks.
     */
    public static boolean isPortalFrameComplete(LevelAccessor level, BlockPos pos, Direction.Axis axis) {
        // The flood fill starts at pos, so an empty set means pos is not a portal block.
        Set<BlockPos> portals = collectConnectedPortals(level, pos, axis);
        if (portals.isEmpty()) {
            return false;
        }

        int minA = Integer.MAX_VALUE;
        int maxA = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        // The plane's fixed coordinate is taken from pos, and every collected block must share it.
        int fixed = axis == Direction.Axis.X ? pos.getZ() : pos.getX();
        for (BlockPos portal : portals) {
            int a = axis == Direction.Axis.X ? portal.getX() : portal.getZ();
            minA = Math.min(minA, a);
            maxA = Math.max(maxA, a);
            minY = Math.min(minY, portal.getY());
            maxY = Math.max(maxY, portal.getY());
            int portalFixed = axis == Direction.Axis.X ? portal.getZ() : portal.getX();
            if (portalFixed != fixed) {
                return false;
            }
        }

        // These are the dimensions of the bounding box around the collected blocks.
        int width = maxA - minA + 1;
        int height = maxY - minY + 1;
        if (width < MIN_WIDTH || height < MIN_HEIGHT || width > MAX_WIDTH || height > MAX_HEIGHT) {
            return false;
        }
        // The count must equal the box area, so holes or odd shapes fail; a 3×5 box needs exactly
        // 15 blocks. A fill truncated at 442 blocks can never pass, since a 21×21 box holds only
        // 441.
        if (portals.size() != width * height) {
            return false;
        }

        // The box is widened by one on every side; this ring, corners included, must be frame, and
        // every cell inside must be a portal on the same axis.
        for (int a = minA - 1; a <= maxA + 1; a++) {
            for (int y = minY - 1; y <= maxY + 1; y++) {
                boolean onOuterRing = a == minA - 1 || a == maxA + 1 || y == minY - 1 || y == maxY + 1;
                BlockPos check = pos(axis, a, y, fixed);
                BlockState state = level.getBlockState(check);
                if (onOuterRing) {
                    if (!isFrame(state)) {
                        return false;
                    }
                } else {
                    if (!isPortal(state) || state.getValue(DungeonPortalBlock.AXIS) != axis) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Breaks every portal block connected to {@code start} along its axis plane.
     */
    public static void breakConnectedPortals(Level level, BlockPos start) {
        // Block changes are made only on the server side.
        if (level.isClientSide) {
            return;
        }
        BlockState startState = level.getBlockState(start);
        if (!isPortal(startState)) {
            return;
        }
        // The start block's own axis picks the plane, so connected portals on the perpendicular
        // axis are left in place.
        Direction.Axis axis = startState.getValue(DungeonPortalBlock.AXIS);
        Set<BlockPos> portals = collectConnectedPortals(level, start, axis);
        for (BlockPos portal : portals) {
            // Each position is read again, so only blocks that are still portal are set to air.
            if (isPortal(level.getBlockState(portal))) {
                level.setBlock(portal, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Destroys any portal blocks around the keystone, then clears the stored key
     * (or resets {@code HAS_KEY} when there is no block entity).
     */
    public static void deactivateGateAtKeystone(ServerLevel level, BlockPos keystonePos) {
        BlockState keystoneState = level.getBlockState(keystonePos);
        if (!keystoneState.is(ModBlocks.DUNGEON_KEYSTONE.get())) {
            return;
        }
        // Only portal clusters touching one of the keystone's 26 neighbours are broken; the frame
        // is not searched again.
        breakPortalsNearRemovedFrame(level, keystonePos);
        if (level.getBlockEntity(keystonePos) instanceof DungeonKeystoneBlockEntity keystone) {
            // With a block entity present, clearing the key is left to clearKey; otherwise the
            // HAS_KEY property is set to false directly.
            keystone.clearKey();
        } else if (keystoneState.hasProperty(DungeonKeystoneBlock.HAS_KEY)) {
            level.setBlock(keystonePos,
                    keystoneState.setValue(DungeonKeystoneBlock.HAS_KEY, false),
                    Block.UPDATE_ALL);
        }
    }

    /**
     * Finds the closest keystone within {@code radius} of {@code portalPos} that still holds a key,
     * optionally constrained to a specific dungeon id.
     */
    public static Optional<BlockPos> findNearbyKeystone(LevelAccessor level,
                                                        BlockPos portalPos,
                                                        @Nullable String expectedDungeonId) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The radius is fixed here, so the scan covers a 17×17×17 cube of 4913 positions around
        // portalPos.
        final int radius = 8;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(portalPos.getX() + dx, portalPos.getY() + dy, portalPos.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (!state.is(ModBlocks.DUNGEON_KEYSTONE.get())) {
                        continue;
                    }
                    // A keystone block with no matching block entity is skipped, since its key and
                    // id cannot be read.
                    if (!(level.getBlockEntity(cursor) instanceof DungeonKeystoneBlockEntity keystone)) {
                        continue;
                    }
                    if (!keystone.hasKey()) {
                        continue;
                    }
                    // A null expected id accepts a keystone of any dungeon.
                    if (expectedDungeonId != null && !expectedDungeonId.equals(keystone.dungeonId())) {
                        continue;
                    }
                    // Distances are squared, which keeps the same ordering without a square root.
                    // The strict less-than keeps the first keystone found on a tie, scanning dx,
                    // then dy, then dz in ascending order.
                    double dist = portalPos.distSqr(cursor);
                    if (dist < bestDist) {
                        bestDist = dist;
                        // The cursor keeps being moved, so an immutable copy is stored.
                        best = cursor.immutable();
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Removes every portal cluster touching any of the 26 blocks around a frame block
     * that was just removed.
     */
    public static void breakPortalsNearRemovedFrame(Level level, BlockPos framePos) {
        if (level.isClientSide) {
            return;
        }
        Set<BlockPos> seeds = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // All 26 neighbours are checked, diagonals included, so a portal touching the removed
        // block only at an edge or corner still seeds removal.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    cursor.set(framePos.getX() + dx, framePos.getY() + dy, framePos.getZ() + dz);
                    if (isPortal(level.getBlockState(cursor))) {
                        seeds.add(cursor.immutable());
                    }
                }
            }
        }
        // alreadyCleared keeps several seeds in the same cluster from flooding it more than once.
        Set<BlockPos> alreadyCleared = new HashSet<>();
        for (BlockPos seed : seeds) {
            if (alreadyCleared.contains(seed) || !isPortal(level.getBlockState(seed))) {
                continue;
            }
            // Each seed's own axis decides its cluster, so portals of either orientation next to
            // the removed block are cleared.
            Direction.Axis axis = level.getBlockState(seed).getValue(DungeonPortalBlock.AXIS);
            Set<BlockPos> cluster = collectConnectedPortals(level, seed, axis);
            alreadyCleared.addAll(cluster);
            for (BlockPos portal : cluster) {
                if (isPortal(level.getBlockState(portal))) {
                    level.setBlock(portal, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /** All portal blocks connected to {@code start} in the given portal plane. */
    private static Set<BlockPos> collectConnectedPortals(LevelAccessor level, BlockPos start,
                                                         Direction.Axis axis) {
        Set<BlockPos> found = new HashSet<>();
        // A non-portal start gives an empty set. A portal start is included whatever its axis;
        // only its neighbours must match.
        if (!isPortal(level.getBlockState(start))) {
            return found;
        }
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        found.add(start.immutable());
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (Direction direction : planeDirections(axis)) {
                BlockPos next = current.relative(direction);
                // Positions already found are skipped before the block state is read, which bounds
                // the fill to one visit per block.
                if (found.contains(next)) {
                    continue;
                }
                BlockState state = level.getBlockState(next);
                // Only portal blocks with the same axis join, so perpendicular portals that touch
                // are kept as separate clusters.
                if (isPortal(state) && state.getValue(DungeonPortalBlock.AXIS) == axis) {
                    found.add(next);
                    queue.add(next);
                    // The fill stops once it holds more than 441 blocks and returns that partial
                    // set of 442; callers still clear or reject what was found.
                    if (found.size() > MAX_WIDTH * MAX_HEIGHT) {
                        return found;
                    }
                }
            }
        }
        return found;
    }
}
