/*
 * Builds and activates keystone gates. activateNearbyPortals hands the frame search to
 * DungeonPortalSupport.findFrameFromKeystone and fills whatever frame is found.
 * placeInactivePortalGate builds a standard gate in front of a player. matchStandardGate reads the
 * same STANDARD_HALF_WIDTH and STANDARD_HEIGHT, so a gate built here matches the standard check.
 */
package com.evtenia.dungeoning.portal;

import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.block.DungeonPortalFrameBlock;
import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.registry.ModBlocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Helpers for keystone-driven portal activation.
 */
public final class PortalActivationHelper {
    /** Matches {@link DungeonPortalSupport#matchStandardGate(LevelAccessor, BlockPos, Direction)} */
    public static final int STANDARD_HALF_WIDTH = 2;
    /**
     * matchStandardGate checks against these same values, so placed gates match the standard
     * check.
     */
    public static final int STANDARD_HEIGHT = 7;

    private PortalActivationHelper() {
    }

    /**
     * The radius is read from the loaded config on every call rather than cached.
     */
    public static int activationRadius() {
        return DungeonConfigLoader.get().portalActivationRadius();
    }

    /**
     * Finds and activates the portal associated with the placed keystone: the standard 5×7
     * gate when present, otherwise the first rectangular frame found around the keystone.
     *
     * @return the number of blocks turned into portal blocks
     */
    public static int activateNearbyPortals(ServerLevel level, BlockPos keystonePos, String dungeonId) {
        // The state is read back from the level, so the keystone must already be placed; any other
        // block makes the frame search return empty, and the result is 0.
        BlockState keystoneState = level.getBlockState(keystonePos);
        Optional<DungeonPortalSupport.FrameShape> frame =
                DungeonPortalSupport.findFrameFromKeystone(level, keystonePos, keystoneState);
        if (frame.isEmpty()) {
            return 0;
        }
        return DungeonPortalSupport.createAndActivatePortal(level, frame.get(), dungeonId);
    }

    /**
     * Builds a standard 5-wide, 7-tall gate two blocks in front of the player: a shell of
     * frame blocks with an unkeyed command-gate keystone at the bottom center, an empty
     * opening, and a polished deepslate wall directly behind it.
     */
    public static void placeInactivePortalGate(ServerLevel level, ServerPlayer player) {
        // A keystone facing opposite the player's direction gives a portal axis along right. For
        // example, a player facing north places a south-facing keystone, and the gate spans X, the
        // axis matchStandardGate expects.
        Direction towardPortal = player.getDirection();
        Direction keystoneFacing = towardPortal.getOpposite();
        Direction right = towardPortal.getClockWise();

        // origin is the bottom-centre block, two blocks ahead at the player's foot level.
        BlockPos origin = player.blockPosition().relative(towardPortal, 2);

        // Frame, keystone, portal and polished deepslate blocks in both the gate layer and the
        // wall layer behind it are cleared first, so the new gate does not join leftover pieces.
        clearGateFootprint(level, origin, towardPortal, right);

        for (int y = 0; y < STANDARD_HEIGHT; y++) {
            for (int x = -STANDARD_HALF_WIDTH; x <= STANDARD_HALF_WIDTH; x++) {
                BlockPos framePos = origin.relative(right, x).above(y);
                boolean edge = y == 0 || y == STANDARD_HEIGHT - 1
                        || x == -STANDARD_HALF_WIDTH || x == STANDARD_HALF_WIDTH;
                // The keystone takes the bottom-centre spot (x 0, y 0) that matchStandardGate
                // centres on, and it is placed without a key.
                boolean keystone = y == 0 && x == 0;

                if (keystone) {
                    level.setBlock(framePos,
                            ModBlocks.DUNGEON_KEYSTONE.get().defaultBlockState()
                                    .setValue(DungeonKeystoneBlock.FACING, keystoneFacing)
                                    .setValue(DungeonKeystoneBlock.HAS_KEY, false),
                            Block.UPDATE_ALL);
                    // Marking the keystone as a command gate is possible only if a keystone block
                    // entity exists after placement.
                    if (level.getBlockEntity(framePos) instanceof DungeonKeystoneBlockEntity be) {
                        be.setCommandGate(true);
                    }
                } else if (edge) {
                    level.setBlock(framePos,
                            ModBlocks.DUNGEON_PORTAL_FRAME.get().defaultBlockState()
                                    .setValue(DungeonPortalFrameBlock.FACING, keystoneFacing),
                            Block.UPDATE_ALL);
                } else {
                    // The 3×5 opening is set to air so that isReplaceableInterior accepts it
                    // later.
                    level.setBlock(framePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                // The wall is placed behind every one of the 35 positions, frame included, so it
                // forms a solid 5×7 layer one block farther from the player.
                BlockPos backPos = framePos.relative(towardPortal);
                level.setBlock(backPos, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static void clearGateFootprint(ServerLevel level, BlockPos origin, Direction towardPortal,
                                           Direction right) {
        for (int y = 0; y < STANDARD_HEIGHT; y++) {
            for (int x = -STANDARD_HALF_WIDTH; x <= STANDARD_HALF_WIDTH; x++) {
                BlockPos front = origin.relative(right, x).above(y);
                BlockPos back = front.relative(towardPortal);
                clearPortalRelated(level, front);
                clearPortalRelated(level, back);
            }
        }
    }

    private static void clearPortalRelated(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only gate-related blocks are removed; any other block in the footprint is left for the
        // placement loop to overwrite.
        if (DungeonPortalSupport.isFrame(state) || DungeonPortalSupport.isPortal(state)
                || state.is(Blocks.POLISHED_DEEPSLATE)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
