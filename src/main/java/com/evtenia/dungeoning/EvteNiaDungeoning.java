/*
 * Entry point for the mod's common side. The constructor registers the deferred registers on the
 * mod bus, then attaches gameplay listeners to the NeoForge game bus. Each data-pack reload
 * refreshes the two event managers. Each server start rebuilds the dungeon registry from config.
 * Every server tick drives the completion service. Player data is synced on login and on dimension
 * change, and every 40 ticks while the player stays in a dungeon dimension. Login also queues a
 * rescue of any orphaned dungeon session.
 */
package com.evtenia.dungeoning;

import com.evtenia.dungeoning.command.DungeonCommands;
import com.evtenia.dungeoning.completion.DungeonCompletionService;
import com.evtenia.dungeoning.completion.DungeonCompletionTriggers;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.dungeon.DungeonRegistry;
import com.evtenia.dungeoning.event.DungeonEventDetector;
import com.evtenia.dungeoning.event.DungeonEventManager;
import com.evtenia.dungeoning.event.EventPollManager;
import com.evtenia.dungeoning.item.DungeonKeyAnvilHandler;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.registry.ModBlockEntities;
import com.evtenia.dungeoning.registry.ModBlocks;
import com.evtenia.dungeoning.registry.ModCreativeTabs;
import com.evtenia.dungeoning.registry.ModDataComponents;
import com.evtenia.dungeoning.registry.ModItems;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;
import com.evtenia.dungeoning.teleport.TeleportBlockHandler;
import com.evtenia.dungeoning.teleport.TeleportChargeHandler;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(EvteNiaDungeoning.MODID)
public class EvteNiaDungeoning {

    public static final String MODID = EvteNiaDungeoningConstants.MODID;
    public static final Logger LOGGER = LogUtils.getLogger();

    public EvteNiaDungeoning(IEventBus modEventBus) {
        // Deferred registers must be attached to the mod bus here, in the constructor, so their
        // entries exist when the registration events fire.
        ModAttachments.ATTACHMENT_TYPES.register(modEventBus);
        ModDataComponents.DATA_COMPONENTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);

        modEventBus.addListener(this::commonSetup);

        // The listeners below take gameplay, server and player events, which arrive on the
        // NeoForge game bus rather than on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(DungeonCommands::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(TeleportChargeHandler::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(TeleportChargeHandler::onLivingIncomingDamage);
        NeoForge.EVENT_BUS.addListener(TeleportChargeHandler::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(TeleportBlockHandler::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DungeonCompletionTriggers::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(DungeonCompletionTriggers::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DungeonKeyAnvilHandler::onAnvilUpdate);
        NeoForge.EVENT_BUS.addListener(DungeonKeyAnvilHandler::onAnvilRepair);
        NeoForge.EVENT_BUS.addListener(DungeonEventDetector::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DungeonEventDetector::onLogout);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(this::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(this::onPlayerTick);
    }

    /**
     * Both managers are added on every reload, so they are refreshed each time data packs load or
     * /reload runs.
     */
    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(DungeonEventManager.INSTANCE);
        event.addListener(EventPollManager.INSTANCE);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("EvteNia Dungeoning common setup");
    }

    private void onServerStarting(ServerStartingEvent event) {
        // The registry is rebuilt at every server start, before players can join, so dimension
        // checks such as the one in onPlayerTick see the current config.
        DungeonRegistry.rebuildFromConfig();
        LOGGER.info(
                "EvteNia Dungeoning loaded {} dungeon(s); teleport charge {}s ({} ticks)",
                DungeonConfigLoader.get().dungeons().size(),
                DungeonConfigLoader.get().teleportChargeSeconds(),
                DungeonConfigLoader.get().teleportChargeTicks());
    }

    /**
     * The Post phase runs once per server tick, after the world has ticked.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        DungeonCompletionService.onServerTick(event.getServer());
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DungeonTeleportService.syncPlayerData(player);
            // The rescue is queued with server.execute, so it runs later on the server thread
            // instead of inside the login event, after the data sync above.
            player.server.execute(() -> DungeonCompletionService.rescueOrphanedSession(player));
        }
    }

    private void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DungeonTeleportService.syncPlayerData(player);
        }
    }

    /**
     * Periodically sync dungeon/session data while players are in dungeon dimensions.
     */
    private void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!DungeonRegistry.isDungeonDimension(player.level().dimension())) {
            return;
        }
        // This fires every 40 ticks, for example at tickCount 0, 40 and 80. Dimension changes are
        // already synced at once by onPlayerChangedDimension, so this only refreshes players who
        // stay inside a dungeon dimension.
        if (player.tickCount % 40 == 0) {
            DungeonTeleportService.syncPlayerData(player);
        }
    }
}
