/*
 * Plans a dungeon from jigsaw template pools, following the game's jigsaw structure logic, and
 * then builds it in a server level. buildLayout anchors a start piece so that its named jigsaw
 * sits on the origin. It then grows children through Placer's priority queue, and each new piece
 * carves its box out of a free-space shape bounded by maxDistanceFromCenter. After growth it
 * checks depth, force-attaches any declared unique templates still missing (pruning deep pieces
 * when needed), and hands the pieces to the dead-end filler. generate retries with fresh seeds and
 * passes the first successful layout to placeLayout, which loads chunks, places pieces, collects
 * event markers and finds a player spawn. The pieces list, depth map and placed-uniques set are
 * mutated in place by each stage in turn.
 */
package com.evtenia.dungeoning.jigsaw;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.block.DungeonPlayerSpawnBlock;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.config.DungeonJigsawConfig;
import com.evtenia.dungeoning.config.DungeonSpawnPoint;
import com.evtenia.dungeoning.event.DungeonEventMarkerProcessor;
import com.evtenia.dungeoning.event.RuntimeEventMarkerStore;
import com.evtenia.dungeoning.registry.ModBlocks;
import com.evtenia.dungeoning.schematic.SchematicChunkLoader;
import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;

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
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.Pools;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.SequencedPriorityIterator;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Static-engine style jigsaw generation (mirrors {@link net.minecraft.world.level.levelgen.structure.structures.JigsawStructure}).
 */
public final class DungeonJigsawGenerator {

	private DungeonJigsawGenerator() {
	}

	/**
	 * Outcome of generate: on success instance is set and failureReason is null; on failure the
	 * reverse holds.
	 */
	public record GenerationResult(boolean success, DungeonInstance instance, String failureReason) {
		public static GenerationResult ok(DungeonInstance instance) {
			return new GenerationResult(true, instance, null);
		}

		public static GenerationResult fail(String reason) {
			return new GenerationResult(false, null, reason);
		}
	}

	/** Result of planning piece positions. */
	public record LayoutResult(
			boolean success,
			List<PoolElementStructurePiece> pieces,
			Map<PoolElementStructurePiece, Integer> pieceDepths,
			Set<ResourceLocation> placedUniques,
			long seed,
			String failureReason) {
		public static LayoutResult ok(
				List<PoolElementStructurePiece> pieces,
				Map<PoolElementStructurePiece, Integer> pieceDepths,
				Set<ResourceLocation> placedUniques,
				long seed) {
			return new LayoutResult(true, pieces, pieceDepths, placedUniques, seed, null);
		}

		/**
		 * A failed layout carries empty immutable collections and seed 0, so callers must check
		 * success before reading them.
		 */
		public static LayoutResult fail(String reason) {
			return new LayoutResult(false, List.of(), Map.of(), Set.of(), 0L, reason);
		}
	}

	/** Build layout without touching the world. */
	public static LayoutResult buildLayout(ServerLevel level, DungeonDefinition definition, long seed) {
		return buildLayout(level, definition, seed, definition.placementOrigin());
	}

	public static LayoutResult buildLayout(ServerLevel level, DungeonDefinition definition, long seed, BlockPos origin) {
		// A missing pack is reported as a failure, not thrown; templates are injected into the
		// server before any pool or template lookup below.
		DungeonPackLoader.DungeonPack pack = DungeonPackLoader.get(definition.id());
		if (pack == null) {
			return LayoutResult.fail("Jigsaw pack not loaded for " + definition.id());
		}
		DungeonPackLoader.injectTemplatesForDungeon(level.getServer(), definition.id());

		DungeonJigsawConfig config = definition.jigsaw();
		// Every random choice in the layout draws from this one source; the seed is returned in
		// the result so placeLayout can recreate the source.
		RandomSource random = RandomSource.create(seed);
		PoolResolver pools = new PoolResolver(pack, level.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL));
		StructureTemplateManager templates = level.getStructureManager();
		ChunkGenerator chunkGenerator = level.getChunkSource().getGenerator();

		// A missing or empty custom pool yields a one-element list holding EmptyPoolElement, which
		// passes this check but is skipped in the loop, ending in the "No starting jigsaw" failure
		// instead.
		List<StructurePoolElement> startTemplates = pools.shuffled(config.startPool(), random);
		if (startTemplates.isEmpty()) {
			return LayoutResult.fail("Start pool empty: " + config.startPool());
		}

		StructurePoolElement startElement = null;
		BlockPos startPos = origin;
		Rotation startRotation = Rotation.NONE;
		BoundingBox startBox = null;
		// Takes the first template and rotation, both in shuffled order, that has a jigsaw named
		// startJigsawName.
		for (StructurePoolElement candidate : startTemplates) {
			if (candidate == EmptyPoolElement.INSTANCE) {
				continue;
			}
			for (Rotation rotation : Rotation.getShuffled(random)) {
				Optional<BlockPos> named = findNamedJigsaw(candidate, config.startJigsawName(), origin, rotation, templates, random);
				if (named.isEmpty()) {
					continue;
				}
				// Jigsaws are located with the piece placed at origin, so shifting the piece back
				// by the offset puts the named jigsaw exactly on origin. Example: origin
				// (100,64,100) with the jigsaw found at (103,65,101) gives delta (3,1,1) and
				// piecePos (97,63,99).
				Vec3i delta = named.get().subtract(origin);
				BlockPos piecePos = origin.subtract(delta);
				BoundingBox box = candidate.getBoundingBox(templates, piecePos, rotation);
				startElement = candidate;
				startPos = piecePos;
				startRotation = rotation;
				startBox = box;
				break;
			}
			if (startElement != null) {
				break;
			}
		}

		// startBox is set together with startElement, so this fails exactly when no template in
		// any rotation had the named jigsaw.
		if (startElement == null || startBox == null) {
			return LayoutResult.fail("No starting jigsaw '" + config.startJigsawName() + "' in pool " + config.startPool());
		}

		LiquidSettings liquidSettings = JigsawStructure.DEFAULT_LIQUID_SETTINGS;
		PoolElementStructurePiece startPiece = new PoolElementStructurePiece(
				templates, startElement, startPos, startElement.getGroundLevelDelta(), startRotation, startBox, liquidSettings);

		List<PoolElementStructurePiece> pieces = new ArrayList<>();
		pieces.add(startPiece);
		Map<PoolElementStructurePiece, Integer> pieceDepths = new HashMap<>();
		// Depth counts jigsaw steps from the start piece at 0; the size limit, the unique band and
		// pruning all read these values.
		pieceDepths.put(startPiece, 0);
		Set<ResourceLocation> placedUniques = new HashSet<>();
		// The start piece counts toward placedUniques when its template is a declared unique.
		noteUnique(startElement, config, placedUniques);

		// The limit is a column spanning the full build height; the +1 on the upper bounds
		// includes the block at origin plus maxDistanceFromCenter. Example: origin x 0 and
		// distance 80 give x from -80 up to 81, 161 blocks wide.
		AABB limit = new AABB(
				origin.getX() - config.maxDistanceFromCenter(),
				level.getMinBuildHeight(),
				origin.getZ() - config.maxDistanceFromCenter(),
				origin.getX() + config.maxDistanceFromCenter() + 1,
				level.getMaxBuildHeight(),
				origin.getZ() + config.maxDistanceFromCenter() + 1);
		// Free space is the limit minus the start piece's box, so no child can overlap the start.
		VoxelShape free = Shapes.join(Shapes.create(limit), Shapes.create(AABB.of(startBox)), BooleanOp.ONLY_FIRST);

		Placer placer = new Placer(pools, config, templates, pieces, pieceDepths, random, placedUniques);
		// Children of the start piece are attached directly; every placed child is queued with its
		// depth and the free-space holder it was checked against, and the loop below drains that
		// queue.
		placer.tryPlacingChildren(startPiece, new MutableObject<>(free), 0, liquidSettings);

		while (placer.placing.hasNext()) {
			PieceState state = placer.placing.next();
			placer.tryPlacingChildren(state.piece(), state.free(), state.depth(), liquidSettings);
		}

		// orElse(0) covers an empty depth map.
		int maxDepthReached = pieceDepths.values().stream().mapToInt(Integer::intValue).max().orElse(0);
		// A layout that never reached uniqueMinDepth fails here, before any force-placement or
		// pruning is tried.
		String shallowFailure = checkGrowthReachedUniqueBand(config, placedUniques, pieces.size(), maxDepthReached);
		if (shallowFailure != null) {
			return LayoutResult.fail(shallowFailure);
		}

		// Force-placement may add and remove pieces in the shared list, map and set before the
		// filler sees them.
		String uniqueFailure = forcePlaceMissingUniques(
				level, definition, origin, pools, templates, pieces, pieceDepths, placedUniques, random, liquidSettings);
		if (uniqueFailure != null) {
			return LayoutResult.fail(uniqueFailure);
		}

		// The filler receives the same collections; nothing it returns is checked here.
		DungeonDeadEndFiller.fill(
				level, definition, origin, pools, templates, chunkGenerator, pieces, placedUniques, random, liquidSettings);

		return LayoutResult.ok(pieces, pieceDepths, placedUniques, seed);
	}

	public static GenerationResult generate(ServerLevel level, DungeonDefinition definition) {
		return generate(level, definition, definition.placementOrigin(), definition.id());
	}

	public static GenerationResult generate(
			ServerLevel level,
			DungeonDefinition definition,
			BlockPos origin,
			String instanceId) {
		int maxAttempts = 12;
		LayoutResult layout = null;
		// Each attempt draws a new seed from the level's random source, so retries differ. Only
		// layout failures are retried: a placeLayout failure is returned as is.
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			long seed = level.getRandom().nextLong();
			layout = buildLayout(level, definition, seed, origin);
			if (layout.success()) {
				return placeLayout(level, definition, layout, origin, instanceId);
			}
			EvteNiaDungeoning.LOGGER.warn(
					"Dungeon '{}' layout attempt {}/{} failed: {}",
					definition.id(),
					attempt,
					maxAttempts,
					layout.failureReason());
		}
		// After the last attempt the final attempt's reason is reported.
		return GenerationResult.fail(layout != null ? layout.failureReason() : "Dungeon layout failed");
	}

	/** Returns a failure reason if growth stopped before a declared unique template could place. */
	private static String checkGrowthReachedUniqueBand(
			DungeonJigsawConfig config,
			Set<ResourceLocation> placedUniques,
			int pieceCount,
			int maxDepthReached) {
		// Only a missing unique combined with a maximum depth below uniqueMinDepth fails. Example:
		// uniqueMinDepth 4, deepest piece at depth 3 and one unique unplaced gives the failure
		// string; with the deepest at 4 the check passes.
		if (config.uniqueTemplates().isEmpty()) {
			return null;
		}
		boolean missingUnique = false;
		for (ResourceLocation uniqueId : config.uniqueTemplates()) {
			if (!placedUniques.contains(uniqueId)) {
				missingUnique = true;
				break;
			}
		}
		if (!missingUnique) {
			return null;
		}
		int minDepth = config.uniqueMinDepth();
		if (maxDepthReached >= minDepth) {
			return null;
		}
		return "Growth too shallow for unique templates: maxDepthReached="
				+ maxDepthReached
				+ " < uniqueMinDepth="
				+ minDepth
				+ " (pieces="
				+ pieceCount
				+ ")";
	}

	/**
	 * Builds a successful layout into the level; the random source rebuilt from the layout seed is
	 * used here only by piece.place.
	 */
	private static GenerationResult placeLayout(
			ServerLevel level,
			DungeonDefinition definition,
			LayoutResult layout,
			BlockPos origin,
			String instanceId) {
		long seed = layout.seed();

		DungeonJigsawConfig config = definition.jigsaw();
		RandomSource random = RandomSource.create(seed);
		StructureTemplateManager templates = level.getStructureManager();
		ChunkGenerator chunkGenerator = level.getChunkSource().getGenerator();
		List<PoolElementStructurePiece> pieces = layout.pieces();

		// Requests chunks around the origin before any block is written: the corner is origin
		// minus maxDistanceFromCenter in x and z, with sizes 2*maxDistanceFromCenter+32, 256 and
		// the same again. Example: distance 80 gives 192.
		SchematicChunkLoader.ensureChunksLoaded(
				level,
				origin.offset(-config.maxDistanceFromCenter(), 0, -config.maxDistanceFromCenter()),
				config.maxDistanceFromCenter() * 2 + 32,
				256,
				config.maxDistanceFromCenter() * 2 + 32);

		// The union of all piece boxes; getFirst throws on an empty list.
		BoundingBox bounds = pieces.getFirst().getBoundingBox();
		for (PoolElementStructurePiece piece : pieces) {
			bounds = encapsulate(bounds, piece.getBoundingBox());
		}
		// A second request covers the actual bounds with a 16-block margin and a height of at
		// least 64.
		SchematicChunkLoader.ensureChunksLoaded(
				level,
				new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
				bounds.getXSpan() + 16,
				Math.max(bounds.getYSpan() + 16, 64),
				bounds.getZSpan() + 16);

		for (PoolElementStructurePiece piece : pieces) {
			// An infinite bounding box lets each piece be placed whole instead of clipped to one
			// chunk's area.
			piece.place(level, level.structureManager(), chunkGenerator, random, BoundingBox.infinite(), origin, false);
		}

		// Markers stored under this instance id are cleared first, so processBounds starts from an
		// empty entry for it.
		RuntimeEventMarkerStore.clearDungeon(instanceId);
		DungeonEventMarkerProcessor.processBounds(level, instanceId, bounds);

		// Spawn blocks are read from the templates first; the block-by-block world scan runs only
		// when that finds none.
		Optional<DungeonSpawnPoint> spawn = findSpawnInPieces(templates, pieces, origin);
		if (spawn.isEmpty()) {
			spawn = findSpawnInWorld(level, bounds, origin);
		}
		if (spawn.isEmpty()) {
			// With no spawn the placed blocks are removed and the markers cleared again, so a
			// failed instance leaves neither behind.
			wipeBounds(level, bounds);
			RuntimeEventMarkerStore.clearDungeon(instanceId);
			return GenerationResult.fail("No dungeon_player_spawn block found after generation");
		}

		// placedUniques is copied with Set.copyOf, so later changes to the layout's set do not
		// reach the instance.
		DungeonInstance instance = new DungeonInstance(
				definition.id(),
				instanceId,
				0,
				origin,
				bounds,
				spawn.get(),
				seed,
				Set.copyOf(layout.placedUniques()),
				"",
				0,
				0,
				0);

		EvteNiaDungeoning.LOGGER.info(
				"Generated jigsaw dungeon '{}' at {} ({} pieces, uniques={})",
				definition.id(),
				origin,
				pieces.size(),
				layout.placedUniques());
		return GenerationResult.ok(instance);
	}

	/**
	 * Places any required unique templates the normal pool did not pick.
	 * <p>
	 * When no open connector accepts a unique, the deepest non-unique piece (never the start piece)
	 * is pruned and the attach pass is retried.
	 *
	 * @return {@code null} on success, otherwise a failure reason.
	 */
	private static String forcePlaceMissingUniques(
			ServerLevel level,
			DungeonDefinition definition,
			BlockPos origin,
			PoolResolver pools,
			StructureTemplateManager templates,
			List<PoolElementStructurePiece> pieces,
			Map<PoolElementStructurePiece, Integer> pieceDepths,
			Set<ResourceLocation> placedUniques,
			RandomSource random,
			LiquidSettings liquidSettings) {
		// Uniques are handled one at a time in config order. Placing one changes the connectors
		// seen by the next, and a failure for any unique ends the whole pass.
		DungeonJigsawConfig config = definition.jigsaw();
		int minDepth = config.uniqueMinDepth();
		int maxDepth = config.uniqueMaxDepth();

		for (ResourceLocation uniqueId : config.uniqueTemplates()) {
			if (placedUniques.contains(uniqueId)) {
				continue;
			}
			// The unique is built as a standalone rigid single-template element from its id, so it
			// can attach whether or not any pool lists it.
			StructurePoolElement uniqueElement = StructurePoolElement.single(uniqueId.toString()).apply(StructureTemplatePool.Projection.RIGID);
			// Generous center limit for unique pass.
			int uniqueClearance = Math.max(config.maxDistanceFromCenter(), 160);
			// uniqueClearance above lets the unique reach past the normal limit: a
			// maxDistanceFromCenter of 80 widens to 160, while 200 stays 200.
			boolean placed = false;
			// pruneAttempts runs from 0 through maxPrunes, giving up to 25 attach passes with
			// prunes between them.
			int maxPrunes = 24;
			for (int pruneAttempts = 0; !placed && pruneAttempts <= maxPrunes; pruneAttempts++) {
				// Connectors are collected again after every prune. The depth ceiling is the
				// larger of uniqueMaxDepth and config.size, so connectors outside the band are
				// still tried, after those inside it.
				List<OpenConnector> connectors = collectOpenConnectors(pieces, pieceDepths, templates, random, 0, Math.max(maxDepth, config.size()));
				// In-band connectors come first, then deeper before shallower within each group.
				// Example: band 4..6 and depths 2, 5, 7, 6 sort as 6, 5, 7, 2.
				connectors.sort((a, b) -> {
					boolean aInBand = a.depth() >= minDepth && a.depth() <= maxDepth;
					boolean bInBand = b.depth() >= minDepth && b.depth() <= maxDepth;
					if (aInBand != bInBand) {
						return aInBand ? -1 : 1;
					}
					return Integer.compare(b.depth(), a.depth());
				});
				int maxPlacedDepth = pieceDepths.values().stream().mapToInt(Integer::intValue).max().orElse(0);
				if (pruneAttempts == 0) {
					EvteNiaDungeoning.LOGGER.info(
							"Unique force-place '{}': pieces={}, maxDepthReached={}, band={}..{}, candidates={}",
							uniqueId,
							pieces.size(),
							maxPlacedDepth,
							minDepth,
							maxDepth,
							connectors.size());
				}
				int noMatch = 0;
				int noFit = 0;
				for (OpenConnector connector : connectors) {
					// Each try gets a free shape rebuilt from all current pieces within
					// uniqueClearance, not a shared holder; the shape is dropped after the call.
					AttachResult result = tryAttachElementResult(
							connector.piece(),
							connector.jigsaw(),
							uniqueElement,
							templates,
							random,
							pieces,
							pieceDepths,
							liquidSettings,
							new MutableObject<>(rebuildFree(pieces, origin, uniqueClearance, level)),
							connector.depth());
					if (result == AttachResult.PLACED) {
						placedUniques.add(uniqueId);
						placed = true;
						EvteNiaDungeoning.LOGGER.info(
								"Forced unique '{}' onto depth-{} connector (prunes={})",
								uniqueId,
								connector.depth(),
								pruneAttempts);
						break;
					}
					// These counts only feed the failure message and log.
					if (result == AttachResult.NO_MATCH) {
						noMatch++;
					} else {
						noFit++;
					}
				}
				if (placed) {
					break;
				}

				int maxDepthNow = pieceDepths.values().stream().mapToInt(Integer::intValue).max().orElse(0);
				// Pruning is refused when the layout is already shallower than the band or has
				// three pieces or fewer, so force-placement never strips a layout to its start;
				// this layout then fails.
				if (maxDepthNow < minDepth || pieces.size() <= 3) {
					return "Unique force-place refused to prune shallow layout for " + uniqueId + " (pieces="
						+ pieces.size() + ", maxDepthReached=" + maxDepthNow + ", uniqueMinDepth=" + minDepth + ")";
				}
				// Removes one deep piece and retries; false means only the start piece and uniques
				// remain.
				if (!pruneDeepestLeaf(pieces, pieceDepths, config)) {
					EvteNiaDungeoning.LOGGER.warn(
						"Unique force-place failed for '{}': noMatch={}, noFit={}, connectors={}, prunes={}",
						uniqueId,
						noMatch,
						noFit,
						connectors.size(),
						pruneAttempts);
					return "Failed to place required unique template in late depth band: " + uniqueId
						+ " (depth " + minDepth + "-" + maxDepth + ", pieces=" + pieces.size()
						+ ", maxDepthReached=" + maxPlacedDepth + ", openConnectors=" + connectors.size()
						+ ", noMatch=" + noMatch + ", noFit=" + noFit + ")";
				}
			}
			// Reached after all 25 passes failed without an earlier return.
			if (!placed) {
				return "Failed to place required unique template in late depth band: " + uniqueId + " (exhausted leaf prunes)";
			}
		}
		return null;
	}

	/**
	 * Picks the piece with the greatest recorded depth, skipping the start and declared uniques;
	 * >= makes ties go to the later piece in the list. Open connectors and free space are
	 * recomputed from the list, so removal frees both.
	 */
	private static boolean pruneDeepestLeaf(
			List<PoolElementStructurePiece> pieces,
			Map<PoolElementStructurePiece, Integer> pieceDepths,
			DungeonJigsawConfig config) {
		if (pieces.size() <= 1) {
			return false;
		}
		PoolElementStructurePiece deepest = null;
		int deepestDepth = -1;
		// Starting at index 1 keeps the start piece, which buildLayout adds first.
		for (int i = 1; i < pieces.size(); i++) {
			PoolElementStructurePiece piece = pieces.get(i);
			Optional<ResourceLocation> location = PoolElementLocations.locationOf(piece.getElement());
			if (location.isPresent() && config.uniqueTemplates().contains(location.get())) {
				continue;
			}
			// A piece missing from the map counts as depth 0.
			int depth = pieceDepths.getOrDefault(piece, 0);
			if (depth >= deepestDepth) {
				deepestDepth = depth;
				deepest = piece;
			}
		}
		if (deepest == null) {
			return false;
		}
		pieces.remove(deepest);
		pieceDepths.remove(deepest);
		return true;
	}

	private static VoxelShape rebuildFree(
			List<PoolElementStructurePiece> pieces,
			BlockPos origin,
			DungeonJigsawConfig config,
			ServerLevel level) {
		// Delegates with the config's own maxDistanceFromCenter.
		return rebuildFree(pieces, origin, config.maxDistanceFromCenter(), level);
	}

	private static VoxelShape rebuildFree(
			List<PoolElementStructurePiece> pieces,
			BlockPos origin,
			int maxDistanceFromCenter,
			ServerLevel level) {
		// Rebuilt from scratch each call: the same column limit as buildLayout, minus every
		// current piece's box. joinUnoptimized skips shape optimisation on each subtraction.
		AABB limit = new AABB(
				origin.getX() - maxDistanceFromCenter,
				level.getMinBuildHeight(),
				origin.getZ() - maxDistanceFromCenter,
				origin.getX() + maxDistanceFromCenter + 1,
				level.getMaxBuildHeight(),
				origin.getZ() + maxDistanceFromCenter + 1);
		VoxelShape free = Shapes.create(limit);
		for (PoolElementStructurePiece piece : pieces) {
			free = Shapes.joinUnoptimized(free, Shapes.create(AABB.of(piece.getBoundingBox())), BooleanOp.ONLY_FIRST);
		}
		return free;
	}

	private static List<OpenConnector> collectOpenConnectors(
			List<PoolElementStructurePiece> pieces,
			Map<PoolElementStructurePiece, Integer> pieceDepths,
			StructureTemplateManager templates,
			RandomSource random,
			int minDepth,
			int maxDepth) {
		List<OpenConnector> connectors = new ArrayList<>();
		// The jigsaw index covers all pieces, so openness is judged against every piece, even
		// those outside the depth range.
		Map<BlockPos, List<JigsawConnectorScanner.LocatedJigsaw>> jigsawIndex =
			JigsawConnectorScanner.index(pieces, templates, random);
		for (PoolElementStructurePiece piece : pieces) {
			int depth = pieceDepths.getOrDefault(piece, 0);
			if (depth < minDepth || depth > maxDepth) {
				continue;
			}
			// Shuffling here consumes values from the shared random source, so it changes later
			// choices too.
			for (StructureTemplate.StructureBlockInfo jigsaw : piece.getElement().getShuffledJigsawBlocks(
					templates,
					piece.getPosition(),
					piece.getRotation(),
					random)) {
				if (JigsawConnectorScanner.isOpen(piece, jigsaw, jigsawIndex)) {
					connectors.add(new OpenConnector(piece, jigsaw, depth));
				}
			}
		}
		return connectors;
	}

	/**
	 * NO_MATCH means no child jigsaw could attach in any rotation; NO_FIT means at least one
	 * could, but every placement collided.
	 */
	private enum AttachResult {
		PLACED,
		NO_MATCH,
		NO_FIT
	}

	private static boolean tryAttachElement(
			PoolElementStructurePiece parent,
			StructureTemplate.StructureBlockInfo parentJigsaw,
			StructurePoolElement childElement,
			StructureTemplateManager templates,
			RandomSource random,
			List<PoolElementStructurePiece> pieces,
			Map<PoolElementStructurePiece, Integer> pieceDepths,
			LiquidSettings liquidSettings,
			MutableObject<VoxelShape> free,
			int parentDepth) {
		// Boolean view of tryAttachElementResult that only reports PLACED.
		return tryAttachElementResult(parent, parentJigsaw, childElement, templates, random, pieces, pieceDepths, liquidSettings, free, parentDepth)
				== AttachResult.PLACED;
	}

	/**
	 * Single-jigsaw form of Placer.tryPlacingChildren: the first rotation and compatible child
	 * jigsaw that fit are placed. It records the new depth but adds no junctions and does not
	 * queue the piece for growth.
	 */
	private static AttachResult tryAttachElementResult(
			PoolElementStructurePiece parent,
			StructureTemplate.StructureBlockInfo parentJigsaw,
			StructurePoolElement childElement,
			StructureTemplateManager templates,
			RandomSource random,
			List<PoolElementStructurePiece> pieces,
			Map<PoolElementStructurePiece, Integer> pieceDepths,
			LiquidSettings liquidSettings,
			MutableObject<VoxelShape> free,
			int parentDepth) {
		BoundingBox parentBox = parent.getBoundingBox();
		int parentMinY = parentBox.minY();
		Direction direction = JigsawBlock.getFrontFacing(parentJigsaw.state());
		BlockPos jigsawPos = parentJigsaw.pos();
		// The child's jigsaw must land on the block the parent jigsaw faces.
		BlockPos attachPos = jigsawPos.relative(direction);
		int yOffsetInParent = jigsawPos.getY() - parentMinY;

		boolean parentRigid = parent.getElement().getProjection() == StructureTemplatePool.Projection.RIGID;
		boolean sawMatch = false;
		for (Rotation rotation : Rotation.getShuffled(random)) {
			List<StructureTemplate.StructureBlockInfo> childJigsaws = childElement.getShuffledJigsawBlocks(
					templates,
					BlockPos.ZERO,
					rotation,
					random);
			for (StructureTemplate.StructureBlockInfo childJigsaw : childJigsaws) {
				if (!JigsawBlock.canAttach(parentJigsaw, childJigsaw)) {
					continue;
				}
				sawMatch = true;
				BlockPos childJigsawPos = childJigsaw.pos();
				// Child jigsaws were read with the piece at BlockPos.ZERO, so their positions are
				// offsets; subtracting one puts that jigsaw on attachPos.
				BlockPos childPiecePos = attachPos.subtract(childJigsawPos);
				BoundingBox childBox = childElement.getBoundingBox(templates, childPiecePos, rotation);
				int childMinY = childBox.minY();
				boolean childRigid = childElement.getProjection() == StructureTemplatePool.Projection.RIGID;
				// Example: parent minY 60 and parent jigsaw y 62 give yOffsetInParent 2; a
				// horizontal facing adds 0, and a child jigsaw at local y 1 gives childYOffset 1,
				// so two rigid pieces put the child's floor at 61.
				int childYOffset = yOffsetInParent - childJigsawPos.getY() + direction.getStepY();
				int placedY = parentRigid && childRigid ? parentMinY + childYOffset : childPiecePos.getY();
				int dy = placedY - childMinY;

				BoundingBox moved = childBox.moved(0, dy, 0);
				BlockPos finalPos = childPiecePos.offset(0, dy, 0);
				// Deflating by 0.25 lets boxes that only share a face pass; any part of the
				// candidate outside free space counts as a collision.
				if (Shapes.joinIsNotEmpty(
						free.getValue(),
						Shapes.create(AABB.of(moved).deflate(0.25)),
						BooleanOp.ONLY_SECOND)) {
					continue;
				}
				// The accepted box is removed from free space so later placements sharing this
				// holder cannot overlap it.
				free.setValue(Shapes.joinUnoptimized(free.getValue(), Shapes.create(AABB.of(moved)), BooleanOp.ONLY_FIRST));

				// A rigid child follows the parent's ground level shifted by its vertical offset;
				// otherwise the child element's own delta is used.
				int groundDelta = childRigid ? parent.getGroundLevelDelta() - childYOffset : childElement.getGroundLevelDelta();
				PoolElementStructurePiece childPiece = new PoolElementStructurePiece(
						templates, childElement, finalPos, groundDelta, rotation, moved, liquidSettings);

				pieces.add(childPiece);
				pieceDepths.put(childPiece, parentDepth + 1);
				return AttachResult.PLACED;
			}
		}
		// Any compatible jigsaw seen means the failure was space, not shape.
		return sawMatch ? AttachResult.NO_FIT : AttachResult.NO_MATCH;
	}

	/**
	 * Reads spawn blocks from each piece's template at the piece's position and rotation, without
	 * reading the level.
	 */
	private static Optional<DungeonSpawnPoint> findSpawnInPieces(
			StructureTemplateManager templates,
			List<PoolElementStructurePiece> pieces,
			BlockPos origin) {
		DungeonSpawnPoint preferred = null;
		for (PoolElementStructurePiece piece : pieces) {
			Optional<ResourceLocation> location = PoolElementLocations.locationOf(piece.getElement());
			if (location.isEmpty()) {
				continue;
			}
			Optional<StructureTemplate> template = templates.get(location.get());
			if (template.isEmpty()) {
				continue;
			}
			// Only rotation is set, so the remaining placement settings keep their defaults.
			StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(piece.getRotation());
			List<StructureTemplate.StructureBlockInfo> spawns = template.get().filterBlocks(
					piece.getPosition(),
					settings,
					ModBlocks.DUNGEON_PLAYER_SPAWN.get());
			for (StructureTemplate.StructureBlockInfo info : spawns) {
				// A spawn block state without FACING defaults to south; the point is centred on
				// the block and one block above it.
				Direction facing = info.state().hasProperty(DungeonPlayerSpawnBlock.FACING)
						? info.state().getValue(DungeonPlayerSpawnBlock.FACING)
						: Direction.SOUTH;
				DungeonSpawnPoint spawn = new DungeonSpawnPoint(
						info.pos().getX() + 0.5,
						info.pos().getY() + 1.0,
						info.pos().getZ() + 0.5,
						facing.toYRot(),
						0.0f);
				// Keeps the spawn nearest to origin. The stored point is one block above its spawn
				// block and is floored back, so both sides compare that raised block. Example: spawn
				// block y 64 is compared as y 65.
				if (preferred == null || info.pos().above().distSqr(origin) < new BlockPos(
						(int) Math.floor(preferred.x()),
						(int) Math.floor(preferred.y()),
						(int) Math.floor(preferred.z())).distSqr(origin)) {
					preferred = spawn;
				}
			}
		}
		return Optional.ofNullable(preferred);
	}

	/**
	 * Visits every block in the inclusive bounds, so the cost grows with the box volume.
	 */
	private static Optional<DungeonSpawnPoint> findSpawnInWorld(ServerLevel level, BoundingBox bounds, BlockPos origin) {
		DungeonSpawnPoint preferred = null;
		DungeonSpawnPoint first = null;
		for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
			for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
				for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState state = level.getBlockState(pos);
					if (state.is(ModBlocks.DUNGEON_PLAYER_SPAWN.get())) {
						Direction facing = state.getValue(DungeonPlayerSpawnBlock.FACING);
						DungeonSpawnPoint spawn = new DungeonSpawnPoint(
								x + 0.5,
								y + 1.0,
								z + 0.5,
								facing.toYRot(),
								0.0f);
						// preferred is also set on the first match, so the result is the match
						// nearest origin; the strict comparison keeps the earlier match in x, y, z
						// scan order on ties.
						if (first == null) {
							first = spawn;
						}
						if (preferred == null || pos.above().distSqr(origin) < new BlockPos(
								(int) Math.floor(preferred.x()),
								(int) Math.floor(preferred.y()),
								(int) Math.floor(preferred.z())).distSqr(origin)) {
							preferred = spawn;
						}
					}
				}
			}
		}
		return Optional.ofNullable(preferred != null ? preferred : first);
	}

	/**
	 * Wipes the union of all piece boxes; an empty list does nothing.
	 */
	private static void wipePieces(ServerLevel level, List<PoolElementStructurePiece> pieces) {
		if (pieces.isEmpty()) {
			return;
		}
		BoundingBox bounds = pieces.getFirst().getBoundingBox();
		for (PoolElementStructurePiece piece : pieces) {
			bounds = encapsulate(bounds, piece.getBoundingBox());
		}
		wipeBounds(level, bounds);
	}

	/**
	 * Requests chunks over the box, then clears it, with both ends of each axis included.
	 */
	public static void wipeBounds(ServerLevel level, BoundingBox bounds) {
		SchematicChunkLoader.ensureChunksLoaded(
				level,
				new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
				bounds.getXSpan(),
				bounds.getYSpan(),
				bounds.getZSpan());
		for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
			for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
				for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
					if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
						// UPDATE_CLIENTS sends the change to clients without neighbour updates. Air is
						// skipped to avoid needless writes.
						level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}
		}
	}

	/**
	 * Elements without a template location, or not declared unique, leave the set unchanged.
	 */
	private static void noteUnique(StructurePoolElement element, DungeonJigsawConfig config, Set<ResourceLocation> placed) {
		PoolElementLocations.locationOf(element).ifPresent(id -> {
			if (config.uniqueTemplates().contains(id)) {
				placed.add(id);
			}
		});
	}

	/**
	 * Returns the world position of the first jigsaw, in shuffled order, whose "name" tag equals
	 * name, with the element placed at pos in that rotation. A jigsaw without NBT throws from
	 * requireNonNull.
	 */
	private static Optional<BlockPos> findNamedJigsaw(
			StructurePoolElement element,
			ResourceLocation name,
			BlockPos pos,
			Rotation rotation,
			StructureTemplateManager templates,
			RandomSource random) {
		List<StructureTemplate.StructureBlockInfo> list = element.getShuffledJigsawBlocks(templates, pos, rotation, random);
		for (StructureTemplate.StructureBlockInfo info : list) {
			ResourceLocation jigsawName = ResourceLocation.parse(Objects.requireNonNull(info.nbt()).getString("name"));
			if (name.equals(jigsawName)) {
				return Optional.of(info.pos());
			}
		}
		return Optional.empty();
	}

	/**
	 * Smallest box containing both inputs.
	 */
	private static BoundingBox encapsulate(BoundingBox a, BoundingBox b) {
		return new BoundingBox(
				Math.min(a.minX(), b.minX()),
				Math.min(a.minY(), b.minY()),
				Math.min(a.minZ(), b.minZ()),
				Math.max(a.maxX(), b.maxX()),
				Math.max(a.maxY(), b.maxY()),
				Math.max(a.maxZ(), b.maxZ()));
	}

	/**
	 * Queue entry for Placer; free is the same holder the piece was checked against, so its
	 * descendants keep carving the same shape.
	 */
	private record PieceState(PoolElementStructurePiece piece, MutableObject<VoxelShape> free, int depth) {
	}

	/**
	 * An open jigsaw found by collectOpenConnectors, with its piece's depth.
	 */
	private record OpenConnector(PoolElementStructurePiece piece, StructureTemplate.StructureBlockInfo jigsaw, int depth) {
	}

	/** Resolves pools from embedded pack or vanilla registry. */
	public static final class PoolResolver {
		/**
		 * A pool id found in the pack is served from the pack, even when the registry has a pool
		 * with the same id.
		 */
		private final DungeonPackLoader.DungeonPack pack;
		private final Registry<StructureTemplatePool> vanillaPools;

		PoolResolver(DungeonPackLoader.DungeonPack pack, Registry<StructureTemplatePool> vanillaPools) {
			this.pack = pack;
			this.vanillaPools = vanillaPools;
		}

		/**
		 * Returns a new shuffled candidate list for poolId; a missing pool yields a list holding
		 * only EmptyPoolElement.
		 */
		List<StructurePoolElement> shuffled(ResourceLocation poolId, RandomSource random) {
			DungeonTemplatePool custom = pack.pools().get(poolId);
			if (custom != null) {
				List<StructurePoolElement> expanded = new ArrayList<>();
				for (Pair<StructurePoolElement, Integer> pair : custom.rawTemplates()) {
					// Weights become repeated entries. Example: A weight 2 and B weight 1 expand
					// to [A, A, B] before shuffling; a weight of 0 adds nothing.
					for (int i = 0; i < pair.getSecond(); i++) {
						expanded.add(pair.getFirst());
					}
				}
				return shuffle(expanded, random);
			}
			Optional<Holder.Reference<StructureTemplatePool>> vanilla = vanillaPools.getHolder(
					ResourceKey.create(Registries.TEMPLATE_POOL, poolId));
			if (vanilla.isPresent()) {
				return vanilla.get().value().getShuffledTemplates(random);
			}
			// The empty pool is not warned about, since referencing it yields nothing by design.
			if (!Pools.EMPTY.location().equals(poolId)) {
				EvteNiaDungeoning.LOGGER.warn("Missing template pool: {}", poolId);
			}
			return List.of(EmptyPoolElement.INSTANCE);
		}

		/**
		 * Pack fallback first, then the registry pool's fallback key, then "minecraft:empty" when
		 * neither exists.
		 */
		ResourceLocation fallbackOf(ResourceLocation poolId) {
			DungeonTemplatePool custom = pack.pools().get(poolId);
			if (custom != null) {
				return custom.fallbackId();
			}
			return vanillaPools.getHolder(ResourceKey.create(Registries.TEMPLATE_POOL, poolId))
					.flatMap(holder -> holder.value().getFallback().unwrapKey().map(ResourceKey::location))
					.orElse(ResourceLocation.withDefaultNamespace("empty"));
		}

		/**
		 * Shuffles a copy, so the caller's list is left as it was.
		 */
		private static List<StructurePoolElement> shuffle(List<StructurePoolElement> expanded, RandomSource random) {
			if (expanded.isEmpty()) {
				return List.of(EmptyPoolElement.INSTANCE);
			}
			List<StructurePoolElement> copy = new ArrayList<>(expanded);
			// Fisher–Yates from the end: position i swaps with a random j in 0..i.
			for (int i = copy.size() - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				StructurePoolElement tmp = copy.get(i);
				copy.set(i, copy.get(j));
				copy.set(j, tmp);
			}
			return copy;
		}
	}

	/**
	 * Holds the same list, map and set objects as buildLayout and mutates them as it places
	 * children.
	 */
	private static final class Placer {
		private final PoolResolver pools;
		private final DungeonJigsawConfig config;
		private final StructureTemplateManager templates;
		private final List<PoolElementStructurePiece> pieces;
		private final Map<PoolElementStructurePiece, Integer> pieceDepths;
		private final RandomSource random;
		private final Set<ResourceLocation> placedUniques;

		/**
		 * Entries with higher placement_priority come out first; equal priorities come out in
		 * insertion order.
		 */
		final SequencedPriorityIterator<PieceState> placing = new SequencedPriorityIterator<>();

		Placer(
				PoolResolver pools,
				DungeonJigsawConfig config,
				StructureTemplateManager templates,
				List<PoolElementStructurePiece> pieces,
				Map<PoolElementStructurePiece, Integer> pieceDepths,
				RandomSource random,
				Set<ResourceLocation> placedUniques) {
			this.pools = pools;
			this.config = config;
			this.templates = templates;
			this.pieces = pieces;
			this.pieceDepths = pieceDepths;
			this.random = random;
			this.placedUniques = placedUniques;
		}

		/**
		 * Attaches at most one child to each of piece's jigsaws, queues each placed child for its
		 * own expansion, and leaves a jigsaw open when no candidate fits.
		 */
		void tryPlacingChildren(
				PoolElementStructurePiece piece,
				MutableObject<VoxelShape> free,
				int depth,
				LiquidSettings liquidSettings) {
			// Pieces at depth size are kept but never expanded. Example: with size 7, a depth-6
			// piece still gets depth-7 children, which stop here.
			if (depth >= config.size()) {
				return;
			}
			StructurePoolElement element = piece.getElement();
			BlockPos piecePos = piece.getPosition();
			Rotation rotation = piece.getRotation();
			boolean parentRigid = element.getProjection() == StructureTemplatePool.Projection.RIGID;
			MutableObject<VoxelShape> insideFree = new MutableObject<>();
			BoundingBox boundingBox = piece.getBoundingBox();
			int minY = boundingBox.minY();

			nextJigsaw:
			for (StructureTemplate.StructureBlockInfo jigsaw : element.getShuffledJigsawBlocks(
					templates,
					piecePos,
					rotation,
					random)) {
				Direction direction = JigsawBlock.getFrontFacing(jigsaw.state());
				BlockPos jigsawPos = jigsaw.pos();
				BlockPos attachPos = jigsawPos.relative(direction);
				int yInParent = jigsawPos.getY() - minY;
				ResourceLocation poolId = readPool(jigsaw);

				// A jigsaw pointing into its own piece's box uses a separate holder that starts as
				// that box, so inner children stay inside the parent and share that space only
				// with each other.
				boolean inside = boundingBox.isInside(attachPos);
				MutableObject<VoxelShape> useFree = inside ? insideFree : free;
				if (inside && insideFree.getValue() == null) {
					insideFree.setValue(Shapes.create(AABB.of(boundingBox)));
				}

				List<StructurePoolElement> candidates = Lists.newArrayList();
				candidates.addAll(filterCandidates(pools.shuffled(poolId, random), depth));
				// Inside the band, unplaced uniques move to the front; List.sort is stable, so the
				// shuffled order is kept otherwise.
				if (depth >= config.uniqueMinDepth() && depth <= config.uniqueMaxDepth()) {
					candidates.sort((a, b) -> {
						boolean au = isUnplacedUnique(a);
						boolean bu = isUnplacedUnique(b);
						if (au == bu) {
							return 0;
						}
						return au ? -1 : 1;
					});
				}

				// getInt returns 0 for a missing key, so a jigsaw without placement_priority
				// queues at 0.
				int placementPriority = jigsaw.nbt() != null ? jigsaw.nbt().getInt("placement_priority") : 0;

				for (StructurePoolElement candidate : candidates) {
					// An empty element ends the search for this jigsaw, even when candidates
					// follow it in the list.
					if (candidate == EmptyPoolElement.INSTANCE) {
						break;
					}
					for (Rotation childRotation : Rotation.getShuffled(random)) {
						List<StructureTemplate.StructureBlockInfo> childJigsaws = candidate.getShuffledJigsawBlocks(
								templates,
								BlockPos.ZERO,
								childRotation,
								random);
						for (StructureTemplate.StructureBlockInfo childJigsaw : childJigsaws) {
							if (!JigsawBlock.canAttach(jigsaw, childJigsaw)) {
								continue;
							}
							BlockPos childJigsawPos = childJigsaw.pos();
							BlockPos childPiecePos = attachPos.subtract(childJigsawPos);
							BoundingBox childBox = candidate.getBoundingBox(templates, childPiecePos, childRotation);
							boolean childRigid = candidate.getProjection() == StructureTemplatePool.Projection.RIGID;
							// Same vertical alignment as tryAttachElementResult: the child floor
							// sits at parent minY plus childYOffset when both pieces are rigid.
							int childYOffset = yInParent - childJigsawPos.getY() + direction.getStepY();
							int placedY = parentRigid && childRigid ? minY + childYOffset : childPiecePos.getY();
							int dy = placedY - childBox.minY();
							BoundingBox moved = childBox.moved(0, dy, 0);
							BlockPos finalPos = childPiecePos.offset(0, dy, 0);

							if (Shapes.joinIsNotEmpty(
									useFree.getValue(),
									Shapes.create(AABB.of(moved).deflate(0.25)),
									BooleanOp.ONLY_SECOND)) {
								continue;
							}
							useFree.setValue(
									Shapes.joinUnoptimized(useFree.getValue(), Shapes.create(AABB.of(moved)), BooleanOp.ONLY_FIRST));

							int groundDelta = childRigid
									? piece.getGroundLevelDelta() - childYOffset
									: candidate.getGroundLevelDelta();
							PoolElementStructurePiece childPiece = new PoolElementStructurePiece(
									templates, candidate, finalPos, groundDelta, childRotation, moved, liquidSettings);

							// Both pieces record a junction at the other's jigsaw column, with the
							// offset negated for the child.
							int junctionY = parentRigid
									? minY + yInParent
									: placedY + childJigsawPos.getY();
							piece.addJunction(new JigsawJunction(
									attachPos.getX(),
									junctionY - yInParent + piece.getGroundLevelDelta(),
									attachPos.getZ(),
									childYOffset,
									candidate.getProjection()));
							childPiece.addJunction(new JigsawJunction(
									jigsawPos.getX(),
									junctionY - childJigsawPos.getY() + groundDelta,
									jigsawPos.getZ(),
									-childYOffset,
									element.getProjection()));

							pieces.add(childPiece);
							pieceDepths.put(childPiece, depth + 1);
							noteUnique(candidate, config, placedUniques);
							if (depth + 1 <= config.size()) {
								// The child is queued with the same holder it was checked against,
								// so its descendants carve that shape further.
								placing.add(new PieceState(childPiece, useFree, depth + 1), placementPriority);
							}
							// Moves on to the parent's next jigsaw once one child is placed.
							continue nextJigsaw;
						}
					}
				}
			}
		}

		/**
		 * True only for a declared unique that has not been placed yet.
		 */
		private boolean isUnplacedUnique(StructurePoolElement candidate) {
			Optional<ResourceLocation> location = PoolElementLocations.locationOf(candidate);
			return location.isPresent()
					&& config.uniqueTemplates().contains(location.get())
					&& !placedUniques.contains(location.get());
		}

		/**
		 * Drops a declared unique once placed, or when the parent's depth lies outside
		 * uniqueMinDepth..uniqueMaxDepth; all other candidates pass unchanged.
		 */
		private List<StructurePoolElement> filterCandidates(
				List<StructurePoolElement> candidates,
				int depth) {
			int minDepth = config.uniqueMinDepth();
			int maxDepth = config.uniqueMaxDepth();
			List<StructurePoolElement> filtered = new ArrayList<>();
			for (StructurePoolElement candidate : candidates) {
				Optional<ResourceLocation> location = PoolElementLocations.locationOf(candidate);
				if (location.isPresent()
						&& config.uniqueTemplates().contains(location.get())
						&& (placedUniques.contains(location.get()) || depth < minDepth || depth > maxDepth)) {
					continue;
				}
				filtered.add(candidate);
			}
			return filtered;
		}

		private static ResourceLocation readPool(StructureTemplate.StructureBlockInfo info) {
			// A jigsaw without NBT throws with the block info in the message; the "pool" tag names
			// the pool to draw from.
			CompoundTag nbt = Objects.requireNonNull(info.nbt(), () -> info + " nbt was null");
			return ResourceLocation.parse(nbt.getString("pool"));
		}
	}
}
