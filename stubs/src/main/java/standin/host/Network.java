// Host glue: the connection between the integrated server and the client of this process; payloads go through their STREAM_CODEC.
package standin.host;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries payloads between the integrated server and this process's client by encoding each one
 * with its registered stream codec and decoding it again. It fails if the payload is not
 * registered for that direction or if bytes are left unread. Client-bound payloads reach a handler
 * only when the target is the client's own player, and their work runs on the host's client queue;
 * server-bound payloads run on the sender's server thread.
 */
final class Network implements PacketDistributor.Transport {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInHost");
    private final Host host;

    Network(Host host) {
        this.host = host;
    }

    /** Only the player of this process's client has a connection that delivers; the payload is still encoded for any player. */
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = registration(payload, PayloadRegistrar.Direction.TO_CLIENT);
        Player clientPlayer = host.client().player;
        deliver(registration, payload, player == clientPlayer ? clientPlayer : null, host::enqueueClientWork);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = registration(payload, PayloadRegistrar.Direction.TO_SERVER);
        if (!(host.client().player instanceof ServerPlayer sender)) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: the client is not connected");
        }
        deliver(registration, payload, sender, sender.server::execute);
    }

    private PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload, PayloadRegistrar.Direction direction) {
        PayloadRegistrar.Registration<?> registration = ModLoading.payloads.get(payload.type().id());
        if (registration == null || registration.direction() != direction) {
            throw new UnsupportedOperationException("Attempted to send payload " + payload.type().id() + " that is not registered for "
                    + direction.name().toLowerCase().replace('_', ' '));
        }
        return registration;
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload,
            Player receiver, Consumer<Runnable> queue) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.server().registryAccess());
        codec.encode(buffer, (T) payload);
        T received = codec.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " byte(s) unread");
        }
        if (receiver == null) {
            return;
        }
        registration.handler().handle(received, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                queue.accept(() -> {
                    try {
                        task.run();
                        done.complete(null);
                    } catch (RuntimeException e) {
                        LOGGER.error("Queued work of payload {} failed", payload.type().id(), e);
                        done.completeExceptionally(e);
                    }
                });
                return done;
            }

            @Override
            public Player player() {
                return receiver;
            }
        });
    }
}
