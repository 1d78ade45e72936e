/*
 * Registers the mod's network payloads when NeoForge fires its payload registration event, pairing
 * each payload type with its stream codec and a handler. Five payloads travel from server to
 * client and feed the client's select screen, dungeon cache, reload progress and extract
 * countdown. Four travel from client to server and either drive the teleport service for the
 * sending player or set an event marker. Each handler defined here defers its work through
 * enqueueWork instead of acting directly in the callback.
 */
package com.evtenia.dungeoning.network;

import com.evtenia.dungeoning.client.ClientDungeonCache;
import com.evtenia.dungeoning.client.ClientDungeonHandlers;
import com.evtenia.dungeoning.client.ClientExtractCountdown;
import com.evtenia.dungeoning.network.payload.DungeonExtractCountdownPayload;
import com.evtenia.dungeoning.network.payload.DungeonReloadFinishedPayload;
import com.evtenia.dungeoning.network.payload.DungeonReloadProgressPayload;
import com.evtenia.dungeoning.network.payload.OpenDungeonSelectPayload;
import com.evtenia.dungeoning.network.payload.ResetDungeonsPayload;
import com.evtenia.dungeoning.network.payload.ReturnFromDungeonPayload;
import com.evtenia.dungeoning.network.payload.SelectDungeonPayload;
import com.evtenia.dungeoning.network.payload.SetDungeonEventMarkerPayload;
import com.evtenia.dungeoning.network.payload.SyncPlayerDungeonDataPayload;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "evtenia_dungeoning")
public final class ModNetworking {
	/**
	 * This one version string is given to the registrar for every payload registered below.
	 */
	private static final String PROTOCOL_VERSION = "1";

	private ModNetworking() {
	}

	@SubscribeEvent
	public static void registerPayloads(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

		// The playToClient registrations are handled on the client; each handler only forwards the
		// payload to client-side code.
		registrar.playToClient(
				OpenDungeonSelectPayload.TYPE,
				OpenDungeonSelectPayload.STREAM_CODEC,
				ModNetworking::handleOpenDungeonSelectClient);

		registrar.playToClient(
				SyncPlayerDungeonDataPayload.TYPE,
				SyncPlayerDungeonDataPayload.STREAM_CODEC,
				ModNetworking::handleSyncPlayerDungeonDataClient);

		registrar.playToClient(
				DungeonReloadProgressPayload.TYPE,
				DungeonReloadProgressPayload.STREAM_CODEC,
				ModNetworking::handleDungeonReloadProgressClient);

		registrar.playToClient(
				DungeonReloadFinishedPayload.TYPE,
				DungeonReloadFinishedPayload.STREAM_CODEC,
				ModNetworking::handleDungeonReloadFinishedClient);

		registrar.playToClient(
				DungeonExtractCountdownPayload.TYPE,
				DungeonExtractCountdownPayload.STREAM_CODEC,
				ModNetworking::handleExtractCountdownClient);

		// The playToServer registrations are handled on the server and act on the player who sent
		// them.
		registrar.playToServer(
				SelectDungeonPayload.TYPE,
				SelectDungeonPayload.STREAM_CODEC,
				ModNetworking::handleSelectDungeonServer);

		registrar.playToServer(
				ResetDungeonsPayload.TYPE,
				ResetDungeonsPayload.STREAM_CODEC,
				ModNetworking::handleResetDungeonsServer);

		registrar.playToServer(
				ReturnFromDungeonPayload.TYPE,
				ReturnFromDungeonPayload.STREAM_CODEC,
				ModNetworking::handleReturnFromDungeonServer);

		registrar.playToServer(
				SetDungeonEventMarkerPayload.TYPE,
				SetDungeonEventMarkerPayload.STREAM_CODEC,
				(payload, context) -> SetDungeonEventMarkerPayload.handle(payload, context));
	}

	private static void handleOpenDungeonSelectClient(OpenDungeonSelectPayload payload, IPayloadContext context) {
		// enqueueWork moves screen opening off the network callback and onto the main thread.
		context.enqueueWork(() -> ClientDungeonHandlers.openDungeonSelectScreen(payload));
	}

	private static void handleSyncPlayerDungeonDataClient(SyncPlayerDungeonDataPayload payload, IPayloadContext context) {
		// The client-side dungeon cache is replaced from the synced data on the main thread, in
		// arrival order with the other queued work.
		context.enqueueWork(() -> ClientDungeonCache.update(payload));
	}

	private static void handleDungeonReloadProgressClient(DungeonReloadProgressPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ClientDungeonHandlers.handleReloadProgress(payload));
	}

	private static void handleDungeonReloadFinishedClient(DungeonReloadFinishedPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ClientDungeonHandlers.handleReloadFinished(payload));
	}

	private static void handleExtractCountdownClient(DungeonExtractCountdownPayload payload, IPayloadContext context) {
		// Countdown updates are queued the same way as the other client payloads.
		context.enqueueWork(() -> ClientExtractCountdown.handle(payload));
	}

	private static void handleSelectDungeonServer(SelectDungeonPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Requests proceed only when the context's player is a ServerPlayer; otherwise the
			// payload is dropped with no reply.
			if (context.player() instanceof ServerPlayer player) {
				// The dungeon id is passed on as sent, and resolving it is left to selectDungeon.
				DungeonTeleportService.selectDungeon(player, payload.dungeonId());
			}
		});
	}

	private static void handleResetDungeonsServer(ResetDungeonsPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				// The reset applies to the sending player, since the payload itself carries no
				// target.
				DungeonTeleportService.resetAllDungeons(player);
			}
		});
	}

	private static void handleReturnFromDungeonServer(ReturnFromDungeonPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				// The return request also names no target and acts on the sender.
				DungeonTeleportService.requestReturnToSpawn(player);
			}
		});
	}
}
