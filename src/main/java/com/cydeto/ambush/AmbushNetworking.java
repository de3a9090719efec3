/*
 * Registers two server-to-client payloads, fog and toast, under network version 1. Each handler
 * passes the received payload to AmbushClient.apply.
 */
package com.cydeto.ambush;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

final class AmbushNetworking {
  private AmbushNetworking() {}

  static void register(final RegisterPayloadHandlersEvent event) {
    event
        .registrar("1")
        .playToClient(
            FogPayload.TYPE,
            FogPayload.STREAM_CODEC,
            (payload, context) -> {
              // The dist check keeps client-only code from running on a dedicated server, and
              // enqueueWork runs apply on the main thread rather than the network thread.
              if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> AmbushClient.apply(payload));
              }
            });
    event
        .registrar("1")
        .playToClient(
            ToastPayload.TYPE,
            ToastPayload.STREAM_CODEC,
            (payload, context) -> {
              if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> AmbushClient.apply(payload));
              }
            });
  }
}
