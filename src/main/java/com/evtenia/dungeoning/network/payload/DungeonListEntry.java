/*
 * Describes one dungeon as four strings (id, name, description, image). The codec writes them in
 * that order, and the record has no payload type of its own, so it travels only inside other
 * payloads.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record DungeonListEntry(
        String id,
        String name,
        String description,
        String image
) {
    /**
     * A null image is written as an empty string, but the decoder hands that empty string to the
     * constructor unchanged, so the receiver gets an empty string and never null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonListEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, DungeonListEntry::id,
            ByteBufCodecs.STRING_UTF8, DungeonListEntry::name,
            ByteBufCodecs.STRING_UTF8, DungeonListEntry::description,
            ByteBufCodecs.STRING_UTF8, entry -> entry.image() == null ? "" : entry.image(),
            DungeonListEntry::new
    );
}
