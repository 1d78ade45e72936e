package com.evtenia.dungeoning.event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record RuntimeEventMarker(String dungeonId, BlockPos pos, ResourceLocation eventId) {

    /**
     * Key identifying this specific block within its dungeon, independent of the
     * marker's {@code eventId}.
     */
    public String consumeKey() {
        // Dungeon "crypt" at a position packing to 42 gives "crypt|42". clearConsumeForDungeon
        // relies on this prefix form.
        return dungeonId + "|" + pos.asLong();
    }
}
