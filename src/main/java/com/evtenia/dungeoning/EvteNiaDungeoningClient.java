/*
 * Client-only entry point that loads only on the physical client. On the mod bus it registers the
 * keystone block entity renderer and the tooltip component factory. On the game bus it hooks
 * screen initialisation so ReturnToSpawnButton can add its button.
 */
package com.evtenia.dungeoning;

import com.evtenia.dungeoning.client.gui.ReturnToSpawnButton;
import com.evtenia.dungeoning.client.render.DungeonKeystoneRenderer;
import com.evtenia.dungeoning.client.tooltip.DungeonKeyClientTooltip;
import com.evtenia.dungeoning.item.DungeonKeyTooltip;
import com.evtenia.dungeoning.registry.ModBlockEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = EvteNiaDungeoning.MODID, dist = Dist.CLIENT)
public class EvteNiaDungeoningClient {
    public EvteNiaDungeoningClient(IEventBus modEventBus, ModContainer container) {
        modEventBus.addListener(this::registerRenderers);
        modEventBus.addListener(this::registerTooltipComponents);
        NeoForge.EVENT_BUS.addListener(ReturnToSpawnButton::onScreenInit);
        EvteNiaDungeoning.LOGGER.info("EvteNia Dungeoning client setup");
    }

    /**
     * Binds the keystone block entity type to its renderer; each block entity instance is drawn by
     * a DungeonKeystoneRenderer created through the constructor reference.
     */
    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                ModBlockEntities.DUNGEON_KEYSTONE.get(),
                DungeonKeystoneRenderer::new);
    }

    private void registerTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        // Maps the DungeonKeyTooltip data type to DungeonKeyClientTooltip, so tooltip data of that
        // type is drawn by that client component.
        event.register(DungeonKeyTooltip.class, DungeonKeyClientTooltip::new);
    }
}
