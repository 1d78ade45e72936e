package com.evtenia.dungeoning.dungeon;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.completion.DungeonCompletionService;
import com.evtenia.dungeoning.completion.ExtractSource;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.event.DungeonEventManager;
import com.evtenia.dungeoning.event.DungeonEventTriggerHandler;
import com.evtenia.dungeoning.event.RuntimeEventMarkerStore;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.network.payload.DungeonReloadFinishedPayload;
import com.evtenia.dungeoning.network.payload.DungeonReloadProgressPayload;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Runs dungeon reloads as a list of steps. A player's reload runs one step per server tick and
 * reports each step to that player's reload screen; the console's reload runs every step at once.
 * At most one reload runs per player.
 */
public final class DungeonReloadService {
    private static final String KEY_PREFIX = "screen.evtenia_dungeoning.reload.";

    /**
     * Running player reloads, by player id. Jobs stay here until their last step has run.
     */
    private static final Map<UUID, ReloadJob> JOBS = new HashMap<>();
    private static boolean tickListenerRegistered;

    private DungeonReloadService() {
    }

    public static boolean isReloading(ServerPlayer player) {
        return JOBS.containsKey(player.getUUID());
    }

    /**
     * Starts a reload for the player. The reload screen opens with the first progress packet; when
     * the last step is done the screen is closed and, if asked, the selection screen is sent.
     * A second request while one runs for the same player is ignored.
     */
    public static void start(ServerPlayer player, DungeonReloadType type, boolean openSelectionScreen) {
        if (isReloading(player)) {
            return;
        }
        ensureTickListener();

        ReloadJob job = new ReloadJob(player.server, player.getUUID(), type, openSelectionScreen);
        JOBS.put(player.getUUID(), job);
        EvteNiaDungeoning.LOGGER.info("Dungeon reload {} started by {}", type, player.getGameProfile().getName());
        job.sendProgress();
    }

    /**
     * Runs the whole reload at once on the calling thread, with nothing sent to any client.
     */
    public static void reloadForConsole(MinecraftServer server, DungeonReloadType type) {
        ReloadJob job = new ReloadJob(server, null, type, false);
        EvteNiaDungeoning.LOGGER.info("Dungeon reload {} started from the console", type);
        while (job.hasNextStep()) {
            job.runNextStep();
        }
        job.finish();
    }

    /**
     * The listener is added on first use rather than at mod construction, so servers that never
     * reload pay nothing for it.
     */
    private static void ensureTickListener() {
        if (tickListenerRegistered) {
            return;
        }
        tickListenerRegistered = true;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, DungeonReloadService::onServerTick);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        // Copied because finishing a job removes it from the map.
        for (ReloadJob job : List.copyOf(JOBS.values())) {
            // A job left behind by a server that has stopped (an integrated server reopened with
            // another world) is dropped instead of run against the old server.
            if (job.server != event.getServer()) {
                JOBS.remove(job.playerId);
                continue;
            }
            if (job.hasNextStep()) {
                job.runNextStep();
            }
            if (job.hasNextStep()) {
                job.sendProgress();
            } else {
                JOBS.remove(job.playerId);
                job.finish();
            }
        }
    }

    private static List<Step> initialSteps(DungeonReloadType type) {
        List<Step> steps = new ArrayList<>();
        switch (type) {
            case FULL -> {
                steps.add(new Step("config", null, job -> DungeonConfigLoader.load()));
                // Jigsaw packs, then the saved instances, dropping those whose dungeon is gone.
                steps.add(new Step("instances", null, job -> DungeonWorldManager.preloadAll(job.server)));
                steps.add(new Step("events", null,
                        job -> DungeonEventManager.reloadAll(job.server.getResourceManager())));
                steps.add(new Step("players", null, job -> {
                    for (ServerPlayer online : job.server.getPlayerList().getPlayers()) {
                        DungeonTeleportService.syncPlayerData(online);
                    }
                }));
            }
            case REFRESH -> steps.add(new Step("config", null,
                    job -> DungeonRegistry.refreshConfigFromDisk(job.server)));
            case RESET_ALL -> {
                steps.add(new Step("config", null, job -> DungeonRegistry.refreshConfigFromDisk(job.server)));
                steps.add(new Step("extract", null, DungeonReloadService::extractAndPlanWipes));
            }
        }
        return steps;
    }

    /**
     * Starts the forced extract for every instance with a player in it; those instances are wiped
     * when their countdown ends. Every dungeon then gets a wipe step of its own, configured ones
     * first, then ids only left in saved instances.
     */
    private static void extractAndPlanWipes(ReloadJob job) {
        DungeonCompletionService.forceExtractAllActiveSessions(job.server);

        Set<String> dungeonIds = new LinkedHashSet<>();
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            dungeonIds.add(definition.id());
        }
        for (DungeonInstance instance : DungeonWorldManager.allInstances()) {
            dungeonIds.add(instance.dungeonId());
        }
        for (String dungeonId : dungeonIds) {
            DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
            String name = definition != null ? definition.name() : dungeonId;
            job.steps.add(new Step("wipe", name, stepJob -> resetDungeon(stepJob.server, dungeonId)));
        }
        job.steps.add(new Step("reset_events", null, stepJob -> {
            RuntimeEventMarkerStore.clearAllConsume();
            DungeonEventTriggerHandler.clearAllActiveZones();
            OneShotTrialSpawnerTracker.clearAll();
        }));
    }

    /**
     * Wipes the dungeon's instances that no countdown is about to wipe. A configured dungeon with
     * no instance left has its placement volume cleared through the forced-reset request.
     */
    private static void resetDungeon(MinecraftServer server, String dungeonId) {
        // Consumes a flag left by an earlier extract, so it cannot be mistaken for this reset.
        DungeonCompletionService.wasRecentlyExtractReset(dungeonId);

        List<DungeonInstance> instances = List.copyOf(DungeonWorldManager.instancesForDungeon(dungeonId));
        int wiped = 0;
        for (DungeonInstance instance : instances) {
            if (DungeonCompletionService.isExtractRunning(instance.instanceId())) {
                continue;
            }
            DungeonCompletionService.requestExtractInstance(
                    server, instance.instanceId(), dungeonId, null, ExtractSource.FORCED_RESET);
            wiped++;
        }
        if (instances.isEmpty() && DungeonConfigLoader.get().findDungeon(dungeonId) != null
                && !DungeonCompletionService.isExtractRunning(dungeonId)) {
            DungeonCompletionService.requestExtract(server, dungeonId, null, ExtractSource.FORCED_RESET);
        }
        // Consumed again: the wipes above raised it, and nothing else reads it for this reset.
        DungeonCompletionService.wasRecentlyExtractReset(dungeonId);
        EvteNiaDungeoning.LOGGER.info("Reset dungeon '{}': {} instance(s) wiped, {} wiped when their countdown ends",
                dungeonId, wiped, instances.size() - wiped);
    }

    /**
     * One unit of reload work with the status shown while it is next in line.
     */
    private record Step(String name, @Nullable String statusArg, Consumer<ReloadJob> action) {
        String statusKey() {
            return KEY_PREFIX + name;
        }
    }

    private static final class ReloadJob {
        private final MinecraftServer server;
        /**
         * Null for the console.
         */
        @Nullable
        private final UUID playerId;
        private final DungeonReloadType type;
        private final boolean openSelectionScreen;
        /**
         * Steps may add further steps while they run, so the total can grow.
         */
        private final List<Step> steps;
        private int nextStep;
        private boolean success = true;

        private ReloadJob(MinecraftServer server, @Nullable UUID playerId, DungeonReloadType type,
                          boolean openSelectionScreen) {
            this.server = server;
            this.playerId = playerId;
            this.type = type;
            this.openSelectionScreen = openSelectionScreen;
            this.steps = initialSteps(type);
        }

        private boolean hasNextStep() {
            return success && nextStep < steps.size();
        }

        /**
         * A failing step ends the reload: the remaining steps are skipped and the reload is
         * reported as failed.
         */
        private void runNextStep() {
            Step step = steps.get(nextStep);
            nextStep++;
            try {
                step.action().accept(this);
            } catch (RuntimeException exception) {
                success = false;
                EvteNiaDungeoning.LOGGER.error("Dungeon reload {} failed at step '{}'", type, step.name(), exception);
            }
        }

        @Nullable
        private ServerPlayer player() {
            return playerId == null ? null : server.getPlayerList().getPlayer(playerId);
        }

        /**
         * Reports the steps done so far and the status of the step that runs next.
         */
        private void sendProgress() {
            ServerPlayer player = player();
            if (player == null || !hasNextStep()) {
                return;
            }
            Step next = steps.get(nextStep);
            PacketDistributor.sendToPlayer(player, new DungeonReloadProgressPayload(
                    nextStep, steps.size(), next.statusKey(), next.statusArg()));
        }

        private void finish() {
            EvteNiaDungeoning.LOGGER.info("Dungeon reload {} {} after {} of {} step(s); {} dungeon(s) configured",
                    type, success ? "finished" : "failed", nextStep, steps.size(),
                    DungeonConfigLoader.get().dungeons().size());

            ServerPlayer player = player();
            if (player == null) {
                return;
            }
            PacketDistributor.sendToPlayer(player, new DungeonReloadProgressPayload(
                    steps.size(), steps.size(), KEY_PREFIX + "done", null));
            PacketDistributor.sendToPlayer(player, new DungeonReloadFinishedPayload(success, openSelectionScreen));
            if (type == DungeonReloadType.FULL && success) {
                player.displayClientMessage(Component.translatable(
                        "message.evtenia_dungeoning.config_reloaded",
                        DungeonConfigLoader.get().dungeons().size(),
                        DungeonConfigLoader.configFile().toString()), false);
            }
            // Sent after the finished packet, so the client closes the reload screen first and
            // the selection screen is what stays open.
            if (openSelectionScreen) {
                DungeonTeleportService.sendSelectionScreen(player);
            }
        }
    }
}
