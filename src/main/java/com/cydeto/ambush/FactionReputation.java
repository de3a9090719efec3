package com.cydeto.ambush;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The reputation rules, collected in one place. Each rule is a single signed
 * delta added to the faction's reputation:
 * <ul>
 *   <li><b>kill a mob claimed by a faction</b> → that faction's claim value for the
 *       mob's type, <b>and every other faction hostile to a claimant</b>
 *       → their {@code on_kill_enemy_claimed_mob} (0 by default).</li>
 *   <li>kill a mob <b>of</b> a faction → that faction's {@code on_kill_own_mob}
 *       (negative by default), <b>and every faction hostile to it</b> →
 *       {@code on_kill_enemy_mob} (positive by default). How a mob is
 *       attributed is decided in {@link FactionMobs}.</li>
 *   <li>defeat a faction's ambush → that faction loses its {@code on_defeat_enemy_ambush},
 *       and every faction hostile to it gains it.</li>
 *   <li>a support ship destroyed → the same as a defeated ambush, skipping factions
 *       that were rewarded explicitly; credited even while the player is offline.</li>
 *   <li>reaching a new attitude → a one-time bonus of 50 toward that attitude
 *       per faction and attitude.</li>
 * </ul>
 * Events attached to a faction fire on attitude transitions and threshold
 * crossings; see {@link FactionEvent}, which may show toasts, grant unlocks and
 * chain into ambushes.
 */
final class FactionReputation {

    /**
     * Static holder for the reputation rules; it is never instantiated.
     */
    private FactionReputation() {
    }

    // ---- Triggers --------------------------------------------------------------

    /** Credited when {@code player} kills {@code victim}. */
    static void recordKill(ServerPlayer player, Entity victim) {
        // A kill without both parties credits nothing.
        if (player == null || victim == null) {
            return;
        }
        // With no faction registry loaded, no reputation changes at all.
        FactionRegistry factions = AmbushRuntime.factions();
        if (factions == null) {
            return; // no faction registry loaded
        }
        MinecraftServer server = player.server;
        FactionReputationState state = FactionReputationState.get(server);
        ResourceLocation victimType = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());

        // Every faction that claims this mob type is credited with its own claim value.
        Set<ResourceLocation> claimants = new LinkedHashSet<>();
        // Every claimant is remembered so the rival loop below does not credit it a second time.
        for (Map.Entry<ResourceLocation, Integer> claim : factions.claimsOf(victimType).entrySet()) {
            FactionStanding claimed = factions.standing(claim.getKey());
            claimants.add(claim.getKey());
            apply(server, state, player, claim.getKey(), claimed,
                    claim.getValue(), "killed_claimed_mob:" + victimType.getPath());
        }

        ResourceLocation victimFaction = FactionMobs.factionOf(victim);
        if (victimFaction != null) {
            FactionStanding victimRules = factions.standing(victimFaction);
            // Applied even when the victim's faction also claims the type, so that faction gets
            // both its claim value and this penalty.
            apply(server, state, player, victimFaction, victimRules, victimRules.killOwnMob(), "killed_own_mob");
        }
        // A mob that is neither attributed nor claimed has no rivals to reward.
        if (victimFaction == null && claimants.isEmpty()) {
            return;
        }

        // Killing an enemy's mob pleases whoever opposes that enemy. A faction that
        // also claims the mob weighs its own declaration rather than generic rivalry.
        for (String raw : factions.factionIds()) {
            ResourceLocation observer = FactionDefinition.parseId(raw);
            // The victim's own faction and the claimants were settled above and take no rival
            // bounty.
            if (observer.equals(victimFaction) || claimants.contains(observer)) {
                continue;
            }
            FactionStanding rules = factions.standing(observer);
            // Hostility to the victim's faction wins. The continue gives each observer at most one
            // bounty per kill.
            if (victimFaction != null && factions.hostile(observer, victimFaction)) {
                apply(server, state, player, observer, rules, rules.killEnemyMob(), "killed_enemy_mob");
                continue;
            }
            // One hostile claimant is enough. The bounty is paid once however many claimants the
            // observer opposes.
            boolean claimedEnemy = false;
            for (ResourceLocation claimant : claimants) {
                if (factions.hostile(observer, claimant)) {
                    claimedEnemy = true;
                    break;
                }
            }
            if (claimedEnemy) {
                apply(server, state, player, observer, rules, rules.killEnemyClaimedMob(),
                        "killed_enemy_claimed_mob:" + victimType.getPath());
            }
        }
    }

    /** Credited when {@code player} defeats one of {@code defeatedFaction}'s ambushes. */
    static void recordAmbushDefeated(MinecraftServer server, ServerPlayer player, ResourceLocation defeatedFaction) {
        if (server == null || player == null || defeatedFaction == null) {
            return;
        }
        FactionRegistry factions = AmbushRuntime.factions();
        if (factions == null) {
            return;
        }
        FactionReputationState state = FactionReputationState.get(server);
        // Defeating a faction's ambush costs standing with that faction.
        FactionStanding ownRules = factions.standing(defeatedFaction);
        // Negated, so with the default of 50 the defeated faction loses 50 while each hostile
        // faction below gains 50.
        apply(server, state, player, defeatedFaction, ownRules, -ownRules.defeatEnemyAmbush(), "own_ambush_defeated");
        for (String raw : factions.factionIds()) {
            ResourceLocation observer = FactionDefinition.parseId(raw);
            if (observer.equals(defeatedFaction) || !factions.hostile(observer, defeatedFaction)) {
                continue;
            }
            FactionStanding rules = factions.standing(observer);
            apply(server, state, player, observer, rules, rules.defeatEnemyAmbush(), "enemy_ambush_defeated");
        }
    }

    /** Credited after a support ship is defeated, whether or not the player is online. */
    static void recordShipDefeated(MinecraftServer server, UUID playerId,
                                   ResourceLocation defeatedFaction, Set<ResourceLocation> explicitRewards) {
        FactionRegistry factions = AmbushRuntime.factions();
        if (factions == null || defeatedFaction == null) {
            return;
        }
        FactionReputationState state = FactionReputationState.get(server);
        // Null when the player is offline. The delta is then stored directly.
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        for (String raw : factions.factionIds()) {
            ResourceLocation faction = FactionDefinition.parseId(raw);
            // Factions already rewarded explicitly are skipped, the defeated faction included.
            if (explicitRewards.contains(faction)) {
                continue;
            }
            boolean own = faction.equals(defeatedFaction);
            if (!own && !factions.hostile(faction, defeatedFaction)) {
                continue;
            }
            FactionStanding rules = factions.standing(faction);
            // With the default of 50, the defeated faction gets -50 and every faction hostile to
            // it gets +50.
            int delta = (own ? -1 : 1) * rules.defeatEnemyAmbush();
            if (online != null) {
                apply(server, state, online, faction, rules, delta, "ship_destroyed");
            } else {
                // The offline path only moves the number. This change grants no transition bonus
                // and fires no events.
                state.adjust(playerId, faction, rules, delta);
            }
        }
        Ambush.LOGGER.info("Ship defeat reputation credited: player={} defeated_faction={}", playerId, defeatedFaction);
    }

    /** Applies a delta, grants any first-time transition bonus, and fires whatever it earned. */
    private static void apply(MinecraftServer server, FactionReputationState state, ServerPlayer player,
                              ResourceLocation faction, FactionStanding rules, int delta, String reason) {
        // A zero delta changes nothing and fires no events.
        if (delta == 0) {
            return;
        }
        // Read before adjusting, so threshold events can see both ends of the change.
        int previous = state.reputation(player.getUUID(), faction, rules);
        FactionStanding.Attitude before = rules.attitude(previous);
        int updated = state.adjust(player.getUUID(), faction, rules, delta);
        FactionStanding.Attitude after = rules.attitude(updated);
        // The attitude check runs first, so a bonus is claimed only on a real transition. Each
        // faction and attitude pays out once ever.
        if (after != before && state.claimTransitionBonus(player.getUUID(), faction, after)) {
            // The bonus pushes further into the new attitude. For example, 990 + 25 = 1015 crosses
            // ally_at 1000, and +50 gives 1065, clamped to the maximum.
            int transitionBonus = switch (after) {
                case ALLY -> 50;
                case HOSTILE -> -50;
                case NEUTRAL -> before == FactionStanding.Attitude.HOSTILE ? 50 : -50;
            };
            updated = state.adjust(player.getUUID(), faction, rules, transitionBonus);
            // Recomputed because the bonus can move the value again. Events see the final
            // attitude, and the threshold span includes the bonus.
            after = rules.attitude(updated);
        }
        Ambush.debug("Faction reputation: player={} faction={} delta={} value={} attitude={} reason={}",
                player.getGameProfile().getName(), faction, delta, updated, after, reason);
        fireEvents(player, faction, rules, before, after, previous, updated);
    }

    /**
     * Fires what this change earned: one roll among the events matching a new
     * attitude, if the attitude changed, and one roll among the events whose
     * threshold was crossed.
     */
    private static void fireEvents(ServerPlayer player, ResourceLocation faction, FactionStanding rules,
                                   FactionStanding.Attitude before, FactionStanding.Attitude after,
                                   int previous, int updated) {
        if (rules.events().isEmpty()) {
            return;
        }
        // The attitude roll happens only on a change. The threshold roll is independent, so one
        // change can run up to two events.
        if (before != after) {
            chooseAndRun(player, faction, rules.events().stream()
                    .filter(event -> event.matchesAttitude(after)).toList(), "attitude:" + after);
        }
        chooseAndRun(player, faction, rules.events().stream()
                .filter(event -> event.matchesThreshold(previous, updated)).toList(), "threshold");
    }

    /** Rolls once over an event list, using each event's weight, and runs the drawn entry. */
    private static void chooseAndRun(ServerPlayer player, ResourceLocation faction,
                                     List<FactionEvent> candidates, String reason) {
        if (candidates.isEmpty()) {
            return;
        }
        double[] weights = new double[candidates.size()];
        for (int index = 0; index < candidates.size(); index++) {
            weights[index] = candidates.get(index).weight();
        }
        // The roll uses the player's level random. A negative index means nothing was drawn.
        int chosen = WeightedSelection.chooseIndex(weights, player.serverLevel().random.nextDouble());
        if (chosen < 0) {
            return;
        }
        run(player, faction, candidates.get(chosen), reason);
    }

    /**
     * Runs one event's whole package. Every part is optional; unqualified ids
     * default to the {@code ambush} namespace.
     */
    private static void run(ServerPlayer player, ResourceLocation faction, FactionEvent event, String reason) {
        Ambush.debug("Faction event: player={} faction={} trigger={} reason={} toast={} unlock={} ambush={}",
                player.getGameProfile().getName(), faction, event.on(), reason,
                event.toast().isPresent(), event.unlock().orElse("none"), event.ambush().orElse("none"));
        event.toast().ifPresent(toast -> PacketDistributor.sendToPlayer(player,
                new ToastPayload(toast.title(), toast.description(), toast.icon())));
        // Any id containing a colon is taken as already namespaced.
        event.unlock().ifPresent(id -> AmbushRuntime.grantUnlock(player,
                id.contains(":") ? id : "ambush:" + id));
        event.ambush().ifPresent(id -> AmbushRuntime.triggerChained(player,
                id.contains(":") ? id : "ambush:" + id, true));
    }

    // ---- Admin + read-back --------------------------------------------------------

    /** Sets an absolute value, clamped like everything else. */
    static int set(ServerPlayer player, ResourceLocation faction, FactionStanding rules, int value) {
        FactionReputationState state = FactionReputationState.get(player.server);
        int previous = state.reputation(player.getUUID(), faction, rules);
        // The target is clamped first. For example, with maximum 2000, previous 100 and value
        // 5000, the delta is 1900.
        int delta = rules.clamp(value) - previous;
        // An unchanged value returns without firing events.
        if (delta == 0) {
            return previous;
        }
        // Through the normal path rather than poking the value in directly, so an admin
        // crossing a threshold gets the same consequence a player would.
        apply(player.server, state, player, faction, rules, delta, "admin_set");
        // Read back, because a transition bonus may have moved the value past the requested one.
        return state.reputation(player.getUUID(), faction, rules);
    }

    /** Every stored faction reputation of the player. */
    static Map<ResourceLocation, Integer> all(ServerPlayer player) {
        // Only stored values appear. A faction never changed from its start value is absent.
        return FactionReputationState.get(player.server).all(player.getUUID());
    }
}
