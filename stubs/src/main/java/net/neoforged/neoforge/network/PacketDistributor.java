// Stand-in for NeoForge's PacketDistributor: sends payloads to a player or the server through the host's transport.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public interface Transport {
        void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

        void sendToServer(CustomPacketPayload payload);
    }

    private static volatile Transport transport;

    private PacketDistributor() {
    }

    public static void setTransport(Transport newTransport) {
        transport = newTransport;
    }

    /**
     * Extra payloads go out as separate sends here; NeoForge bundles all payloads into one packet.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Transport t = requireTransport();
        t.sendToPlayer(player, payload);
        for (CustomPacketPayload extra : payloads) {
            t.sendToPlayer(player, extra);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Transport t = requireTransport();
        t.sendToServer(payload);
        for (CustomPacketPayload extra : payloads) {
            t.sendToServer(extra);
        }
    }

    private static Transport requireTransport() {
        Transport t = transport;
        if (t == null) {
            throw new IllegalStateException("Cannot send payload: no network connection");
        }
        return t;
    }
}
