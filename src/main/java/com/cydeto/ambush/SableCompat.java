/*
 * Gives the mod one entry point for ship-integration work, position conversion and vessel lookup
 * around Sable sub-levels. Encounter calls such as queueing, ticking, cleanup, inspection, origins
 * and crew go to the adapter returned by ShipIntegrationFacade. Positions of entities riding a
 * sub-level are projected out into world coordinates, and world points are mapped back into a
 * sub-level's local frame. Vessel bounds are read by reflection from a sub-level's bounding box,
 * and the result is cached for one player per overworld game tick.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only the static members are used, and the private constructor blocks instances; the bounds cache
 * below is shared static state for every caller.
 */
final class SableCompat {
    private static UUID boundsCachePlayer;

    record CleanupResult(int encounters, int failures) {
    }

    /**
     * Returns 0 without queueing anything while ambush admissions are paused; otherwise it returns
     * whatever count the adapter's queue call reports.
     */
    static int apply(ServerPlayer player, JsonObject definition, boolean forceActions) {
        if (AmbushRuntime.admissionsPaused()) {
            return 0;
        }
        return ShipIntegrationFacade.adapter()
            .queue(player, definition, forceActions);
    }

    static void tick(ServerLevel level) {
        ShipIntegrationFacade.adapter().tick(level);
    }

    static boolean cleanupPending(MinecraftServer server) {
        return ShipIntegrationFacade.adapter().cleanupPending(server);
    }

    static CleanupResult clearAll(MinecraftServer server) {
        // Copies the facade's result into this class's own record, so callers never see the facade
        // type.
        ShipIntegrationFacade.CleanupResult cleanup = ShipIntegrationFacade.adapter().clear(server);
        return new CleanupResult(cleanup.encounters(), cleanup.failures());
    }

    static String inspect(ServerPlayer player) {
        return ShipIntegrationFacade.adapter().inspect(player);
    }

    static void sanitizeBeforePhysics(MinecraftServer server) {
        // Resets the server state first and then the facade itself.
        ShipIntegrationFacade.resetServerState();
        ShipIntegrationFacade.reset();
    }

    static Vec3 lastStructureOrigin(ServerPlayer player) {
        // Passes an empty action object, so the adapter resolves the origin with no
        // action-specific fields.
        return ShipIntegrationFacade.adapter().origin(player, new JsonObject());
    }

    static Vec3 structureOrigin(ServerPlayer player, JsonObject action) {
        return ShipIntegrationFacade.adapter().origin(player, action);
    }

    static Vec3 currentStructureOrigin(ServerPlayer player, JsonObject action) {
        return structureOrigin(player, action);
    }

    static UUID structureActionId(ServerPlayer player, JsonObject action) {
        return ShipIntegrationFacade.adapter().actionId(player, action);
    }

    static List<Entity> airshipCrew(ServerPlayer player) {
        return ShipIntegrationFacade.adapter().crew(player);
    }

    static boolean sourceHasLivingCrew(ServerPlayer player, JsonObject action) {
        return ShipIntegrationFacade.adapter().sourceHasLivingCrew(player, action);
    }

    static Vec3 worldEyePosition(Entity entity) {
        // Entities not on a sub-level already sit in world space; the others have their eye
        // position projected out of the sub-level frame.
        return AirshipCrewCoordinates.subLevel(entity) == null
            ? entity.getEyePosition()
            : SableCompanion.INSTANCE.projectOutOfSubLevel(entity.level(), entity.getEyePosition());
    }

    static Vec3 worldPosition(Entity entity) {
        return AirshipCrewCoordinates.subLevel(entity) == null
            ? entity.position()
            : SableCompanion.INSTANCE.projectOutOfSubLevel(entity.level(), entity.position());
    }

    static Vec3 worldCombatTargetPosition(ServerPlayer player) {
        // A null player yields the world origin instead of throwing.
        return player == null ? Vec3.ZERO : worldPosition(player);
    }

    // The last resolved bounds, cached for one player within the current server game tick.
    private static long boundsCacheTick = Long.MIN_VALUE;
    /**
     * Holds null when the last lookup found no vessel, so a miss is also cached for the rest of
     * that tick.
     */
    private static double[] boundsCacheValue;

    // {minX, minY, minZ, maxX, maxY, maxZ} in world coordinates, or null when no vessel is found.
    static double[] worldVesselBounds(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        // The overworld's game time keys the cache, so every dimension shares one tick counter.
        long tick = player.server.overworld().getGameTime();
        // Only one player is cached: calls for players A, B, A within tick 100 resolve three
        // times, while a second call for A alone would hit the cache.
        if (tick == boundsCacheTick && player.getUUID().equals(boundsCachePlayer)) {
            // Returns a copy so a caller that changes the array cannot alter the cached bounds.
            return boundsCacheValue == null ? null : boundsCacheValue.clone();
        }
        double[] value = resolveWorldVesselBounds(player);
        boundsCachePlayer = player.getUUID();
        boundsCacheTick = tick;
        boundsCacheValue = value;
        return value == null ? null : value.clone();
    }

    private static double[] resolveWorldVesselBounds(ServerPlayer player) {
        // Prefers the sub-level the player is tracked on and falls back to a sub-level whose
        // bounds surround the player.
        ServerSubLevel sub = AirshipCrewCoordinates.subLevel(player) instanceof ServerSubLevel tracked
            ? tracked
            : containingVessel(player);
        return worldBoundsOf(sub);
    }

    static double[] worldBoundsOf(ServerSubLevel sub) {
        if (sub == null) {
            return null;
        }
        Object bounds = sub.boundingBox();
        if (bounds == null) {
            return null;
        }
        // Axis values are read by method name through reflection, so any bounds object with
        // numeric minX…maxZ accessors works.
        double minX = boundCoordinate(bounds, "minX");
        double maxX = boundCoordinate(bounds, "maxX");
        double minY = boundCoordinate(bounds, "minY");
        double maxY = boundCoordinate(bounds, "maxY");
        double minZ = boundCoordinate(bounds, "minZ");
        double maxZ = boundCoordinate(bounds, "maxZ");
        // One NaN or infinite axis, including one from a failed reflective call, discards the
        // whole box.
        if (!Double.isFinite(minX) || !Double.isFinite(maxX)
            || !Double.isFinite(minY) || !Double.isFinite(maxY)
            || !Double.isFinite(minZ) || !Double.isFinite(maxZ)) {
            return null;
        }
        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    // The first sub-level not spawned by an ambush whose bounds, with a small margin, contain the player.
    private static ServerSubLevel containingVessel(ServerPlayer player) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container == null) {
            return null;
        }
        Vec3 position = worldPosition(player);
        for (ServerSubLevel candidate : container.getAllSubLevels()) {
            CompoundTag userData = candidate.getUserDataTag();
            // The ambush_action_id key marks a sub-level spawned by an ambush, and the player's
            // own vessel is never one of those.
            if (userData != null && userData.contains("ambush_action_id")) {
                // Skip ships spawned by an ambush.
                continue;
            }
            Object bounds = candidate.boundingBox();
            if (bounds == null) {
                continue;
            }
            double minX = boundCoordinate(bounds, "minX");
            double maxX = boundCoordinate(bounds, "maxX");
            double minY = boundCoordinate(bounds, "minY");
            double maxY = boundCoordinate(bounds, "maxY");
            double minZ = boundCoordinate(bounds, "minZ");
            double maxZ = boundCoordinate(bounds, "maxZ");
            // Only two axes are tested here, but a NaN on any other axis still fails the range
            // test below, because every comparison with NaN is false.
            if (!Double.isFinite(minX) || !Double.isFinite(maxY)) {
                continue;
            }
            // The margin is 2 blocks horizontally and 3 vertically: with minY 64 and maxY 70, any
            // y from 61 to 73 matches.
            if (position.x >= minX - 2.0 && position.x <= maxX + 2.0
                && position.y >= minY - 3.0 && position.y <= maxY + 3.0
                && position.z >= minZ - 2.0 && position.z <= maxZ + 2.0) {
                return candidate;
            }
        }
        return null;
    }

    static Vec3 worldVesselCombatPosition(ServerPlayer player) {
        if (player == null) {
            return Vec3.ZERO;
        }
        SubLevelAccess subLevel = AirshipCrewCoordinates.subLevel(player);
        ServerSubLevel vessel = subLevel instanceof ServerSubLevel tracked
            ? tracked
            : containingVessel(player);
        if (vessel != null) {
            Object bounds = vessel.boundingBox();
            if (bounds != null) {
                double minX = boundCoordinate(bounds, "minX");
                double maxX = boundCoordinate(bounds, "maxX");
                double minY = boundCoordinate(bounds, "minY");
                double maxY = boundCoordinate(bounds, "maxY");
                double minZ = boundCoordinate(bounds, "minZ");
                double maxZ = boundCoordinate(bounds, "maxZ");
                if (Double.isFinite(minX) && Double.isFinite(maxX)
                    && Double.isFinite(minY) && Double.isFinite(maxY)
                    && Double.isFinite(minZ) && Double.isFinite(maxZ)) {
                    // The combat position is the box centre: minX 10 and maxX 20 give x 15.
                    return new Vec3((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
                }
            }
        }
        // Without a vessel or valid bounds, the player's raw position is used.
        return player.position();
    }

    private static double boundCoordinate(Object bounds, String method) {
        try {
            // getMethod finds public no-argument methods only, so a missing accessor throws and
            // becomes NaN.
            Object value = bounds.getClass().getMethod(method).invoke(bounds);
            // A non-numeric return also becomes NaN, which the finite checks above then reject.
            return value instanceof Number number ? number.doubleValue() : Double.NaN;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Double.NaN;
        }
    }

    static Vec3 localPosition(Entity entity, Vec3 world) {
        SubLevelAccess subLevel = AirshipCrewCoordinates.subLevel(entity);
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            // Inverts the sub-level's logical pose to map a world point into the ship's local
            // frame; for any other entity the point comes back unchanged.
            return serverSubLevel.logicalPose().transformPositionInverse(world);
        }
        return world;
    }

    static int executeScheduledEventAction(ServerPlayer player, JsonObject action) {
        return ShipIntegrationFacade.adapter().executeEvent(player, action);
    }

    private SableCompat() {
    }
}
