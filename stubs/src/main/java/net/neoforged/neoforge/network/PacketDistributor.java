// Stand-in for NeoForge's PacketDistributor: encodes a payload as the network would, prints it as sent to the player,
// and on a single-player host (client dist) decodes it and hands it to its client handler.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload other : payloads) send(player, other);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(ServerPlayer player, T payload) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        NetworkRegistry.Registration<T> registration = NetworkRegistry.get(type);
        if (registration == null) throw new IllegalStateException("Unknown payload " + type.id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.server.registryAccess());
        registration.codec().encode(buffer, payload);
        player.server.print("[packet " + player.getGameProfile().getName() + "] " + type.id() + " " + payload);
        T received = registration.codec().decode(buffer);
        // The decoded copy reaches its handler only on the client dist, at once and without a
        // connection, unlike NeoForge, which sends it over the player's connection.
        if (FMLEnvironment.dist.isClient()) {
            registration.handler().handle(received, new IPayloadContext() {
                @Override
                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    // Runs the task inline on the caller's thread; NeoForge's context queues it
                    // for the main thread.
                    task.run();
                    return CompletableFuture.completedFuture(null);
                }

                @Override
                public Player player() {
                    return player;
                }
            });
        }
    }
}
