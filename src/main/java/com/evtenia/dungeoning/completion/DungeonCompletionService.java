/*
 * Runs the timed extraction of players from dungeon instances and the start and end of each
 * player's dungeon session. A request resolves a dungeon id to one or more instance ids. For each
 * instance with online session players, it posts a cancellable request event, then stores a
 * countdown in PENDING keyed by that instance id. onServerTick counts every pending entry down and
 * sends countdown payloads. When an entry reaches zero, finishExtract teleports the recorded
 * players to their entry points, clears their session data, deactivates keystone gates, wipes the
 * instance and posts a completion event. All state sits in two static collections, a plain HashMap
 * and a HashSet, shared by every method with no synchronization.
 */
package com.evtenia.dungeoning.completion;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.api.event.DungeonCompletedEvent;
import com.evtenia.dungeoning.api.event.DungeonCompletionRequestEvent;
import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.dungeon.DungeonRegistry;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.network.payload.DungeonExtractCountdownPayload;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;
import com.evtenia.dungeoning.portal.DungeonPortalSupport;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class DungeonCompletionService {

    /**
     * Countdown length in seconds; it is multiplied by 20 ticks per second, so a new extract
     * starts at 200 ticks.
     */
    public static final int COUNTDOWN_SECONDS = 10;

    /**
     * Pending extracts keyed by instance id, or by the dungeon id itself when requestExtract found
     * no tracked instances and passed the dungeon id as the instance id. Entries are removed only
     * in finishExtract.
     */
    private static final Map<String, PendingExtract> PENDING = new HashMap<>();
    /**
     * Dungeon ids whose instance or dungeon was wiped through a reset or extract path. Each entry
     * is a one-shot flag read by wasRecentlyExtractReset.
     */
    private static final Set<String> RECENTLY_EXTRACT_RESET = new HashSet<>();

    private DungeonCompletionService() {}

    /**
     * Counts online players whose active dungeon id matches, across every instance of that
     * dungeon.
     */
    public static boolean hasActiveSessions(MinecraftServer server, String dungeonId) {
        return !playersInSession(server, dungeonId).isEmpty();
    }

    /**
     * Checks keys first, then scans every pending entry so that either a dungeon id or an instance
     * id matches. The cost is linear in the number of pending extracts.
     */
    public static boolean isExtractRunning(String dungeonOrInstanceId) {
        if (PENDING.containsKey(dungeonOrInstanceId)) return true;
        for (PendingExtract pending : PENDING.values()) {
            if (dungeonOrInstanceId.equals(pending.dungeonId)
                    || dungeonOrInstanceId.equals(pending.instanceId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAnyPendingExtract() {
        return !PENDING.isEmpty();
    }

    /**
     * Set.remove returns true only when the id was present and also clears it, so a second call
     * returns false until the id is flagged again.
     */
    public static boolean wasRecentlyExtractReset(String dungeonId) {
        return RECENTLY_EXTRACT_RESET.remove(dungeonId);
    }

    /**
     * The server comes from the triggerer, so a null triggerer makes this overload return false
     * without doing anything.
     */
    public static boolean requestExtract(String dungeonId, @Nullable ServerPlayer triggerer, ExtractSource source) {
        MinecraftServer server = triggerer != null ? triggerer.server : null;
        if (server == null) return false;
        return requestExtract(server, dungeonId, triggerer, source);
    }

    public static boolean requestExtract(MinecraftServer server, String dungeonId,
                                         @Nullable ServerPlayer triggerer, ExtractSource source) {
        // Returns true when a countdown was started, was already running under this key, or when
        // an empty target was wiped at once. Returns false for an unknown or blank id, for no
        // players, or when a listener cancels the request.
        if (dungeonId == null || dungeonId.isBlank()) return false;

        DungeonDefinition def = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (def == null) {
            if (triggerer != null) {
                triggerer.displayClientMessage(Component.translatable(
                        "message.evtenia_dungeoning.invalid_dungeon"), false);
            }
            return false;
        }
        // PENDING keys are normally instance ids, so this only hits an extract stored under the
        // dungeon id by the no-instance fallback below.
        if (PENDING.containsKey(dungeonId)) return true;

        // A triggerer inside a session of this dungeon extracts only their own instance, not every
        // instance of the dungeon.
        if (triggerer != null) {
            PlayerDungeonData data = triggerer.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
            if (data.hasActiveSession() && dungeonId.equals(data.activeDungeonId())) {
                return requestExtractInstance(server, data.resolvedInstanceId(), dungeonId, triggerer, source);
            }
        }

        List<DungeonInstance> instances = DungeonWorldManager.instancesForDungeon(dungeonId);
        // With no tracked instances, a forced reset wipes the whole dungeon definition right away
        // and flags it, without a countdown.
        if (instances.isEmpty()) {
            if (source == ExtractSource.FORCED_RESET) {
                DungeonWorldManager.wipeDungeon(server, def);
                RECENTLY_EXTRACT_RESET.add(dungeonId);
                return true;
            }
            // This check is by dungeon type, while requestExtractInstance checks again by instance
            // id and may still find nobody.
            List<ServerPlayer> sessionPlayers = playersInDungeonType(server, dungeonId);
            if (sessionPlayers.isEmpty()) {
                if (triggerer != null) {
                    triggerer.displayClientMessage(Component.translatable(
                            "message.evtenia_dungeoning.extract_no_players"), true);
                }
                return false;
            }
            // The dungeon id is used as the instance id here, which matches sessions whose
            // resolved instance id fell back to the dungeon id when they began.
            return requestExtractInstance(server, dungeonId, dungeonId, triggerer, source);
        }

        boolean any = false;
        for (DungeonInstance instance : instances) {
            // The non-short-circuit |= makes every instance get its own request even after one
            // succeeds; the result is true if any of them did.
            any |= requestExtractInstance(server, instance.instanceId(), dungeonId, triggerer, source);
        }
        return any;
    }

    public static boolean requestExtractInstance(MinecraftServer server, String instanceId, String dungeonId,
                                                 @Nullable ServerPlayer triggerer, ExtractSource source) {
        // A second request for the same instance returns true but does not restart its countdown.
        if (instanceId == null || instanceId.isBlank()) return false;
        if (PENDING.containsKey(instanceId)) return true;

        // def may be null; messages then fall back to the raw dungeon id.
        DungeonDefinition def = DungeonConfigLoader.get().findDungeon(dungeonId);
        List<ServerPlayer> sessionPlayers = playersInInstance(server, instanceId);

        if (sessionPlayers.isEmpty()) {
            // With nobody in the instance, these four sources wipe it at once and flag the dungeon
            // id whatever the source. Any other source fails and tells the triggerer.
            if (source == ExtractSource.FORCED_RESET || source == ExtractSource.TRIGGER
                    || source == ExtractSource.COMMAND || source == ExtractSource.API) {
                DungeonWorldManager.wipeInstance(server, instanceId);
                RECENTLY_EXTRACT_RESET.add(dungeonId);
                return true;
            }
            if (triggerer != null) {
                triggerer.displayClientMessage(Component.translatable(
                        "message.evtenia_dungeoning.extract_no_players"), true);
            }
            return false;
        }

        // The event is posted only when players are present; if it is cancelled, nothing is
        // recorded and no countdown is sent.
        DungeonCompletionRequestEvent requestEvent = new DungeonCompletionRequestEvent(dungeonId, triggerer, source);
        NeoForge.EVENT_BUS.post(requestEvent);
        if (requestEvent.isCanceled()) return false;

        // Player set fixed at request time. Anyone who joins the instance later is not teleported
        // at finish. Anyone who goes offline or switches instance is skipped then.
        Set<UUID> uuids = new HashSet<>();
        for (ServerPlayer player : sessionPlayers) {
            uuids.add(player.getUUID());
        }

        // Example: 10 seconds × 20 = 200 ticks.
        PENDING.put(instanceId, new PendingExtract(dungeonId, instanceId, source,
                COUNTDOWN_SECONDS * 20, uuids));
        // This first payload goes through the def-only overload, so a missing definition sends
        // empty name and id strings.
        broadcastCountdown(server, def, COUNTDOWN_SECONDS, true, uuids);
        for (ServerPlayer player : sessionPlayers) {
            player.displayClientMessage(Component.translatable(
                    "message.evtenia_dungeoning.extract_countdown",
                    def != null ? def.name() : dungeonId, COUNTDOWN_SECONDS), false);
        }

        EvteNiaDungeoning.LOGGER.info("Started dungeon extract for '{}' instance '{}' ({}) with {} player(s)",
                dungeonId, instanceId, source, sessionPlayers.size());
        return true;
    }

    /** Starts a forced-reset extract for every instance that has a player in an active session. */
    public static void forceExtractAllActiveSessions(MinecraftServer server) {
        // The set removes duplicates, so an instance shared by several players gets one request.
        Set<String> instanceIds = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
            if (data.hasActiveSession()) {
                instanceIds.add(data.resolvedInstanceId());
            }
        }
        if (instanceIds.isEmpty()) return;

        for (String instanceId : instanceIds) {
            // The dungeon id falls back to the instance id itself. It prefers the live instance's
            // dungeon id, else the first online player in that instance who has a non-null active
            // dungeon id.
            String dungeonId = instanceId;
            DungeonInstance instance = DungeonWorldManager.getInstanceById(instanceId);
            if (instance != null) {
                dungeonId = instance.dungeonId();
            } else {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
                    if (instanceId.equals(data.resolvedInstanceId()) && data.activeDungeonId() != null) {
                        dungeonId = data.activeDungeonId();
                        break;
                    }
                }
            }
            // With a null triggerer no messages are shown. FORCED_RESET means an instance that is
            // empty by the time of the request is wiped at once.
            requestExtractInstance(server, instanceId, dungeonId, null, ExtractSource.FORCED_RESET);
        }
    }

    /**
     * Each call takes one tick off every pending countdown and finishes the ones that reach zero.
     */
    public static void onServerTick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;

        // Finished ids are gathered first and handled after the loop, because finishExtract
        // removes entries from PENDING. Removing them while iterating the HashMap would throw
        // ConcurrentModificationException.
        List<String> finished = new ArrayList<>();
        for (Map.Entry<String, PendingExtract> entry : PENDING.entrySet()) {
            PendingExtract pending = entry.getValue();
            pending.ticksRemaining--;

            // Sends on each whole-second tick and at zero. Trace from 200: the first call gives
            // 199, so no send. At 180 it sends (180+19)/20 = 9, at 20 it sends 1, and at 0 it
            // sends 0 and then finishes.
            if (pending.ticksRemaining % 20 == 0 || pending.ticksRemaining <= 0) {
                DungeonDefinition def = DungeonConfigLoader.get().findDungeon(pending.dungeonId);
                String name = def != null ? def.name() : pending.dungeonId;
                int seconds = Math.max(0, (pending.ticksRemaining + 19) / 20);
                // Passes the pending dungeon id as a fallback, so the payload keeps a real id even
                // when the definition is missing.
                broadcastCountdown(server, def, name, pending.dungeonId,
                        seconds, true, pending.playerIds);
            }

            if (pending.ticksRemaining <= 0) {
                finished.add(pending.instanceId);
            }
        }

        for (String instanceId : finished) {
            finishExtract(server, instanceId);
        }
    }

    private static void finishExtract(MinecraftServer server, String instanceId) {
        // Removing first makes a repeated call for the same id return at once.
        PendingExtract pending = PENDING.remove(instanceId);
        if (pending == null) return;

        String dungeonId = pending.dungeonId;
        DungeonDefinition def = DungeonConfigLoader.get().findDungeon(dungeonId);
        List<ServerPlayer> extracted = new ArrayList<>();
        Set<KeystoneRef> keystones = new HashSet<>();

        // The live instance's keystone is read here because wipeInstance below removes the
        // instance. The record set merges duplicates with the players' entry keystones.
        DungeonInstance live = DungeonWorldManager.getInstanceById(instanceId);
        if (live != null && live.hasKeystone()) {
            keystones.add(new KeystoneRef(live.keystoneDimensionId(), live.keystoneX(),
                    live.keystoneY(), live.keystoneZ()));
        }

        for (UUID uuid : pending.playerIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) continue;
            PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
            // Skips players whose session has since ended or now points at another instance, for
            // example after leaveInstance.
            if (!instanceId.equals(data.resolvedInstanceId())) continue;

            if (data.hasEntryKeystone()) {
                keystones.add(new KeystoneRef(data.entryKeystoneDimensionId(), data.entryKeystoneX(),
                        data.entryKeystoneY(), data.entryKeystoneZ()));
            }

            teleportPlayerToEntry(player, data);
            // Return time is the overworld game time and is stored only for players not in
            // creative mode.
            long now = server.overworld().getGameTime();
            PlayerDungeonData cleared = data.clearSession();
            if (!player.isCreative()) {
                cleared = cleared.withReturnTime(now);
            }
            player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), cleared);
            DungeonTeleportService.syncPlayerData(player);
            player.displayClientMessage(Component.translatable(
                    "message.evtenia_dungeoning.extracted_from_dungeon"), false);
            extracted.add(player);
        }

        // Each unique keystone gate is deactivated once. A dimension that is not loaded on this
        // server is skipped.
        for (KeystoneRef ref : keystones) {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(ref.dimensionId()));
            ServerLevel level = server.getLevel(dim);
            if (level != null) {
                DungeonPortalSupport.deactivateGateAtKeystone(level,
                        new BlockPos(ref.x(), ref.y(), ref.z()));
            }
        }

        // The wipe runs only after every extracted player has been teleported out.
        DungeonWorldManager.wipeInstance(server, instanceId);
        if (pending.source == ExtractSource.FORCED_RESET) {
            RECENTLY_EXTRACT_RESET.add(dungeonId);
        }
        // A final inactive payload at 0 seconds goes to the whole original player set, including
        // players skipped above, so client countdowns stop.
        broadcastCountdown(server, def, 0, false, pending.playerIds);

        // The event lists only the players actually extracted; the list may be empty.
        NeoForge.EVENT_BUS.post(new DungeonCompletedEvent(dungeonId, extracted, pending.source));
        EvteNiaDungeoning.LOGGER.info("Finished dungeon extract for '{}' instance '{}' — {} player(s), source {}",
                dungeonId, instanceId, extracted.size(), pending.source);
    }

    /** Single-player escape during an active session. */
    public static void leaveInstance(ServerPlayer player) {
        // Sends one player back to their entry point and clears their session. An instance left
        // with no occupants is closed unless an extract is counting down for it.
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        if (!data.hasActiveSession()) return;

        String instanceId = data.resolvedInstanceId();
        teleportPlayerToEntry(player, data);
        long now = player.server.overworld().getGameTime();
        PlayerDungeonData cleared = data.clearSession();
        if (!player.isCreative()) {
            cleared = cleared.withReturnTime(now);
        }
        player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), cleared);
        DungeonTeleportService.syncPlayerData(player);
        // The occupant is removed before the emptiness check, so the leaving player is not
        // counted.
        DungeonWorldManager.removeOccupant(player.server, instanceId, player.getUUID());

        // If an extract is pending for this instance, the gate and wipe are left to finishExtract.
        if (!DungeonWorldManager.hasOccupants(instanceId) && !isExtractRunning(instanceId)) {
            DungeonInstance instance = DungeonWorldManager.getInstanceById(instanceId);
            if (instance != null && instance.hasKeystone()) {
                ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(instance.keystoneDimensionId()));
                ServerLevel level = player.server.getLevel(dim);
                if (level != null) {
                    DungeonPortalSupport.deactivateGateAtKeystone(level, instance.keystonePos());
                }
            }
            DungeonWorldManager.wipeInstance(player.server, instanceId);
        }

        player.displayClientMessage(Component.translatable(
                "message.evtenia_dungeoning.left_dungeon"), false);
    }

    /**
     * If the session's instance is gone, or the player is in the dungeon dimension but outside
     * the live instance bounds, sends the player back to the entry point and clears the session.
     * Otherwise refreshes the player's occupancy of the instance.
     */
    public static void rescueOrphanedSession(ServerPlayer player) {
        // Rescue happens when the instance no longer exists, whatever the dimension, or when it
        // exists and the player is in a dungeon dimension outside its bounds. Unlike
        // leaveInstance, no return time is recorded.
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        if (!data.hasActiveSession()) return;

        String instanceId = data.resolvedInstanceId();
        DungeonInstance instance = DungeonWorldManager.getInstanceById(instanceId);
        boolean inDungeonDim = DungeonRegistry.isDungeonDimension(player.level().dimension());
        boolean instanceGone = instance == null;
        boolean outsideLiveBounds = instance != null && inDungeonDim
                && !instance.contains(player.blockPosition());

        if (instanceGone || outsideLiveBounds) {
            if (!inDungeonDim && !instanceGone) return;
            teleportPlayerToEntry(player, data);
            PlayerDungeonData cleared = data.clearSession();
            player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), cleared);
            DungeonTeleportService.syncPlayerData(player);
            DungeonWorldManager.removeOccupant(player.server, instanceId, player.getUUID());
            player.displayClientMessage(Component.translatable(
                    "message.evtenia_dungeoning.extracted_from_dungeon"), false);
        } else {
            // Reached when the instance exists and the player is either inside its bounds or
            // outside any dungeon dimension; occupancy is registered again in both cases.
            DungeonWorldManager.addOccupant(player.server, instanceId, player.getUUID());
        }
    }

    /**
     * Falls back to the player's respawn position when no entry waypoint exists or its dimension
     * is not loaded. Fall distance is reset on every path so the teleport does not cause fall
     * damage.
     */
    private static void teleportPlayerToEntry(ServerPlayer player, PlayerDungeonData data) {
        if (!data.hasEntryWaypoint()) {
            DimensionTransition transition = player.findRespawnPositionAndUseSpawnBlock(
                    false, DimensionTransition.DO_NOTHING);
            player.changeDimension(transition);
            player.resetFallDistance();
            return;
        }

        ResourceKey<Level> dim = data.entryDimension();
        ServerLevel level = player.server.getLevel(dim);
        if (level == null) {
            DimensionTransition transition = player.findRespawnPositionAndUseSpawnBlock(
                    false, DimensionTransition.DO_NOTHING);
            player.changeDimension(transition);
            player.resetFallDistance();
            return;
        }

        player.teleportTo(level, data.entryX(), data.entryY(), data.entryZ(),
                data.entryYaw(), data.entryPitch());
        player.resetFallDistance();
    }

    /**
     * Same matching as playersInDungeonType: by dungeon id, across all instances.
     */
    public static List<ServerPlayer> playersInSession(MinecraftServer server, String dungeonId) {
        return playersInDungeonType(server, dungeonId);
    }

    /**
     * dungeonId must be non-null, since equals is called on it. Players with a null active dungeon
     * id never match.
     */
    public static List<ServerPlayer> playersInDungeonType(MinecraftServer server, String dungeonId) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
            if (dungeonId.equals(data.activeDungeonId())) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Matches by resolved instance id only, so it separates instances of the same dungeon.
     */
    public static List<ServerPlayer> playersInInstance(MinecraftServer server, String instanceId) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
            if (instanceId.equals(data.resolvedInstanceId())) {
                players.add(player);
            }
        }
        return players;
    }

    private static void broadcastCountdown(MinecraftServer server, @Nullable DungeonDefinition def,
                                           int secondsRemaining, boolean active, Set<UUID> playerIds) {
        // With no definition both name and id become empty strings.
        String name = def != null ? def.name() : "";
        String id = def != null ? def.id() : "";
        broadcastCountdown(server, def, name, id, secondsRemaining, active, playerIds);
    }

    private static void broadcastCountdown(MinecraftServer server, @Nullable DungeonDefinition def,
                                           String name, String id, int secondsRemaining,
                                           boolean active, Set<UUID> playerIds) {
        // A definition, when present, takes priority over the name and id arguments.
        String dungeonId = def != null ? def.id() : id;
        String dungeonName = def != null ? def.name() : name;
        DungeonExtractCountdownPayload payload = new DungeonExtractCountdownPayload(
                dungeonId, dungeonName, secondsRemaining, active);
        // The same payload object goes to every online player in the set; offline ids are skipped.
        for (UUID uuid : playerIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** Starts a session from a portal, using a nearby keystone as the return point when one exists. */
    public static void beginSessionFromPortal(ServerPlayer player, String dungeonId, BlockPos portalPos) {
        // With a keystone near the portal, the entry point is the block in front of the keystone's
        // FACING side. Without one, it is the player's current position.
        ServerLevel level = player.serverLevel();
        Optional<BlockPos> keystoneOpt = DungeonPortalSupport.findNearbyKeystone(
                level, portalPos, dungeonId);
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());

        if (keystoneOpt.isPresent()) {
            BlockPos keystonePos = keystoneOpt.get();
            BlockState keystoneState = level.getBlockState(keystonePos);
            Direction facing = keystoneState.getValue(DungeonKeystoneBlock.FACING);
            BlockPos standPos = keystonePos.relative(facing);

            // Example: keystone at (10, 64, 10) facing north gives stand block (10, 64, 9), entry
            // (10.5, 64, 9.5), yaw 180 and pitch 0.
            double x = standPos.getX() + 0.5;
            double y = standPos.getY();
            double z = standPos.getZ() + 0.5;
            float yaw = facing.toYRot();

            DungeonInstance bound = DungeonWorldManager.getInstanceForKeystone(level.dimension(), keystonePos);
            // Uses the instance bound to this keystone, else falls back to the dungeon id as the
            // instance id.
            String instanceId = bound != null ? bound.instanceId() : dungeonId;
            player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data.withSession(
                    dungeonId, instanceId, level.dimension(), x, y, z, yaw, 0.0F,
                    level.dimension(), keystonePos));
            DungeonWorldManager.addOccupant(player.server, instanceId, player.getUUID());
        } else {
            // Without a keystone the instance is looked up by dungeon id, with the same dungeon-id
            // fallback.
            DungeonInstance fallback = DungeonWorldManager.getInstance(dungeonId);
            String instanceId = fallback != null ? fallback.instanceId() : dungeonId;
            player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data.withSessionNoKeystone(
                    dungeonId, instanceId, level.dimension(),
                    player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot()));
            DungeonWorldManager.addOccupant(player.server, instanceId, player.getUUID());
        }
    }

    /**
     * Records the player's current position and rotation as the return point, then registers them
     * as an occupant.
     */
    public static void beginSessionWithoutKeystone(ServerPlayer player, String dungeonId) {
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        DungeonInstance instance = DungeonWorldManager.getInstance(dungeonId);
        String instanceId = instance != null ? instance.instanceId() : dungeonId;
        player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data.withSessionNoKeystone(
                dungeonId, instanceId, player.level().dimension(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()));
        DungeonWorldManager.addOccupant(player.server, instanceId, player.getUUID());
    }

    /**
     * Countdown state for one extract. ticksRemaining is the only field that changes, and only
     * onServerTick changes it.
     */
    private static final class PendingExtract {
        private final String dungeonId;
        private final String instanceId;
        private final ExtractSource source;
        private int ticksRemaining;
        private final Set<UUID> playerIds;

        private PendingExtract(String dungeonId, String instanceId, ExtractSource source,
                               int ticksRemaining, Set<UUID> playerIds) {
            this.dungeonId = dungeonId;
            this.instanceId = instanceId;
            this.source = source;
            this.ticksRemaining = ticksRemaining;
            this.playerIds = playerIds;
        }
    }

    /**
     * Record equality by dimension and coordinates lets the HashSet in finishExtract merge the
     * same keystone reported several times.
     */
    private record KeystoneRef(String dimensionId, int x, int y, int z) {}
}
