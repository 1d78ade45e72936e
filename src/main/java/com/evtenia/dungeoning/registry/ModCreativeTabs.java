/*
 * Registers the mod's single creative tab, titled by a translation key and showing a dungeon key
 * as its icon. Each time the tab contents are built, it calls DungeonConfigLoader.load() first. It
 * then lists the unbound key, every attuned key variant from DungeonKeyVariants, and the six block
 * items from ModItems. Items appear in the tab in the order they are accepted.
 */
package com.evtenia.dungeoning.registry;

import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.item.DungeonKeyVariants;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "evtenia_dungeoning");

    /**
     * Registered as evtenia_dungeoning:main; the builder runs inside the supplier, so it does not
     * run before registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.evtenia_dungeoning"))
                    .icon(() -> new ItemStack(ModItems.DUNGEON_KEY.get()))
                    .displayItems((params, output) -> {
                        // The config is loaded before the key variants are built, so
                        // allAttunedKeys reflects the config as it stands each time this callback
                        // runs.
                        DungeonConfigLoader.load();
                        // The unbound key goes first so it leads the tab, ahead of any attuned
                        // variants.
                        output.accept(DungeonKeyVariants.unboundKey());
                        // Attuned keys are accepted one by one in the order allAttunedKeys returns
                        // them; an empty list simply adds none.
                        for (ItemStack attuned : DungeonKeyVariants.allAttunedKeys()) {
                            output.accept(attuned);
                        }
                        // The block items follow in a fixed order that matches their declaration
                        // order in ModItems.
                        output.accept(ModItems.DUNGEON_PORTAL_FRAME.get());
                        output.accept(ModItems.DUNGEON_PORTAL.get());
                        output.accept(ModItems.DUNGEON_KEYSTONE.get());
                        output.accept(ModItems.DUNGEON_END_PAD.get());
                        output.accept(ModItems.DUNGEON_PLAYER_SPAWN.get());
                        output.accept(ModItems.DUNGEON_EVENT_MARKER.get());
                    })
                    .build());

    private ModCreativeTabs() {
    }
}
