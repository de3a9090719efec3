package com.cydeto.ambush;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One uniform hostile subject: a player, a mob or a SubLevel vessel.
 * A vessel is identified by its action id, players and mobs by their own UUID.
 */
final class CombatTarget {
    private final ServerPlayer player;
    private final Mob mob;
    private final ServerSubLevel vessel;
    private final UUID id;
    /** Faction id given for mob and vessel targets; {@code null} for players. */
    private final ResourceLocation faction;

    /**
     * The factories make exactly one of player, mob or vessel non-null.
     */
    private CombatTarget(ServerPlayer player, Mob mob, ServerSubLevel vessel, UUID id,
                         ResourceLocation faction) {
        this.player = player;
        this.mob = mob;
        this.vessel = vessel;
        this.id = id;
        this.faction = faction;
    }

    static CombatTarget ofPlayer(ServerPlayer player) {
        // Every factory returns null on null input instead of throwing, so callers must check the
        // result.
        return player == null ? null : new CombatTarget(player, null, null, player.getUUID(), null);
    }
    /**
     * The vessel's id is the action id, not any id of the vessel itself.
     */
    static CombatTarget ofVessel(UUID actionId, ServerSubLevel vessel, ResourceLocation faction) {
        return actionId == null || vessel == null ? null
                : new CombatTarget(null, null, vessel, actionId, faction);
    }
    static CombatTarget ofMob(Mob mob, ResourceLocation faction) {
        return mob == null ? null : new CombatTarget(null, mob, null, mob.getUUID(), faction);
    }

    ServerPlayer player() { return player; }
    boolean isPlayer() { return player != null; }
    boolean isMob() { return mob != null; }
    UUID id() { return id; }
    /** Faction id; {@code null} for player targets. */
    ResourceLocation faction() { return faction; }

    /** Combat aim/range point: player's combat position, mob's mid-height, or the vessel's bounds centre. */
    Vec3 combatPosition() {
        if (player != null) return SableCompat.worldCombatTargetPosition(player);
        if (mob != null) return mob.position().add(0.0, mob.getBbHeight() * 0.5, 0.0);
        // Bounds are read as [minX, minY, minZ, maxX, maxY, maxZ]. When they cannot be resolved,
        // the logical pose is used instead.
        double[] bounds = SableCompat.worldBoundsOf(vessel);
        if (bounds != null) {
            return new Vec3((bounds[0] + bounds[3]) * 0.5, (bounds[1] + bounds[4]) * 0.5,
                    (bounds[2] + bounds[5]) * 0.5);
        }
        Vector3d position = vessel.logicalPose().position();
        return new Vec3(position.x(), position.y(), position.z());
    }

    /** World position to fly toward; a player aboard a SubLevel is tracked by that vessel's position. */
    Vec3 navigationPosition() {
        if (player == null) return combatPosition();
        if (AirshipCrewCoordinates.subLevel(player) instanceof ServerSubLevel) {
            return SableCompat.worldVesselCombatPosition(player);
        }
        return SableCompat.worldCombatTargetPosition(player);
    }

    /** Player's current vessel, or the vessel itself. */
    ServerSubLevel vessel() {
        if (vessel != null) return vessel;
        return player != null && AirshipCrewCoordinates.subLevel(player) instanceof ServerSubLevel riding
                ? riding : null;
    }
    double[] vesselBounds() {
        if (player != null) return SableCompat.worldVesselBounds(player);
        return vessel == null ? null : SableCompat.worldBoundsOf(vessel);
    }
    double vesselTopY() {
        double[] b = vesselBounds();
        // Index 4 is max Y. Returns NaN when the player is not aboard a vessel or the vessel has
        // no bounds.
        return b == null ? Double.NaN : b[4];
    }
    /** Point at the bounds centre, {@code hullFraction} (clamped to 0..1) of the way from bottom to top. */
    Vec3 aimPoint(double hullFraction) {
        double[] bounds = vesselBounds();
        if (bounds == null) return combatPosition();
        // With minY 60, maxY 80 and fraction 0.25, the aim Y is 65.
        double fraction = Math.max(0.0, Math.min(1.0, hullFraction));
        return new Vec3((bounds[0] + bounds[3]) * 0.5,
                bounds[1] + (bounds[4] - bounds[1]) * fraction,
                (bounds[2] + bounds[5]) * 0.5);
    }

    Vec3 velocity() {
        if (player != null) return player.getDeltaMovement();
        if (mob != null) return mob.getDeltaMovement();
        if (vessel == null) return Vec3.ZERO;
        RigidBodyHandle body = RigidBodyHandle.of(vessel);
        // A vessel without a valid rigid body reports zero velocity rather than failing.
        if (!body.isValid()) return Vec3.ZERO;
        Vector3dc velocity = body.getLinearVelocity();
        return new Vec3(velocity.x(), velocity.y(), velocity.z());
    }

    boolean valid(ServerLevel level) {
        if (player != null) return player.isAlive() && !player.isSpectator()
                && player.serverLevel() == level;
        if (mob != null) return mob.isAlive() && !mob.isRemoved() && mob.level() == level;
        // A vessel stays valid while its bounds resolve. Unlike players and mobs, it is not
        // checked against the level.
        return vessel != null && SableCompat.worldBoundsOf(vessel) != null;
    }

    @Override
    public String toString() {
        // Prints the kind and id, e.g. "vessel=" followed by the action id for vessels.
        return (isPlayer() ? "player=" : isMob() ? "mob=" : "vessel=") + id;
    }
}
