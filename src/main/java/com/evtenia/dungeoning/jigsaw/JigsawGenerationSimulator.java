/*
 * Runs a dungeon's jigsaw layout many times on the live dungeon level, each time with a fresh
 * random seed. It counts layouts that fail outright and scans the successful ones for jigsaw
 * connectors left unmatched. run resolves the definition and level, then builds and scans every
 * layout. It passes the successful runs to summarize for totals and the five worst runs, then
 * hands the report to logReport. No state outlives a call; each call creates its own random
 * source.
 */
package com.evtenia.dungeoning.jigsaw;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** Repeatedly runs server-side layout for a dungeon and reports dead-end failures (open jigsaws). */
public final class JigsawGenerationSimulator {
	private JigsawGenerationSimulator() {}

	/**
	 * One successful layout: its seed, piece count, number of open connectors, deepest piece depth
	 * and the open connectors themselves.
	 */
	public record SimulationRun(long seed, int pieceCount, int openConnectors, int maxDepth,
			List<JigsawConnectorScanner.OpenConnector> opens) {}

	/**
	 * runs is the number requested and failures the layouts that did not build; every other count,
	 * maximum and average covers successful runs only.
	 */
	public record SimulationReport(String dungeonId, int depth, int runs, int failures,
			int runsWithOpenConnectors, int maxOpenConnectors, double avgOpenConnectors,
			double avgPieceCount, List<SimulationRun> worstRuns) {}

	public static SimulationReport run(MinecraftServer server, String dungeonId, int depth, int runs) {
		DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
		if (definition == null) {
			throw new IllegalArgumentException("Unknown dungeon: " + dungeonId);
		}
		ServerLevel level = DungeonWorldManager.getDungeonLevel(server);
		if (level == null) {
			throw new IllegalStateException("Dungeon dimension not available");
		}

		// The requested depth replaces the definition's jigsaw size, so sizes other than the
		// configured one can be tested.
		DungeonDefinition simDefinition = definition.withJigsawSize(depth);
		RandomSource random = RandomSource.create();
		List<SimulationRun> completed = new ArrayList<>();
		int failures = 0;

		for (int i = 0; i < runs; i++) {
			// The seed is kept in the run and in failure logs so that a bad layout can be rebuilt.
			long seed = random.nextLong();
			DungeonJigsawGenerator.LayoutResult layout =
					DungeonJigsawGenerator.buildLayout(level, simDefinition, seed);
			if (!layout.success()) {
				failures++;
				EvteNiaDungeoning.LOGGER.warn(
						"SIMULATE run {}/{} seed={} FAILED: {}",
						i + 1, runs, seed, layout.failureReason());
				// A failed layout adds no SimulationRun, so it never affects the averages or the
				// worst-run list.
				continue;
			}

			List<JigsawConnectorScanner.OpenConnector> opens = JigsawConnectorScanner.scan(
					layout.pieces(), level.getStructureManager(), RandomSource.create(seed));
			// Takes the largest depth among placed pieces; an empty depth map gives 0.
			int maxDepth = layout.pieceDepths().values().stream()
					.mapToInt(Integer::intValue).max().orElse(0);
			completed.add(new SimulationRun(
					seed,
					layout.pieces().size(),
					opens.size(),
					maxDepth,
					opens));
		}

		SimulationReport report = summarize(dungeonId, depth, runs, failures, completed);
		logReport(report);
		return report;
	}

	private static SimulationReport summarize(String dungeonId, int depth, int runs, int failures,
			List<SimulationRun> completed) {
		int runsWithOpens = 0;
		int maxOpens = 0;
		double totalOpens = 0;
		double totalPieces = 0;
		for (SimulationRun run : completed) {
			totalOpens += run.openConnectors();
			totalPieces += run.pieceCount();
			if (run.openConnectors() > 0) {
				runsWithOpens++;
			}
			maxOpens = Math.max(maxOpens, run.openConnectors());
		}

		// Orders by open connectors, highest first, with ties going to fewer pieces, then keeps
		// five; for example (3 open, 40 pieces), (1, 10), (3, 25) sort as (3,25), (3,40), (1,10).
		List<SimulationRun> worst = completed.stream()
				.sorted(Comparator.comparingInt(SimulationRun::openConnectors).reversed()
						.thenComparingInt(SimulationRun::pieceCount))
				.limit(5)
				.toList();

		int okRuns = completed.size();
		// If every run failed, okRuns is 0 and both averages are reported as 0 instead of dividing
		// by zero; for example, 6 opens over 4 runs gives 1.5.
		double avgOpens = okRuns == 0 ? 0 : totalOpens / okRuns;
		double avgPieces = okRuns == 0 ? 0 : totalPieces / okRuns;

		return new SimulationReport(
				dungeonId, depth, runs, failures, runsWithOpens, maxOpens,
				avgOpens, avgPieces, worst);
	}

	private static void logReport(SimulationReport report) {
		EvteNiaDungeoning.LOGGER.info(
				"SIMULATE '{}' depth={}: runs={}, ok={}, failures={}, runsWithOpen={}, maxOpen={}, avgOpen={} avgPieces={}",
				report.dungeonId(), report.depth(), report.runs(), report.runs() - report.failures(),
				report.failures(), report.runsWithOpenConnectors(), report.maxOpenConnectors(),
				String.format("%.2f", report.avgOpenConnectors()),
				String.format("%.1f", report.avgPieceCount()));

		for (SimulationRun worst : report.worstRuns()) {
			// The worst list can hold runs with no open connectors when fewer than five runs have
			// any; those are not logged.
			if (worst.openConnectors() == 0) {
				continue;
			}
			EvteNiaDungeoning.LOGGER.warn(
					"SIMULATE worst seed={} pieces={} maxDepth={} open={}",
					worst.seed(), worst.pieceCount(), worst.maxDepth(), worst.openConnectors());
			for (JigsawConnectorScanner.OpenConnector open : worst.opens()) {
				EvteNiaDungeoning.LOGGER.warn(
						"  open {} @ piece={} jigsaw={} front={} target={} dir={}",
						open.pieceId(), open.piecePos(), open.jigsawPos(), open.frontPos(),
						open.target(), open.direction());
			}
		}
	}
}
