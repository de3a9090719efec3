/*
 * Chooses which ship adapter handles ship actions. It uses a Sable-backed runtime adapter when
 * both the "sable" and "simulated" mods are loaded and that adapter constructs without error.
 * Otherwise it uses a stub that rejects every action and reports the reason. Callers reach the
 * adapter through adapter(), which builds it lazily once and caches it. resetServerState forwards
 * to the cached adapter without creating one, and reset drops the cache so the next adapter() call
 * rebuilds it.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

final class ShipIntegrationFacade {
    private static volatile Adapter adapter;
    /**
     * Boxed so that null means the mod check has not run yet; reset() does not clear it, so the
     * first answer holds for the rest of the process.
     */
    private static volatile Boolean shipSupport;

    private ShipIntegrationFacade() {
    }

    static boolean shipSupportPresent() {
        Boolean cached = shipSupport;
        if (cached != null) {
            return cached;
        }
        // Both mods must be loaded; either one alone gives false and selects the stub adapter.
        boolean present = ModList.get().isLoaded("sable") && ModList.get().isLoaded("simulated");
        shipSupport = present;
        return present;
    }

    static Adapter adapter() {
        Adapter current = adapter;
        if (current != null) {
            return current;
        }
        synchronized (ShipIntegrationFacade.class) {
            // Checked again under the lock so threads that raced past the unlocked read end up
            // sharing a single instance.
            if (adapter != null) {
                return adapter;
            }
            if (shipSupportPresent()) {
                try {
                    adapter = new SableShipRuntimeAdapter();
                    Ambush.LOGGER.info("Clean-room ship adapter enabled for Sable/Simulated.");
                } catch (LinkageError | RuntimeException error) {
                    Ambush.LOGGER.error("Clean-room ship adapter unavailable: {}", error.toString());
                    adapter = new UnavailableAdapter(error.toString());
                }
            } else {
                adapter = new UnavailableAdapter("Sable and Simulated are not both installed");
            }
            return adapter;
        }
    }

    /**
     * Never builds an adapter; if adapter() has not been called since the last reset(), this does
     * nothing.
     */
    static void resetServerState() {
        Adapter current = adapter;
        if (current != null) {
            current.resetServerState();
        }
    }

    /**
     * Only the adapter is dropped; the cached mod-presence result stays, so the rebuild picks the
     * same branch.
     */
    static void reset() {
        adapter = null;
    }

    /**
     * Default methods let an implementation skip cleanup, cannon and hull queries. The stub relies
     * on them: cleanupPending is false, cannonOperator and hullBlockAt are null, and
     * invasionIntegrity is NaN.
     */
    interface Adapter {
        int queue(ServerPlayer player, JsonObject action, boolean binding);

        void tick(ServerLevel level);

        CleanupResult clear(MinecraftServer server);

        default boolean cleanupPending(MinecraftServer server) {
            return false;
        }

        String inspect(ServerPlayer player);

        Vec3 origin(ServerPlayer player, JsonObject action);

        UUID actionId(ServerPlayer player, JsonObject action);

        List<Entity> crew(ServerPlayer player);

        boolean sourceHasLivingCrew(ServerPlayer player, JsonObject action);

        int executeEvent(ServerPlayer player, JsonObject action);

        default void resetServerState() {
        }

        default UUID cannonOperator(Entity cannon) {
            return null;
        }

        default BlockPos hullBlockAt(
                ServerLevel level,
                ShipRecord record,
                BlockPos block
        ) {
            return null;
        }

        default double invasionIntegrity(ShipRecord record) {
            return Double.NaN;
        }
    }

    /**
     * Returned by clear: how many encounters were handled and how many failed; the stub always
     * reports 0 and 0.
     */
    record CleanupResult(int encounters, int failures) {
    }

    /**
     * Returned whenever ship support is absent or failed to start; every query yields an empty
     * result (null, 0, false or an empty list), and the reason string is surfaced only through
     * queue's log line and inspect's text.
     */
    private static final class UnavailableAdapter implements Adapter {
        private final String reason;

        private UnavailableAdapter(String reason) {
            this.reason = reason;
        }

        @Override
        public int queue(ServerPlayer player, JsonObject action, boolean binding) {
            Ambush.LOGGER.error(
                    "Ship action rejected for {}: {}",
                    player.getGameProfile().getName(),
                    reason
            );
            // Zero queued actions tells the caller that nothing was accepted.
            return 0;
        }

        @Override
        public void tick(ServerLevel level) {
        }

        @Override
        public CleanupResult clear(MinecraftServer server) {
            return new CleanupResult(0, 0);
        }

        @Override
        public String inspect(ServerPlayer player) {
            return "Ship inspection unavailable: " + reason;
        }

        @Override
        public Vec3 origin(ServerPlayer player, JsonObject action) {
            return null;
        }

        @Override
        public UUID actionId(ServerPlayer player, JsonObject action) {
            return null;
        }

        @Override
        public List<Entity> crew(ServerPlayer player) {
            return List.of();
        }

        @Override
        public boolean sourceHasLivingCrew(ServerPlayer player, JsonObject action) {
            return false;
        }

        @Override
        public int executeEvent(ServerPlayer player, JsonObject action) {
            return 0;
        }
    }
}
