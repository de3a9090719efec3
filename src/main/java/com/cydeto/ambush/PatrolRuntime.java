/*
 * Turns an action's "patrol" JSON block into a steering point for one hull on each tick.
 * currentObjective resolves where the patrol is anchored (another hull, a convoy centre, a located
 * structure, the owning player, or a fixed or spawn position), trying the primary target and then
 * the fallback target. patrolPoint then turns that centre into a waypoint for the mode, and
 * leashed and withinIntercept decide whether pursuit may start or must break off. All per-ship
 * state (tick cache, waypoint cursor, structure cache, leash flag) lives on the ShipRecord, so the
 * same record must be passed on every call.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Patrol controller: given a resolved objective it produces the point a
 * patrolling hull should steer toward this episode — orbiting, route-flying,
 * sweeping, or loitering at a guarded site — and keeps the disengage/return
 * leash.
 *
 * <p>Per-ship patrol state (waypoint cursor, cached objective and structure
 * centre, leash state) is kept on {@link ShipRecord}; an action with no
 * patrol block has no objective.
 */
final class PatrolRuntime {
	/** Ticks between structure lookups for the same record. */
	private static final long STRUCTURE_RESOLVE_INTERVAL = 6000L;
	/** Dwell per waypoint when patrol.point_interval_ticks is absent. */
	private static final long DEFAULT_POINT_INTERVAL = 200L;
	/** Patrol radius when none is authored. */
	private static final double DEFAULT_PATROL_RADIUS = 128.0;
	/** Returning hulls must be within this fraction of the leash before re-engaging. */
	private static final double LEASH_REENGAGE_FRACTION = 0.8;

	private PatrolRuntime() {
	}

	/** Where the hull is being sent; {@code centre == null} means no objective. */
	record Objective(Vec3 centre, String label, boolean moving) {
	}

	// ======================================================================
	// Config accessors
	// ======================================================================

	static boolean patrols(JsonObject action) {
		// The block must be a JSON object; a "patrol" key holding a primitive or array counts as
		// no patrol.
		return action != null && action.has("patrol") && action.get("patrol").isJsonObject();
	}

	static JsonObject config(JsonObject action) {
		// Returns a fresh empty object when there is no patrol, so every accessor below falls
		// through to its defaults instead of handling null.
		return patrols(action) ? action.getAsJsonObject("patrol") : new JsonObject();
	}

	private static JsonObject targetConfig(JsonObject action) {
		JsonObject patrol = config(action);
		return patrol.has("target") && patrol.get("target").isJsonObject()
				? patrol.getAsJsonObject("target") : new JsonObject();
	}

	private static JsonObject fallbackTargetConfig(JsonObject action) {
		JsonObject patrol = config(action);
		return patrol.has("fallback_target") && patrol.get("fallback_target").isJsonObject()
				? patrol.getAsJsonObject("fallback_target") : null;
	}

	/** Manoeuvre size, or — for the stationary guard hold — arrival slack. */
	static double patrolRadius(JsonObject action) {
		JsonObject patrol = config(action);
		// "patrol_radius" wins over "radius", then the 128 default, and the result never drops
		// below 8 so guard arrival and orbit geometry stay non-degenerate.
		return Math.max(8, number(patrol, "patrol_radius", number(patrol, "radius", DEFAULT_PATROL_RADIUS)));
	}

	/** How far the patrol scans for hostiles entering its operating area. */
	static double interceptRange(JsonObject action) {
		double value = number(config(action), "intercept_range", Double.NaN);
		// Missing, zero, negative or non-finite values fall back to twice the patrol radius, for
		// example 256 with the default radius of 128.
		return Double.isFinite(value) && value > 0 ? value : patrolRadius(action) * 2;
	}

	/** Range from the objective beyond which a chase is broken. */
	static double pursuitLeash(JsonObject action) {
		double value = number(config(action), "max_pursuit_from_patrol", Double.NaN);
		// NaN here means no leash at all; leashed checks for it and then never disengages.
		return Double.isFinite(value) && value > 0 ? value : Double.NaN;
	}

	/** Altitude band handed to the steering standoff; NaN disables it. */
	static double altitudeOffset(JsonObject action) {
		// number already maps non-finite values to the fallback, so the result is either a finite
		// authored value or NaN.
		return number(config(action), "altitude_offset", Double.NaN);
	}

	// ======================================================================
	// Objective resolution
	// ======================================================================

	/**
	 * Objective as of this tick, memoised on the record so it is resolved at
	 * most once per tick.
	 */
	static Objective currentObjective(ServerLevel level, ShipRecord record, JsonObject action, long now) {
		if (!patrols(action)) {
			return null;
		}
		// The cache also holds a null result, so a failed resolution is not retried within the
		// same tick.
		if (record.patrolObjectiveTick == now) {
			return record.patrolObjectiveCache;
		}
		Objective objective = objective(level, record, action, now);
		record.patrolObjectiveTick = now;
		record.patrolObjectiveCache = objective;
		return objective;
	}

	static Objective objective(ServerLevel level, ShipRecord record, JsonObject action, long now) {
		Objective primary = resolveObjective(level, record, targetConfig(action), now);
		if (primary != null) {
			return primary;
		}
		JsonObject fallback = fallbackTargetConfig(action);
		// The fallback is only consulted when the primary target yields nothing on this tick, so a
		// hull switches back to the primary as soon as it resolves again.
		return fallback == null ? null : resolveObjective(level, record, fallback, now);
	}

	private static Objective resolveObjective(
		ServerLevel level,
		ShipRecord record,
		JsonObject target,
		long now
	) {
		// Any unrecognised type, as well as a missing one, is treated as a fixed position.
		String type = text(target, "type", "position").toLowerCase(Locale.ROOT);
		return switch (type) {
			case "ambush" -> trackedAction(level, record, target);
			case "convoy" -> trackedConvoy(level, record, target);
			case "structure" -> cachedStructure(level, record, target, now);
			case "player" -> trackedPlayer(level, record);
			default -> fixedPosition(record, target);
		};
	}

	/** Nearest live hull in the same dimension matching the selector. */
	private static Objective trackedAction(ServerLevel level, ShipRecord record, JsonObject target) {
		ShipOperationJournal journal = ShipOperationJournal.get(level.getServer());
		Vec3 here = ConvoyRuntime.hullPosition(level, record);
		ShipRecord best = null;
		double bestDistanceSqr = Double.MAX_VALUE;
		for (ShipRecord candidate : journal.entries()) {
			// Skips this hull itself, other dimensions, hulls with no ship, failed or
			// cleanup-pending records, and anything the selector rejects.
			if (candidate.actionId.equals(record.actionId)
					|| !candidate.dimension.equals(record.dimension)
					|| !candidate.hasShip()
					|| candidate.terminalFailure
					|| candidate.cleanupRequested
					|| !matchesSelector(journal, candidate, target)) {
				continue;
			}
			Vec3 position = ConvoyRuntime.hullPosition(level, candidate);
			// If this hull's own position is unknown every candidate is skipped, so the result is
			// null and the tracked action is cleared.
			if (position == null || here == null) {
				continue;
			}
			double distanceSqr = position.distanceToSqr(here);
			if (distanceSqr < bestDistanceSqr) {
				bestDistanceSqr = distanceSqr;
				best = candidate;
			}
		}
		if (best == null) {
			record.patrolObjectiveAction = null;
			return null;
		}
		// Remembers which action is being shadowed; it is reset to null whenever no candidate
		// qualifies.
		record.patrolObjectiveAction = best.actionId;
		return new Objective(ConvoyRuntime.hullPosition(level, best), "action=" + best.actionId, true);
	}

	private static boolean matchesSelector(ShipOperationJournal journal, ShipRecord candidate, JsonObject target) {
		// A selector with none of faction, template or convoy_role matches nothing, so an empty
		// ambush or convoy target never resolves.
		boolean specific = false;
		if (target.has("faction")) {
			specific = true;
			FactionOwnership.Identity identity = journal.faction(candidate);
			if (!identity.present()) {
				return false;
			}
			// The candidate must have a faction present and its id must equal the parsed selector
			// id.
			if (!identity.faction().equals(FactionDefinition.parseId(target.get("faction").getAsString()))) {
				return false;
			}
		}
		if (target.has("template")) {
			specific = true;
			if (!candidate.templateId.equals(text(target, "template", ""))) {
				return false;
			}
		}
		if (target.has("convoy_role")) {
			specific = true;
			// An unparseable role becomes null and rejects every candidate rather than matching
			// all of them.
			ConvoyRole wanted = ConvoyRole.parse(text(target, "convoy_role", ""), null);
			if (wanted == null || ConvoyRuntime.role(candidate.action()) != wanted) {
				return false;
			}
		}
		return specific;
	}

	/** Centre of the first convoy that has a member matching the selector. */
	private static Objective trackedConvoy(ServerLevel level, ShipRecord record, JsonObject target) {
		ShipOperationJournal journal = ShipOperationJournal.get(level.getServer());
		// Takes the first qualifying convoy in journal order, not the nearest one, and unlike
		// trackedAction does not require the candidate to have a live ship.
		for (ShipRecord candidate : journal.entries()) {
			if (candidate.actionId.equals(record.actionId)
					|| !candidate.dimension.equals(record.dimension)
					|| ConvoyRuntime.convoyId(candidate.action()) == null
					|| !matchesSelector(journal, candidate, target)) {
				continue;
			}
			ConvoyRuntime.Convoy convoy = ConvoyRuntime.of(journal, candidate);
			if (convoy == null) {
				continue;
			}
			Vec3 centre = ConvoyRuntime.center(level, convoy);
			if (centre != null) {
				return new Objective(centre, "convoy=" + convoy.id(), true);
			}
		}
		return null;
	}

	/**
	 * Structure centres resolve lazily and are cached on the record for
	 * {@link #STRUCTURE_RESOLVE_INTERVAL} ticks — even when the lookup found
	 * nothing, so a missing structure is not searched for again every tick.
	 */
	private static Objective cachedStructure(ServerLevel level, ShipRecord record, JsonObject target, long now) {
		// A resolve time of 0 counts as never resolved; otherwise the cached centre, or null, is
		// reused for 6000 ticks after the last lookup.
		if (record.patrolResolvedAt > 0 && now < record.patrolResolvedAt + STRUCTURE_RESOLVE_INTERVAL) {
			return record.patrolCentre == null ? null
				: new Objective(record.patrolCentre, record.patrolLabel, false);
		}
		String selector = text(target, "structure", "");
		if (selector.isBlank()) {
			return null;
		}
		// Converts the block radius into chunks and clamps it to 1..2048; the default 1024 blocks
		// gives 64 chunks.
		int searchChunks = (int) Math.max(1, Math.min(2048, number(target, "search_radius", 1024.0) / 16));
		Vec3 hull = ConvoyRuntime.hullPosition(level, record);
		if (hull == null) {
			// Falls back to the spawn anchor when the hull position is not available.
			hull = record.anchor;
		}
		if (hull == null) {
			return null;
		}
		BlockPos from = BlockPos.containing(hull);
		BlockPos found = locate(level, selector, from, searchChunks);
		// The lookup time is stamped before checking the result, so a miss is also cached for the
		// full interval.
		record.patrolResolvedAt = now;
		if (found == null) {
			Ambush.debug("Patrol structure not found: action={} structure={} search_chunks={}",
				record.actionId, selector, searchChunks);
			// On a miss the previously found centre, if any, keeps serving as the objective.
			return record.patrolCentre == null ? null
				: new Objective(record.patrolCentre, record.patrolLabel, false);
		}
		// Centres the objective on the block's middle in X and Z, keeping the returned Y.
		record.patrolCentre = new Vec3(found.getX() + 0.5, found.getY(), found.getZ() + 0.5);
		record.patrolLabel = selector + "@" + found.getX() + "," + found.getY() + "," + found.getZ();
		Ambush.debug("Patrol structure resolved: action={} structure={} at={}",
			record.actionId, selector, record.patrolLabel);
		return new Objective(record.patrolCentre, record.patrolLabel, false);
	}

	/** Nearest structure for a concrete id, or a tag when {@code #} prefixed. */
	@SuppressWarnings("unchecked")
	private static BlockPos locate(ServerLevel level, String selector, BlockPos from, int searchChunks) {
		try {
			Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
			HolderSet<Structure> target;
			if (selector.startsWith("#")) {
				// "#minecraft:village" style selectors look up the tag; an unknown tag returns
				// null with no warning.
				TagKey<Structure> tag = TagKey.create(Registries.STRUCTURE,
					ResourceLocation.parse(selector.substring(1)));
				Optional<HolderSet.Named<Structure>> holders = registry.getTag(tag);
				if (holders.isEmpty()) {
					return null;
				}
				target = holders.get();
			} else {
				Structure structure = registry.get(ResourceLocation.parse(selector));
				if (structure == null) {
					Ambush.LOGGER.warn(
						"Patrol structure id '{}' is not registered. If this is a structure group, prefix it with # to use the tag (for example #minecraft:village).",
						selector);
					return null;
				}
				Holder<Structure> holder = registry.wrapAsHolder(structure);
				target = HolderSet.direct(holder);
			}
			Pair<BlockPos, Holder<Structure>> best = level.getChunkSource().getGenerator()
				.findNearestMapStructure(level, target, from, searchChunks, false);
			// Only the position is kept; the matched structure holder is dropped.
			return best == null ? null : best.getFirst();
		} catch (RuntimeException malformed) {
			Ambush.LOGGER.warn("Invalid patrol structure selector {}", selector);
			return null;
		}
	}

	private static Objective trackedPlayer(ServerLevel level, ShipRecord record) {
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(record.ownerId);
		// The owner must be online and in this same level; otherwise the objective is null.
		return player == null || player.serverLevel() != level ? null
			: new Objective(player.position(), "player=" + record.ownerId, true);
	}

	private static Objective fixedPosition(ShipRecord record, JsonObject target) {
		if (bool(target, "use_spawn_anchor", false)) {
			return record.anchor == null ? null : new Objective(record.anchor, "spawn_anchor", false);
		}
		// Coordinates may sit in a nested "position" object or directly on the target itself.
		JsonObject position = target.has("position") && target.get("position").isJsonObject()
			? target.getAsJsonObject("position") : target;
		// All three axes are required; a partial position falls back to the spawn anchor below.
		if (position.has("x") && position.has("y") && position.has("z")) {
			Vec3 explicit = new Vec3(
				number(position, "x", 0),
				number(position, "y", 0),
				number(position, "z", 0));
			return new Objective(explicit, "position", false);
		}
		return record.anchor == null ? null : new Objective(record.anchor, "spawn_anchor", false);
	}

	// ======================================================================
	// Waypoint selection
	// ======================================================================

	/**
	 * The objective-relative point the hull should steer toward this episode.
	 * Guards return {@code null} once they are within the patrol radius of
	 * the objective.
	 */
	static Vec3 patrolPoint(
		ServerLevel level,
		ShipRecord record,
		JsonObject action,
		Objective objective,
		Vec3 hull,
		long now
	) {
		if (objective == null || objective.centre() == null || hull == null) {
			return null;
		}
		JsonObject patrol = config(action);
		String mode = text(patrol, "mode", "guard").toLowerCase(Locale.ROOT);
		double radius = patrolRadius(action);
		Vec3 centre = objective.centre();
		if ("guard".equals(mode)) {
			// Guard compares squared distances; with radius 128 the hull counts as arrived within
			// 128 blocks, and then gets no waypoint.
			boolean arrived = centre.distanceToSqr(hull) <= radius * radius;
			return arrived ? null : centre;
		}
		// Dwell is at least 20 ticks. Guard returns before this point, so the waypoint cursor only
		// advances in moving modes.
		long interval = (long) Math.max(20, number(patrol, "point_interval_ticks", DEFAULT_POINT_INTERVAL));
		// Advances at most one step per call; with a 200-tick dwell the index goes up once every
		// 200 ticks of calls.
		if (now >= record.patrolPointAt + interval) {
			record.patrolPointIndex++;
			record.patrolPointAt = now;
		}
		return switch (mode) {
			case "route" -> routePoint(record, patrol, centre);
			case "sweep" -> sweepPoint(record, centre, radius);
			// Unrecognised modes orbit.
			default -> orbitPoint(record, patrol, centre, radius);
		};
	}

	private static Vec3 orbitPoint(ShipRecord record, JsonObject patrol, Vec3 centre, double radius) {
		// Point count is clamped to 3..32; the default 8 spaces waypoints 45 degrees apart on a
		// circle of the patrol radius at the objective's height.
		int points = (int) Math.max(3, Math.min(32, number(patrol, "orbit_points", 8)));
		// floorMod keeps the slot in range even if the cursor wraps negative on int overflow.
		double angle = (Math.PI * 2) * ((double) Math.floorMod(record.patrolPointIndex, points) / points);
		return centre.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
	}

	/** Authored offsets connected in the given order, relative to the objective. */
	private static Vec3 routePoint(ShipRecord record, JsonObject patrol, Vec3 centre) {
		if (!patrol.has("route") || !patrol.get("route").isJsonArray()) {
			return null;
		}
		JsonArray route = patrol.getAsJsonArray("route");
		if (route.isEmpty()) {
			return null;
		}
		String end = text(patrol, "route_end", "loop").toLowerCase(Locale.ROOT);
		int raw = record.patrolPointIndex;
		int size = route.size();
		int index = switch (end) {
			// "hold" walks the route once and stays on the last offset.
			case "hold" -> Math.min(raw, size - 1);
			case "reverse" -> {
				// "reverse" ping-pongs without repeating the ends: for 4 offsets the period is 6
				// and phases 0..5 give 0,1,2,3,2,1; a single-entry route gets period 1 and stays
				// on 0.
				int period = Math.max(1, size * 2 - 2);
				int phase = Math.floorMod(raw, period);
				yield phase < size ? phase : period - phase;
			}
			default -> Math.floorMod(raw, size);
		};
		// Extra clamp keeps the lookup in bounds whatever index the end mode produced.
		JsonElement entry = route.get(Math.max(0, Math.min(size - 1, index)));
		if (!entry.isJsonObject()) {
			// A non-object route entry yields no waypoint for that step.
			return null;
		}
		JsonObject offset = entry.getAsJsonObject();
		return centre.add(number(offset, "x", 0), number(offset, "y", 0), number(offset, "z", 0));
	}

	/**
	 * Deterministic expanding-spiral coverage of the patrol area: a
	 * golden-angle spiral over 16 points, so the pattern needs no authored
	 * route.
	 */
	private static Vec3 sweepPoint(ShipRecord record, Vec3 centre, double radius) {
		int points = 16;
		int index = Math.floorMod(record.patrolPointIndex, points);
		double golden = 2.399963;
		// Index 0 sits at angle 0 and a quarter of the radius out, and index 15 reaches the full
		// radius, so each step turns by the same angle while moving outward.
		double theta = golden * index;
		double spread = radius * Math.sqrt((index + 1) / (double) points);
		return centre.add(Math.cos(theta) * spread, 0, Math.sin(theta) * spread);
	}

	// ======================================================================
	// Leash — break off pursuit beyond the leash distance from the objective,
	// and only re-engage after returning well inside it.
	// ======================================================================

	/** True while the hull must not pursue and should steer back to station. */
	static boolean leashed(ShipRecord record, JsonObject action, Objective objective, Vec3 hull) {
		double leash = pursuitLeash(action);
		// With no leash configured or nothing to measure, any stale disengaged flag is cleared so
		// pursuit is allowed.
		if (Double.isNaN(leash) || objective == null || objective.centre() == null || hull == null) {
			record.patrolLeashBroken = false;
			return false;
		}
		double distance = Math.sqrt(objective.centre().distanceToSqr(hull));
		if (record.patrolLeashBroken) {
			// Hysteresis: with a leash of 200 the hull disengages beyond 200 but only re-engages
			// once back within 160, which stops it flickering at the boundary.
			if (distance <= leash * LEASH_REENGAGE_FRACTION) {
				record.patrolLeashBroken = false;
				Ambush.debug("Patrol leash: action={} state=RETURNED distance={} leash={}",
					record.actionId, fmt(distance), fmt(leash));
				return false;
			}
			return true;
		}
		if (distance > leash) {
			record.patrolLeashBroken = true;
			Ambush.debug("Patrol leash: action={} state=DISENGAGED distance={} leash={}",
				record.actionId, fmt(distance), fmt(leash));
			return true;
		}
		return false;
	}

	/** Whether a hostile is inside the patrol's operating area for intercept. */
	static boolean withinIntercept(JsonObject action, Objective objective, Vec3 target) {
		// Distance is measured from the objective centre, not from the hull, so the area moves
		// with tracked objectives.
		if (objective == null || objective.centre() == null || target == null) {
			return false;
		}
		double range = interceptRange(action);
		// Squared comparison; with the default radius of 128 the range is 256.
		return objective.centre().distanceToSqr(target) <= range * range;
	}

	// ======================================================================
	// Diagnostics
	// ======================================================================

	static void report(
		ShipRecord record,
		JsonObject action,
		Objective objective,
		Vec3 hull,
		Vec3 waypoint,
		String state,
		ShipRecord threat,
		FactionResponse response
	) {
		// All argument formatting below is skipped unless debug logging is on.
		if (!Ambush.debugLogging()) {
			return;
		}
		JsonObject target = targetConfig(action);
		Vec3 centre = objective == null ? null : objective.centre();
		Ambush.debug(
			"Patrol diagnostic: action={} faction={} mode={} patrol_target_type={} patrol_target={} "
				+ "patrol_centre={} patrol_radius={} distance_from_centre={} current_patrol_point={} "
				+ "state={} threat={} response={} returning={}",
			record.actionId,
			record.patrolFactionLabel == null ? "none" : record.patrolFactionLabel,
			text(config(action), "mode", "guard").toUpperCase(Locale.ROOT),
			text(target, "type", "position").toUpperCase(Locale.ROOT),
			objective == null ? "none" : objective.label(),
			centre == null ? "none" : fmt(centre),
			fmt(patrolRadius(action)),
			centre == null || hull == null ? "n/a" : fmt(Math.sqrt(centre.distanceToSqr(hull))),
			waypoint == null ? "none" : fmt(waypoint),
			state,
			threat == null ? "none" : threat.actionId,
			response,
			record.patrolLeashBroken);
	}

	private static String fmt(Vec3 position) {
		return String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)", position.x, position.y, position.z);
	}

	private static String fmt(double value) {
		// NaN values such as a missing leash print as "n/a" instead of "NaN".
		return Double.isNaN(value) ? "n/a" : String.format(Locale.ROOT, "%.1f", value);
	}

	private static String text(JsonObject object, String key, String fallback) {
		// Arrays, objects and JSON null count as absent and give the fallback.
		return object != null && object.has(key) && object.get(key).isJsonPrimitive()
			? object.get(key).getAsString() : fallback;
	}

	private static boolean bool(JsonObject object, String key, boolean fallback) {
		try {
			// Malformed values fall back instead of throwing.
			return object != null && object.has(key) && object.get(key).isJsonPrimitive()
				? object.get(key).getAsBoolean() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static double number(JsonObject object, String key, double fallback) {
		if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
			return fallback;
		}
		try {
			double value = object.get(key).getAsDouble();
			// Non-numeric strings and infinite or NaN numbers all give the fallback, so callers
			// can rely on a finite value whenever the fallback is finite.
			return Double.isFinite(value) ? value : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}
}
