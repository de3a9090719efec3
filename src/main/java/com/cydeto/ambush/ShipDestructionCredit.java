/*
 * Credits hull damage to players. When a player's projectile hits a block, observe queues a sample
 * for the first eligible ship in that dimension whose hull maps the hit to a non-empty block. tick
 * later keeps only samples whose block has since turned empty, stamping the ship's last damaging
 * player and time. creditFiredProjectile marks cannon shots with the firing player so playerFor
 * can trace them. recipient reads the stamp within a 1200-tick window. The queue is static, shared
 * by all levels, capped at 1024 and emptied by reset.
 */
package com.cydeto.ambush;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ShipDestructionCredit {
    private record Pending(ServerLevel level, UUID ship, UUID player,
                           BlockPos pos, long at) {}
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    static void reset() { pending.clear(); }
    /**
     * Returns after the first match, so one hit queues at most one sample for one ship. The
     * timestamp comes from the overworld game time, the clock tick and recipient compare it
     * against.
     */
    static void observe(ServerLevel level, ServerPlayer player, BlockPos hit) {
        if (AmbushRuntime.admissionsPaused()
                || pending.size() >= 1024) return;
        for (ShipRecord ship : ShipOperationJournal.get(level.getServer())
                .entries()) {
            if (!ship.isOperational() || ship.captured || ship.terminating
                    || ship.cleanupRequested
                    || !ship.dimension.equals(level.dimension().location()
                    .toString())) continue;
            // A null result means the hit is not part of this ship's hull.
            BlockPos sub = ShipIntegrationFacade.adapter()
                                        .hullBlockAt(level, ship, hit);
                    if (sub != null && !level.isEmptyBlock(sub)) {
                        pending.addLast(new Pending(
                                    level, ship.actionId, player.getUUID(), sub,
                                    level.getServer().overworld().getGameTime()));
                        return;
                    }
        }
    }


    /**
     * Only block hits by projectiles in a server level whose player can be traced are observed.
     */
    public static void projectileImpact(Object projectileRaw,
                                           HitResult result) {
        if (projectileRaw instanceof Projectile projectile
                && projectile.level() instanceof ServerLevel level
                && result instanceof BlockHitResult block) {
            ServerPlayer player = playerFor(projectile);
            if (player != null) observe(level, player, block.getBlockPos());
        }
    }
    static ServerPlayer playerFor(Entity source) {
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        // Falls back to the firing player stored by creditFiredProjectile; null if that player is
        // offline.
        if (source != null && source.level() instanceof ServerLevel level
                && source.getPersistentData().hasUUID("ambush_firing_player")) {
            return level.getServer().getPlayerList().getPlayer(source.getPersistentData().getUUID("ambush_firing_player"));
        }
        return null;
    }

    public static void creditFiredProjectile(Entity projectile,
                                                Object cannonRaw) {
        if (!(projectile instanceof Projectile)
                || !(cannonRaw instanceof Entity cannon)
                || !(projectile.level() instanceof ServerLevel)) return;
        // A seated player operator takes precedence over the adapter's operator lookup.
        UUID player = cannon.getControllingPassenger() instanceof ServerPlayer operator
                ? operator.getUUID()
                : ShipIntegrationFacade.adapter().cannonOperator(cannon);
        if (player != null) projectile.getPersistentData().putUUID("ambush_firing_player", player);
    }

    /**
     * Handles at most 128 samples per call, in queue order, stopping at the first one not yet due.
     * A sample is due only once now is past its timestamp, so its block is checked at least one
     * tick after the hit.
     */
    static void tick(MinecraftServer server, long now) {
        int budget = 128;
        while (budget-- > 0 && !pending.isEmpty()
                && pending.peekFirst().at < now) {
            Pending sample = pending.removeFirst();
            // Samples from another server instance are dropped without credit.
            if (sample.level.getServer() != server) continue;
            ShipRecord ship = ShipOperationJournal.get(server)
                                      .get(sample.ship);
            // Credit is given only if the hull block is now empty, i.e. the hit destroyed it;
            // otherwise the sample is discarded.
            if (ship != null && !ship.captured && !ship.terminating
                    && !ship.cleanupRequested && sample.level.isEmptyBlock(sample.pos)) {
                ship.lastDamagingPlayer = sample.player;
                ship.lastPlayerDamageAt = sample.at;
                ShipOperationJournal.get(server).setDirty();
            }
        }
    }

    static UUID recipient(ShipRecord ship, long now) {
        if (ship.captured || ship.terminating || ship.cleanupRequested
                || !ship.healthBaselineSealed
                || ship.initialHullCount <= 0) return null;
        // Example: damage at 5000 is still credited at 6200 (gap 1200) but not at 6201. A
        // timestamp in the future also yields null.
        if (ship.lastDamagingPlayer == null || now < ship.lastPlayerDamageAt
                || now - ship.lastPlayerDamageAt
                > 1200L) return null;
        return ship.lastDamagingPlayer;
    }

    static UUID claimRecipient(ShipRecord ship, long now) {
        UUID player = recipient(ship, now);
        // Reputation is on unless the action sets ship_destroy_reputation to false. The latch add
        // runs last, so it is spent only when a recipient exists and reputation is enabled.
        return player != null && (!ship.action().has(
                "ship_destroy_reputation")
                || ship.action().get("ship_destroy_reputation").getAsBoolean())
                && ship.completedActivations.add("outcome:ship_reputation")
                ? player : null;
    }

    /**
     * Drains every queued sample for this ship, due or not, crediting those whose block is empty;
     * later samples overwrite earlier ones.
     */
    static void confirm(MinecraftServer server, ShipRecord ship) {
        Iterator<Pending> iterator = pending.iterator();
            while (iterator.hasNext()) { Pending sample = iterator.next();
            if (!sample.ship.equals(ship.actionId)
                    || sample.level.getServer() != server) continue;
                    iterator.remove();
                    if (!sample.level.isEmptyBlock(sample.pos)) continue;
                    ship.lastDamagingPlayer = sample.player;
                    ship.lastPlayerDamageAt = sample.at;
        }
    }
    private ShipDestructionCredit() {}
}
