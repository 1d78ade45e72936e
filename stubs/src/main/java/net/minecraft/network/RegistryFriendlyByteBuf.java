// Stand-in for Minecraft's RegistryFriendlyByteBuf: the payload buffer, a view over a netty ByteBuf that also carries the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import net.minecraft.core.RegistryAccess;

/** Shares the source's bytes but keeps its own reader and writer index: encode and decode through the same instance. */
@SuppressWarnings("deprecation")
public class RegistryFriendlyByteBuf extends DuplicatedByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
}
