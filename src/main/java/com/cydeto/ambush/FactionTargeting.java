/*
 * Chooses, for one faction-owned vessel, the vessel or mob it should engage or flee from, and
 * stores that choice on the vessel's ShipRecord. evaluate first rejects ships with no faction
 * identity, inert authored behavior, no registry, or a broken convoy or patrol leash. It then
 * tries, in order, the held target, the nearest qualifying vessel from the journal, qualifying
 * mobs in a box around the origin, and a convoy ally's recent target. The winner's id and tick go
 * into factionTargetId and factionTargetAcquiredAt, which heldDecision reads on later calls to
 * keep the target while the sticky window lasts. Debug reporting keeps per-record state strings so
 * only changes are logged, and engagementRange derives the acquisition radius from the action
 * JSON.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Target selection for faction vessels. */
final class FactionTargeting {

    /**
     * Held and convoy-shared targets are kept out to this multiple of the acquisition range, so a
     * target near the edge is not dropped and reacquired on alternate evaluations; with range 200
     * the release distance is 250, compared squared as 62500.
     */
    private static final double RELEASE_RANGE_FACTOR = 1.25;
    /**
     * A held target is reused without a rescan only while fewer than this many ticks have passed
     * since factionTargetAcquiredAt; once it expires heldDecision returns null without clearing,
     * and the full scan may pick the same target again with a fresh timestamp.
     */
    private static final long STICKY_TICKS = 60L;
    /**
     * Hysteresis for the convoy leash: with a leash of 100 the ship breaks off beyond 100 and only
     * rejoins at 80 or closer, so hovering near 100 does not toggle every evaluation.
     */
    private static final double LEASH_REENGAGE_FRACTION = 0.8;
    /** Default DEFEND radius as a fraction of the engagement range, when the behavior sets none. */
    private static final double DEFEND_RANGE_FRACTION = 0.5;
    static final long FLEE_HOLD_TICKS = 100L;

    private FactionTargeting() {}

    /**
     * Result of one evaluation; distance is NaN when there is no measured target, targetVessel is
     * the sublevel UUID of a vessel target (or of the vessel carrying a mob target) and null
     * otherwise, and reason is the label written to the debug log.
     */
    record Decision(CombatTarget target, FactionResponse response, ResourceLocation targetFaction,
            FactionRelation relation, double distance, UUID targetVessel, String reason) {

        /**
         * Shared "no target" result, returned for every rejection path, including leash and empty
         * searches, even though its reason reads "no_faction".
         */
        static final Decision NONE = new Decision(null, FactionResponse.IGNORE, null,
                FactionRelation.NEUTRAL, Double.NaN, null, "no_faction");

        /**
         * True only when there is a target and the response is one that FactionResponse marks as
         * engaging, so a FLEE decision with a target reports false here.
         */
        boolean engaging() { return target != null && response.engages(); }

        boolean fleeing() { return target != null && response == FactionResponse.FLEE; }
    }

    /**
     * Picks the faction target for a vessel: a held sticky target first, then the nearest hostile
     * vessel, then hostile mobs, then a target a convoy ally acquired recently.
     */
    static Decision evaluate(ServerLevel level, ShipRecord entry, Vec3 origin, double range, long now,
            Predicate<CombatTarget> weaponTargetEligible) {
        // Null inputs return NONE before any held state is read or cleared.
        if (level == null || entry == null || origin == null) return Decision.NONE;
        // A null predicate becomes accept-all so the many later test calls need no null check;
        // note the local name engageable shadows the record-state method engageable(ShipRecord)
        // used on candidates below.
        Predicate<CombatTarget> engageable = weaponTargetEligible == null
                ? target -> true : weaponTargetEligible;
        // Only records whose action JSON carries a "faction" key, or that have a parent action,
        // take part in faction targeting.
        if (!entry.action().has("faction") && entry.parentActionId == null) return Decision.NONE;
        ShipOperationJournal journal = ShipOperationJournal.get(level.getServer());
        FactionOwnership.Identity self = journal.faction(entry);
        // An authored behavior marked inert opts the ship out entirely; unauthored identities fall
        // through and attack anything hostile.
        if (!self.present() || (self.behaviorAuthored() && self.behavior().inert())) return Decision.NONE;
        FactionRegistry registry = AmbushRuntime.factions();
        if (registry == null) return Decision.NONE;
        ConvoyRuntime.Convoy convoy = ConvoyRuntime.of(journal, entry);
        // Clearing the held target while leashed means that after rejoining, selection starts over
        // instead of resuming a sticky target from before the break.
        if (leashed(level, entry, convoy, origin)) {
            clearHeld(entry);
            return Decision.NONE;
        }
        JsonObject ownAction = entry.action();
        // The patrol objective is resolved once per call and reused for both the patrol leash and
        // the DEFEND intercept-zone test.
        PatrolRuntime.Objective patrol = PatrolRuntime.currentObjective(level, entry, ownAction, now);
        // Beyond the patrol leash the ship drops whatever it holds.
        if (PatrolRuntime.leashed(entry, ownAction, patrol, origin)) {
            clearHeld(entry);
            return Decision.NONE;
        }
        // Held targets win over every scan; a non-null result returns early without touching
        // factionTargetAcquiredAt, so the sticky window keeps counting from the original
        // acquisition.
        Decision held = heldDecision(level, journal, registry, entry, self, origin, range, now, convoy, engageable);
        if (held != null) return held;
        // Distances are compared squared to avoid a square root per candidate; a range of 256
        // gives acquireSqr 65536.
        Decision best = null; double bestDistanceSqr = Double.MAX_VALUE; double acquireSqr = range * range;
        for (ShipRecord candidate : journal.entries()) {
            if (candidate.actionId.equals(entry.actionId) || !candidate.dimension.equals(entry.dimension)) continue;
            // This is the record-state check (ship present, not failed, not being cleaned up, not
            // captured), distinct from the weapon predicate tested below.
            if (!engageable(candidate)) {
                reportCandidate(entry, self, candidate, null, FactionRelation.NEUTRAL, FactionResponse.IGNORE,
                        Double.NaN, false, "not_engageable");
                continue;
            }
            FactionOwnership.Identity other = journal.faction(candidate);
            if (!other.present()) {
                reportCandidate(entry, self, candidate, null, FactionRelation.NEUTRAL, FactionResponse.IGNORE,
                        Double.NaN, false, "no_faction_identity");
                continue;
            }
            // Both the registry relation and the ship's configured response must allow action; a
            // hostile relation with an IGNORE response is still skipped.
            FactionRelation relation = registry.relation(self.faction(), other.faction());
            FactionResponse response = responseFor(self, other.faction());
            if (!relation.hostile()) {
                reportCandidate(entry, self, candidate, other.faction(), relation, response, Double.NaN,
                        false, "relation_not_hostile");
                continue;
            }
            if (response == FactionResponse.IGNORE) {
                reportCandidate(entry, self, candidate, other.faction(), relation, response, Double.NaN,
                        false, "response_ignore");
                continue;
            }
            // The hull may be absent, in which case ofVessel may yield null or an invalid target;
            // both are filtered together on the next check.
            ServerSubLevel hull = ShipCleanup.ownedSubLevel(level, candidate);
            CombatTarget target = CombatTarget.ofVessel(candidate.actionId, hull, other.faction());
            if (target == null || !target.valid(level)) {
                reportCandidate(entry, self, candidate, other.faction(), relation, response, Double.NaN,
                        false, "no_live_vessel");
                continue;
            }
            // The weapon reachability test applies only to engaging responses, so a FLEE ship
            // still registers threats its weapons cannot hit.
            if (response.engages() && !engageable.test(target)) {
                reportCandidate(entry, self, candidate, other.faction(), relation, response, Double.NaN,
                        false, "weapon_unreachable");
                continue;
            }
            double distanceSqr = target.combatPosition().distanceToSqr(origin);
            if (distanceSqr > acquireSqr) {
                reportCandidate(entry, self, candidate, other.faction(), relation, response,
                        Math.sqrt(distanceSqr), false, "out_of_range");
                continue;
            }
            // FLEE takes the nearest hostile in range as the threat to run from.
            if (response == FactionResponse.FLEE) {
                // FLEE threats compete for best against engaging candidates through the same
                // bestDistanceSqr, so the nearest qualifying vessel wins whatever its response,
                // and a nearer threat can replace an attack target.
                if (distanceSqr < bestDistanceSqr) {
                    bestDistanceSqr = distanceSqr;
                    best = new Decision(target, response, other.faction(), relation, Math.sqrt(distanceSqr),
                            candidate.handle.subLevelId, "threat");
                }
                reportCandidate(entry, self, candidate, other.faction(), relation, response,
                        Math.sqrt(distanceSqr), true, "threat");
                continue;
            }
            // DEFEND only engages contacts that threaten us, the convoy, or the patrol's intercept zone.
            if (response == FactionResponse.DEFEND
                    && !threatensUs(entry, candidate, distanceSqr, defendRangeSqr(self, range))
                    && !ConvoyRuntime.threatensConvoy(convoy, candidate)
                    && !PatrolRuntime.withinIntercept(ownAction, patrol, target.combatPosition())) {
                reportCandidate(entry, self, candidate, other.faction(), relation, response,
                        Math.sqrt(distanceSqr), false, "defend_not_threatened");
                continue;
            }
            reportCandidate(entry, self, candidate, other.faction(), relation, response,
                    Math.sqrt(distanceSqr), true, "eligible");
            // Strictly nearer wins, so among equal distances the first candidate in journal order
            // is kept.
            if (distanceSqr >= bestDistanceSqr) continue;
            bestDistanceSqr = distanceSqr;
            best = new Decision(target, response, other.faction(), relation, Math.sqrt(distanceSqr),
                    candidate.handle.subLevelId, "acquired");
        }
        // Mobs are searched only when no vessel qualified, so a qualifying vessel is chosen even
        // if a hostile mob is closer.
        if (best == null) {
            // The box extends range in each axis, so its corners reach past the sphere; the
            // squared-distance check below trims results back to the sphere.
            AABB search = new AABB(origin, origin).inflate(range);
            for (Mob mob : level.getEntitiesOfClass(Mob.class, search,
                    candidate -> candidate.isAlive() && !candidate.isRemoved())) {
                ResourceLocation otherFaction = hostileMobFaction(registry, self, mob);
                if (otherFaction == null) continue;
                FactionRelation relation = registry.relation(self.faction(), otherFaction);
                FactionResponse response = responseFor(self, otherFaction);
                if (!relation.hostile() || response == FactionResponse.IGNORE) continue;
                // A mob aboard a vessel of its own faction comes back as a vessel target, which is
                // why the reason below can still read "acquired".
                CombatTarget target = combatTargetForMob(level, journal, mob, otherFaction);
                if (response.engages() && !engageable.test(target)) {
                    reportMobCandidate(entry, self, mob, otherFaction, relation, response, Double.NaN,
                            false, "weapon_unreachable");
                    continue;
                }
                double distanceSqr = target.combatPosition().distanceToSqr(origin);
                if (distanceSqr > acquireSqr) {
                    reportMobCandidate(entry, self, mob, otherFaction, relation, response,
                            Math.sqrt(distanceSqr), false, "out_of_range");
                    continue;
                }
                // Unlike the vessel path, a DEFEND mob qualifies only if its current target
                // carries this action's tag or it is within the defend radius; convoy and
                // intercept tests are not applied.
                if (response == FactionResponse.DEFEND
                        && !mobThreatensAction(entry, mob)
                        && distanceSqr > defendRangeSqr(self, range)) {
                    reportMobCandidate(entry, self, mob, otherFaction, relation, response,
                            Math.sqrt(distanceSqr), false, "defend_not_threatened");
                    continue;
                }
                String reason = response == FactionResponse.FLEE ? "mob_threat"
                        : target.isMob() ? "mob_eligible" : "acquired";
                reportMobCandidate(entry, self, mob, otherFaction, relation, response,
                        Math.sqrt(distanceSqr), true, reason);
                if (distanceSqr >= bestDistanceSqr) continue;
                bestDistanceSqr = distanceSqr;
                // For a plain mob target the vessel id is null; for a mob resolved to its carrying
                // vessel it is that vessel's sublevel UUID.
                best = new Decision(target, response, otherFaction, relation, Math.sqrt(distanceSqr),
                        target.vessel() == null ? null
                                : AirshipCrewCoordinates.subLevel(mob) instanceof ServerSubLevel vessel
                                        ? vessel.getUniqueId() : null,
                        response == FactionResponse.FLEE ? "mob_threat" : "mob_acquired");
            }
        }
        if (best == null) best = sharedConvoyDecision(level, journal, registry, entry, self, origin, range,
                now, convoy, engageable);
        // With nothing found, the held fields are cleared so the next call does not try a stale
        // target.
        if (best == null) {
            clearHeld(entry);
            return Decision.NONE;
        }
        // Recording the id and tick starts a new sticky window that heldDecision will honour on
        // the following calls.
        entry.factionTargetId = best.target().id();
        entry.factionTargetAcquiredAt = now;
        report(entry, self.faction(), best, true);
        return best;
    }

    /**
     * Maps a mob to the first journal record whose sublevel id matches the sublevel the mob is on,
     * accepting only records that pass the record-state check and still own a loaded sublevel.
     */
    private static ShipRecord shipRecordForMob(ServerLevel level, ShipOperationJournal journal, Mob mob) {
        if (level == null || journal == null || mob == null) return null;
        if (!(AirshipCrewCoordinates.subLevel(mob) instanceof ServerSubLevel subLevel)) return null;
        UUID subLevelId = subLevel.getUniqueId();
        for (ShipRecord candidate : journal.entries()) {
            if (candidate != null && candidate.handle != null && candidate.handle.subLevelId != null
                    && candidate.handle.subLevelId.equals(subLevelId)
                    && engageable(candidate) && ShipCleanup.ownedSubLevel(level, candidate) != null) {
                return candidate;
            }
        }
        return null;
    }

    private static CombatTarget combatTargetForMob(ServerLevel level, ShipOperationJournal journal,
            Mob mob, ResourceLocation mobFaction) {
        ShipRecord vesselRecord = shipRecordForMob(level, journal, mob);
        if (vesselRecord != null) {
            FactionOwnership.Identity vesselFaction = journal.faction(vesselRecord);
            // A mob aboard a vessel of its own faction is targeted as that vessel.
            if (vesselFaction.present() && vesselFaction.faction().equals(mobFaction)) {
                ServerSubLevel hull = ShipCleanup.ownedSubLevel(level, vesselRecord);
                if (hull != null) {
                    return CombatTarget.ofVessel(vesselRecord.actionId, hull, vesselFaction.faction());
                }
            }
        }
        // Falls back to the mob itself when it is not aboard a tracked vessel, the vessel's
        // faction differs from the mob's, or the hull is gone.
        return CombatTarget.ofMob(mob, mobFaction);
    }

    /**
     * Falls back to the nearest vessel a convoy ally acquired recently, as long as it is still
     * hostile, engageable, reachable and inside the release range.
     */
    private static Decision sharedConvoyDecision(ServerLevel level, ShipOperationJournal journal,
            FactionRegistry registry, ShipRecord entry, FactionOwnership.Identity self, Vec3 origin,
            double range, long now, ConvoyRuntime.Convoy convoy, Predicate<CombatTarget> weaponTargetEligible) {
        // Sharing only happens inside a convoy; solo ships get no fallback.
        if (convoy == null) return null;
        Decision best = null; double bestDistanceSqr = Double.MAX_VALUE;
        double releaseRange = range * RELEASE_RANGE_FACTOR;
        double releaseRangeSqr = releaseRange * releaseRange;
        for (ConvoyRuntime.Member member : convoy.members()) {
            ShipRecord ally = member.record();
            // An ally's target counts only if acquired within the last 80 ticks: acquired at tick
            // 1000 it is shared at 1080 but not at 1081.
            if (ally == null || ally == entry || ally.factionTargetId == null
                    || now - ally.factionTargetAcquiredAt > 80L) continue;
            // The ally's target id is looked up in the journal, so ids with no journal record are
            // skipped and only vessel targets carry over.
            ShipRecord candidate = journal.get(ally.factionTargetId);
            if (candidate == null || candidate == entry
                    || candidate.handle == null || candidate.handle.subLevelId == null
                    || !engageable(candidate) || !Objects.equals(candidate.dimension, entry.dimension)) continue;
            FactionOwnership.Identity other = journal.faction(candidate);
            if (!other.present()) continue;
            FactionRelation relation = registry.relation(self.faction(), other.faction());
            FactionResponse response = responseFor(self, other.faction());
            // Only responses that engage are inherited; a ship whose response to that faction does
            // not engage will not pick up an ally's target.
            if (!relation.hostile() || !response.engages()) continue;
            ServerSubLevel hull = ShipCleanup.ownedSubLevel(level, candidate);
            if (hull == null) continue;
            CombatTarget target = CombatTarget.ofVessel(candidate.actionId, hull, other.faction());
            if (target == null || !target.valid(level) || !weaponTargetEligible.test(target)) continue;
            double distanceSqr = target.combatPosition().distanceToSqr(origin);
            // Uses the wider release range rather than the acquisition range, so with range 200 an
            // ally's target up to 250 away can be inherited.
            if (distanceSqr > releaseRangeSqr || distanceSqr >= bestDistanceSqr) continue;
            bestDistanceSqr = distanceSqr;
            best = new Decision(target, response, other.faction(), relation,
                    Math.sqrt(distanceSqr), candidate.handle.subLevelId, "convoy_shared");
        }
        return best;
    }

    /** A candidate threatens us if it is targeting this action or is within the defend range. */
    private static boolean threatensUs(ShipRecord self, ShipRecord candidate, double distanceSqr, double defendRangeSqr) {
        // The candidate's held target id equal to this ship's action id means it has this ship
        // selected.
        if (self.actionId.equals(candidate.factionTargetId)) return true;
        return distanceSqr <= defendRangeSqr;
    }

    /** Convoy leash with hysteresis: once beyond the leash the ship disengages, and it only
        rejoins after coming back within LEASH_REENGAGE_FRACTION of the leash. */
    private static boolean leashed(ServerLevel level, ShipRecord entry, ConvoyRuntime.Convoy convoy, Vec3 origin) {
        // A NaN leash means the convoy imposes none; the broken flag is reset so a leash applied
        // later starts in the engaged state.
        double leash = ConvoyRuntime.pursuitLeash(convoy);
        if (Double.isNaN(leash)) { entry.convoyLeashBroken = false; return false; }
        Vec3 center = ConvoyRuntime.center(level, convoy);
        // Without a computable center the ship is treated as within the leash, but the broken flag
        // is left as it was.
        if (center == null) return false;
        double distance = Math.sqrt(center.distanceToSqr(origin));
        // Trace with leash 100: at 120 the flag is set and the ship disengages; at 90 it stays
        // disengaged; at 80 the flag clears and it rejoins.
        if (entry.convoyLeashBroken) {
            if (distance <= leash * LEASH_REENGAGE_FRACTION) {
                entry.convoyLeashBroken = false;
                if (Ambush.debugLogging()) Ambush.debug(
                        "Convoy leash: action={} state=REJOINED distance={} leash={}",
                        entry.actionId, format(distance), format(leash));
                return false;
            }
            return true;
        }
        if (distance <= leash) return false;
        entry.convoyLeashBroken = true;
        if (Ambush.debugLogging()) Ambush.debug(
                "Convoy leash: action={} state=DISENGAGED distance={} leash={} reengage_at={}",
                entry.actionId, format(distance), format(leash), format(leash * LEASH_REENGAGE_FRACTION));
        return true;
    }

    /**
     * Without an authored defend range the radius is half the engagement range: range 256 gives
     * 128, returned squared as 16384.
     */
    private static double defendRangeSqr(FactionOwnership.Identity self, double range) {
        double defend = self.behavior().hasDefendRange()
                ? self.behavior().defendRange() : range * DEFEND_RANGE_FRACTION;
        return defend * defend;
    }

    /** Identities without authored behavior attack anything hostile. */
    static FactionResponse responseFor(FactionOwnership.Identity self, ResourceLocation targetFaction) {
        // A null identity is treated the same as one without authored behavior.
        return self == null || !self.behaviorAuthored()
                ? FactionResponse.ATTACK : self.behavior().against(targetFaction);
    }

    /**
     * Returns null in two cases the caller treats alike: the held target is invalid and has been
     * cleared, or it is still valid but the sticky window has run out and it is left in place for
     * the rescan.
     */
    private static Decision heldDecision(ServerLevel level, ShipOperationJournal journal, FactionRegistry registry,
            ShipRecord entry, FactionOwnership.Identity self, Vec3 origin, double range, long now,
            ConvoyRuntime.Convoy convoy, Predicate<CombatTarget> weaponTargetEligible) {
        if (entry.factionTargetId == null) return null;
        ShipRecord previous = journal.get(entry.factionTargetId);
        // An id with no journal record may belong to a mob entity held from the mob search.
        if (previous == null) {
            Entity entity = level.getEntity(entry.factionTargetId);
            if (entity instanceof Mob mob) {
                ShipRecord carrier = shipRecordForMob(level, journal, mob);
                // A held mob standing on a hostile, engageable vessel is swapped for that vessel
                // with a fresh timestamp, and the recursion resolves it through the journal path;
                // the id comparison keeps it from swapping onto itself.
                if (carrier != null && !carrier.actionId.equals(mob.getUUID())) {
                    FactionOwnership.Identity carrierFaction = journal.faction(carrier);
                    if (carrierFaction.present()) {
                        FactionRelation carrierRelation = registry.relation(self.faction(), carrierFaction.faction());
                        FactionResponse carrierResponse = responseFor(self, carrierFaction.faction());
                        if (carrierRelation.hostile() && carrierResponse.engages()) {
                            entry.factionTargetId = carrier.actionId;
                            entry.factionTargetAcquiredAt = now;
                            return heldDecision(level, journal, registry, entry, self, origin, range, now, convoy,
                                    weaponTargetEligible);
                        }
                    }
                }
                return heldMobDecision(level, registry, entry, self, origin, range, now, mob, weaponTargetEligible);
            }
            // Neither a journal record nor a mob: the target no longer exists in this level.
            clearHeld(entry); return null;
        }
        if (!engageable(previous) || !previous.dimension.equals(entry.dimension)) { clearHeld(entry); return null; }
        FactionOwnership.Identity other = journal.faction(previous);
        if (!other.present()) { clearHeld(entry); return null; }
        FactionRelation relation = registry.relation(self.faction(), other.faction());
        if (!relation.hostile()) { clearHeld(entry); return null; }
        FactionResponse response = responseFor(self, other.faction());
        if (response == FactionResponse.IGNORE) { clearHeld(entry); return null; }
        ServerSubLevel hull = ShipCleanup.ownedSubLevel(level, previous);
        CombatTarget target = CombatTarget.ofVessel(previous.actionId, hull, other.faction());
        if (target == null || !target.valid(level)) { clearHeld(entry); return null; }
        if (response.engages() && !weaponTargetEligible.test(target)) { clearHeld(entry); return null; }
        double release = range * RELEASE_RANGE_FACTOR;
        double distanceSqr = target.combatPosition().distanceToSqr(origin);
        // Beyond the release range the held target is dropped outright, even if the sticky window
        // has time left.
        if (distanceSqr > release * release) { clearHeld(entry); return null; }
        // Unlike the scan, a held DEFEND target is not kept for being inside the patrol intercept
        // zone; it must still target this ship, lie within the defend radius or threaten the
        // convoy.
        if (response == FactionResponse.DEFEND
                && !threatensUs(entry, previous, distanceSqr, defendRangeSqr(self, range))
                && !ConvoyRuntime.threatensConvoy(convoy, previous)) {
            clearHeld(entry);
            return null;
        }
        // Expiry returns null without clearing, so the scan can reselect this target and refresh
        // the timestamp.
        if (now - entry.factionTargetAcquiredAt >= STICKY_TICKS) return null;
        Decision decision = new Decision(target, response, other.faction(), relation, Math.sqrt(distanceSqr),
                previous.handle.subLevelId, "held_sticky");
        report(entry, self.faction(), decision, true);
        return decision;
    }
    private static Decision heldMobDecision(ServerLevel level, FactionRegistry registry, ShipRecord entry,
            FactionOwnership.Identity self, Vec3 origin, double range, long now, Mob mob,
            Predicate<CombatTarget> weaponTargetEligible) {
        // Dead, removed or cross-level mobs are dropped before any faction lookup.
        if (!mob.isAlive() || mob.isRemoved() || mob.level() != level) {
            clearHeld(entry);
            return null;
        }
        ResourceLocation otherFaction = hostileMobFaction(registry, self, mob);
        if (otherFaction == null) { clearHeld(entry); return null; }
        FactionRelation relation = registry.relation(self.faction(), otherFaction);
        FactionResponse response = responseFor(self, otherFaction);
        if (!relation.hostile() || response == FactionResponse.IGNORE) { clearHeld(entry); return null; }
        // A held mob is always targeted as the mob itself here, so the decision carries no vessel
        // id.
        CombatTarget target = CombatTarget.ofMob(mob, otherFaction);
        if (response.engages() && !weaponTargetEligible.test(target)) { clearHeld(entry); return null; }
        double distanceSqr = target.combatPosition().distanceToSqr(origin);
        double release = range * RELEASE_RANGE_FACTOR;
        if (distanceSqr > release * release) { clearHeld(entry); return null; }
        if (response == FactionResponse.DEFEND
                && !mobThreatensAction(entry, mob)
                && distanceSqr > defendRangeSqr(self, range)) {
            clearHeld(entry);
            return null;
        }
        if (now - entry.factionTargetAcquiredAt >= STICKY_TICKS) return null;
        Decision decision = new Decision(target, response, otherFaction, relation,
                Math.sqrt(distanceSqr), null, "mob_held_sticky");
        report(entry, self.faction(), decision, true);
        return decision;
    }
    private static ResourceLocation hostileMobFaction(FactionRegistry registry,
            FactionOwnership.Identity self, Mob mob) {
        // Returns the mob's faction only when the relation is hostile and the configured response
        // is not IGNORE, so callers can treat non-null as "worth considering".
        ResourceLocation candidate = FactionMobs.factionOf(mob);
        if (candidate == null) return null;
        return registry.relation(self.faction(), candidate).hostile()
                && responseFor(self, candidate) != FactionResponse.IGNORE
                ? candidate : null;
    }

    private static boolean mobThreatensAction(ShipRecord entry, Mob mob) {
        if (entry == null || mob == null || mob.getTarget() == null) return false;
        // The mob threatens this ship when the entity it is currently targeting carries the tag
        // built from this action's compacted id.
        String actionTag = "ambush_action_" + ShipCleanup.compact(entry.actionId);
        return mob.getTarget().getTags().contains(actionTag);
    }
    /**
     * Resetting the tick to zero along with the id keeps the two fields consistent for the next
     * sticky-window check.
     */
    private static void clearHeld(ShipRecord entry) {
        entry.factionTargetId = null;
        entry.factionTargetAcquiredAt = 0L;
    }

    /**
     * Record-level eligibility: the ship must exist and be neither failed, marked for cleanup, nor
     * captured.
     */
    private static boolean engageable(ShipRecord candidate) {
        return candidate.hasShip() && !candidate.terminalFailure
                && !candidate.cleanupRequested && !candidate.captured;
    }

    private static void reportCandidate(ShipRecord entry, FactionOwnership.Identity self,
            ShipRecord candidate, ResourceLocation targetFaction, FactionRelation relation,
            FactionResponse response, double distance, boolean isCandidate, String reason) {
        // All debug state bookkeeping is skipped when debug logging is off, so the state map does
        // not grow then.
        if (!Ambush.debugLogging()) return;
        String state = String.valueOf(targetFaction == null ? "none" : targetFaction) + "|"
                + relation + "|" + response + "|" + isCandidate + "|" + reason;
        // Each candidate's last state is remembered per record, so a line is logged only when that
        // candidate's state string changes.
        String previous = entry.factionCandidateDebugStates.get(candidate.actionId);
        if (state.equals(previous)) return;
        // At most 64 candidates are tracked; once full, new candidates are not logged, while
        // already tracked ones still log their changes.
        if (previous == null && entry.factionCandidateDebugStates.size() >= 64) return;
        entry.factionCandidateDebugStates.put(candidate.actionId, state);
        Ambush.debug("Faction candidate: source_action={} source_faction={} target_action={} "
                        + "target_faction={} relation={} configured_response={} candidate={} "
                        + "distance={} reason={}",
                entry.actionId, self.faction(), candidate.actionId,
                targetFaction == null ? "none" : targetFaction, relation, response, isCandidate,
                format(distance), reason);
    }

    private static void reportMobCandidate(ShipRecord entry, FactionOwnership.Identity self,
            Mob candidate, ResourceLocation targetFaction, FactionRelation relation,
            FactionResponse response, double distance, boolean isCandidate, String reason) {
        if (!Ambush.debugLogging()) return;
        String state = targetFaction + "|" + relation + "|" + response + "|" + isCandidate
                + "|" + reason;
        // Mob candidates share the same state map and 64-entry cap, keyed by entity UUID instead
        // of action id.
        String previous = entry.factionCandidateDebugStates.get(candidate.getUUID());
        if (state.equals(previous)) return;
        if (previous == null && entry.factionCandidateDebugStates.size() >= 64) return;
        entry.factionCandidateDebugStates.put(candidate.getUUID(), state);
        Ambush.debug("Faction mob candidate: source_action={} source_faction={} "
                        + "target_entity={} target_uuid={} target_faction={} relation={} "
                        + "configured_response={} candidate={} distance={} reason={}",
                entry.actionId, self.faction(), candidate.getType().toShortString(),
                candidate.getUUID(), targetFaction, relation, response, isCandidate,
                format(distance), reason);
    }

    /**
     * Keeps one last-decision string per record and logs only when it differs; every call in this
     * class passes selected as true.
     */
    private static void report(ShipRecord entry, ResourceLocation sourceFaction,
            Decision decision, boolean selected) {
        if (!Ambush.debugLogging()) return;
        CombatTarget target = decision.target();
        String state = sourceFaction + "|" + (target == null ? "none" : target.id()) + "|"
                + (decision.targetFaction() == null ? "none" : decision.targetFaction()) + "|"
                + decision.relation() + "|" + decision.response() + "|" + selected + "|"
                + decision.reason();
        if (state.equals(entry.factionDecisionDebugState)) return;
        entry.factionDecisionDebugState = state;
        Ambush.debug("Faction target: source_action={} source_faction={} target_action={} "
                        + "target_faction={} relation={} configured_response={} selected={} "
                        + "reason={} distance={} target_type={} target_vessel={}",
                entry.actionId, sourceFaction, target == null ? "none" : target.id(),
                decision.targetFaction() == null ? "none" : decision.targetFaction(),
                decision.relation(), decision.response(), selected, decision.reason(),
                format(decision.distance()),
                target == null ? "none" : target.isPlayer() ? "player" : target.isMob() ? "mob" : "vessel",
                decision.targetVessel() == null ? "none" : decision.targetVessel());
    }

    /**
     * NaN prints as "n/a"; otherwise one decimal with Locale.ROOT so the separator is always a
     * dot, e.g. 12.345 becomes "12.3".
     */
    private static String format(double value) {
        return Double.isNaN(value) ? "n/a" : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Takes ship_ai.target_range, else chase_controller.target_range, else 256, floored at 8:
     * ship_ai 5 gives 8, only chase 300 gives 300, neither gives 256.
     */
    static double engagementRange(JsonObject action) {
        JsonObject shipAi = objectOrEmpty(action, "ship_ai");
        JsonObject chase = objectOrEmpty(action, "chase_controller");
        return Math.max(8.0, readNumber(shipAi, "target_range",
                readNumber(chase, "target_range", 256.0)));
    }

    /**
     * A missing or non-object key yields a fresh empty object, so readNumber simply returns its
     * fallback.
     */
    private static JsonObject objectOrEmpty(JsonObject action, String key) {
        return action != null && action.has(key) && action.get(key).isJsonObject()
                ? action.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Non-primitive values, strings that fail to parse (getAsDouble throws a
     * NumberFormatException), and non-finite results such as NaN or infinity all fall back.
     */
    private static double readNumber(JsonObject object, String key, double fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) return fallback;
        try {
            double value = object.get(key).getAsDouble();
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException notANumber) { return fallback; }
    }
}
