/*
 * Groups ship records from the journal into convoys by a shared id in each record's action JSON,
 * then answers position and combat questions about that group. `of` scans every journal entry with
 * the same id, keeps those that have a ship and are neither failed nor marked for cleanup, sorts
 * them by formation index and picks a leader. The other helpers take that Convoy and read the
 * action's "convoy" object for navigation mode, formation layout, tolerance and pursuit leash.
 * They also compute hull positions and leader-relative slot targets, decide which members count as
 * protected or threatened, and write rate-limited debug diagnostics back onto the records.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Derives convoy membership, leader and formation slots from member action metadata. */
final class ConvoyRuntime {
	/**
	 * Action JSON keys: the id groups records into a convoy, the role sets each member's
	 * behaviour, and the slot names an entry in a custom formation.
	 */
	static final String CONVOY_ID = "_ambush_convoy_id";
	static final String CONVOY_ROLE = "_ambush_convoy_role";
	static final String CONVOY_SLOT = "_ambush_convoy_slot";
	/**
	 * Fallbacks used when the formation object has no usable "spacing" or "tolerance" number.
	 */
	private static final double DEFAULT_SPACING = 24.0;
	private static final double DEFAULT_TOLERANCE = 12.0;

	private ConvoyRuntime() {
	}

	/**
	 * index is the sort key, taken from "_ambush_formation_index" or, when that is absent, from
	 * how many members had been accepted before this one.
	 */
	record Member(ShipRecord record, ConvoyRole role, String slot, int index) {
	}

	record Convoy(String id, List<Member> members, Member leader, JsonObject config) {
		/**
		 * `of` returns null rather than an empty convoy, so a Convoy it builds is always valid.
		 */
		boolean valid() {
			return !members.isEmpty();
		}

		/**
		 * Members only include records that have a ship, so this count is the alive number
		 * reported in diagnostics.
		 */
		int aliveWithRole(ConvoyRole role) {
			int count = 0;
			for (Member member : members) if (member.role() == role) count++;
			return count;
		}
	}

	static String convoyId(JsonObject action) {
		return action != null && action.has(CONVOY_ID)
				&& action.get(CONVOY_ID).isJsonPrimitive()
				? action.get(CONVOY_ID).getAsString() : null;
	}

	static ConvoyRole role(JsonObject action) {
		if (action != null && action.has(CONVOY_ROLE)
				&& action.get(CONVOY_ROLE).isJsonPrimitive()) {
			// Unparseable values fall back to SUPPORT, as do missing and non-primitive ones below.
			return ConvoyRole.parse(action.get(CONVOY_ROLE).getAsString(),
					ConvoyRole.SUPPORT);
		}
		return ConvoyRole.SUPPORT;
	}

	/**
	 * True for a LEADER or CARGO record that has no ship yet, is not failing or being removed, and
	 * is still in a startup phase; such a record blocks leader promotion in `of`.
	 */
	private static boolean designatedLeaderStillStarting(ShipRecord record,
			ConvoyRole role) {
		if (record == null || role != ConvoyRole.LEADER && role != ConvoyRole.CARGO
				|| record.hasShip()) return false;
		if (record.terminalFailure || record.cleanupRequested || record.terminating) {
			return false;
		}
		return record.phase == ShipPhase.QUEUED
				|| record.phase == ShipPhase.FINDING_SITE
				|| record.phase == ShipPhase.STAGING
				|| record.phase == ShipPhase.ASSEMBLING
				|| record.phase == ShipPhase.FINALIZING;
	}

	/**
	 * Returns null when the journal or member is null, when the member has no convoy id, or when
	 * no record qualifies. Config comes from the calling member's action, so members whose
	 * "convoy" objects differ see different settings.
	 */
	static Convoy of(ShipOperationJournal journal, ShipRecord member) {
		if (journal == null || member == null) return null;
		String id = convoyId(member.action());
		if (id == null) return null;
		List<Member> members = new ArrayList<>();
		Member leader = null;
		boolean designatedLeaderPending = false;
		JsonObject config = convoyConfig(member.action());
		for (ShipRecord candidate : journal.entries()) {
			JsonObject action = candidate.action();
			if (!id.equals(convoyId(action))) continue;
			ConvoyRole candidateRole = role(action);
			// Checked before the ship filter below, because a pending leader has no ship yet and
			// would otherwise be skipped without being noticed.
			if (designatedLeaderStillStarting(candidate, candidateRole)) {
				designatedLeaderPending = true;
			}
			if (!candidate.hasShip() || candidate.terminalFailure
					|| candidate.cleanupRequested) continue;
			String slot = action.has(CONVOY_SLOT)
					&& action.get(CONVOY_SLOT).isJsonPrimitive()
					? action.get(CONVOY_SLOT).getAsString() : null;
			// Example: an entry without an index that follows one accepted member gets index 1, so
			// it can tie with an explicit index 1. List.sort is stable, so ties keep journal
			// order.
			int index = action.has("_ambush_formation_index")
					? action.get("_ambush_formation_index").getAsInt() : members.size();
			Member entry = new Member(candidate, candidateRole, slot, index);
			members.add(entry);
			// Only the first LEADER in journal order becomes leader; later LEADER records stay
			// ordinary members.
			if (candidateRole == ConvoyRole.LEADER && leader == null) leader = entry;
		}
		if (members.isEmpty()) return null;
		// Sorting puts members in formation order, which followerRank and promoteLeader rely on.
		members.sort((a, b) -> Integer.compare(a.index(), b.index()));
		// A still-pending explicit leader/cargo owns the role. Do not promote a
		// live member behind it; only a resolved leader loss can trigger fallback.
		if (leader == null && !designatedLeaderPending) {
			leader = promoteLeader(members, config);
		}
		return new Convoy(id, members, leader, config);
	}

	/**
	 * A "leader_loss" of "fail" leaves the convoy leaderless. Any other value, or none, promotes
	 * the first CARGO member in index order, otherwise the lowest-index member. The caller has
	 * already ensured the list is not empty, so getFirst cannot throw.
	 */
	private static Member promoteLeader(List<Member> members, JsonObject config) {
		String policy = config != null && config.has("leader_loss")
				&& config.get("leader_loss").isJsonPrimitive()
				? config.get("leader_loss").getAsString().toLowerCase(Locale.ROOT)
				: "promote";
		if ("fail".equals(policy)) return null;
		for (Member member : members) if (member.role() == ConvoyRole.CARGO) return member;
		return members.getFirst();
	}

	/**
	 * Returns a fresh empty object when the key is missing, so callers never get null from here.
	 */
	static JsonObject convoyConfig(JsonObject action) {
		return action != null && action.has("convoy")
				&& action.get("convoy").isJsonObject()
				? action.getAsJsonObject("convoy") : new JsonObject();
	}

	static String navigationMode(Convoy convoy) {
		if (convoy == null || convoy.config() == null) return "follow_player";
		JsonObject config = convoy.config();
		if (config.has("navigation") && config.get("navigation").isJsonPrimitive()) {
			String mode = config.get("navigation").getAsString().toLowerCase(Locale.ROOT);
			// Matching ignores case and returns the lowercased mode; unknown modes become
			// "follow_player".
			return switch (mode) {
				case "travel", "follow_player", "hold", "escape" -> mode;
				default -> "follow_player";
			};
		}
		return "follow_player";
	}

	/**
	 * Uses the leader's hull when it resolves, otherwise the mean of every member that resolves.
	 * For example, members at x 0 and 10 give x 5. Returns null when none resolves.
	 */
	static Vec3 center(ServerLevel level, Convoy convoy) {
		if (convoy == null || !convoy.valid()) return null;
		if (convoy.leader() != null) {
			Vec3 leaderAt = hullPosition(level, convoy.leader().record());
			if (leaderAt != null) return leaderAt;
		}
		double x = 0, y = 0, z = 0;
		int counted = 0;
		for (Member member : convoy.members()) {
			Vec3 at = hullPosition(level, member.record());
			if (at == null) continue;
			x += at.x;
			y += at.y;
			z += at.z;
			counted++;
		}
		return counted == 0 ? null : new Vec3(x / counted, y / counted, z / counted);
	}

	/**
	 * Takes the midpoint of each axis by pairing bounds index i with i+3. It falls back to the
	 * logical pose when there are no bounds, and to unresolvedHullFallback when there is no owned
	 * hull.
	 */
	static Vec3 hullPosition(ServerLevel level, ShipRecord record) {
		ServerSubLevel hull = ShipCleanup.ownedSubLevel(level, record);
		if (hull == null) return unresolvedHullFallback(record);
		double[] bounds = SableCompat.worldBoundsOf(hull);
		if (bounds != null) {
			// Prefer the world bounds midpoint over the logical pose position.
			return new Vec3((bounds[0] + bounds[3]) * 0.5,
					(bounds[1] + bounds[4]) * 0.5,
					(bounds[2] + bounds[5]) * 0.5);
		}
		Vector3d position = hull.logicalPose().position();
		return new Vec3(position.x(), position.y(), position.z());
	}

	static Vec3 unresolvedHullFallback(ShipRecord record) {
		// Once a hull exists, a missing handle yields no position rather than
		// the spawn anchor.
		return record.hasShip() ? null : record.anchor;
	}

	/**
	 * The leader gets null because it has no slot. Offsets are leader-local, with x to the right
	 * and positive z behind. Column mode puts rank 2 at spacing 24 a distance of 48 behind; line
	 * mode spreads ranks sideways; custom mode reads the named slot and falls back to column when
	 * the slot is missing.
	 */
	static Vec3 formationSlot(ServerLevel level, Convoy convoy, Member member) {
		if (convoy == null || convoy.leader() == null || member == null) return null;
		if (member.record().actionId.equals(convoy.leader().record().actionId)) return null;
		Vec3 reference = hullPosition(level, convoy.leader().record());
		if (reference == null) return null;
		JsonObject formation = convoy.config().has("formation")
				&& convoy.config().get("formation").isJsonObject()
				? convoy.config().getAsJsonObject("formation") : new JsonObject();
		String mode = formation.has("mode")
				&& formation.get("mode").isJsonPrimitive()
				? formation.get("mode").getAsString().toLowerCase(Locale.ROOT) : "column";
		double spacing = number(formation, "spacing", DEFAULT_SPACING);
		int rank = followerRank(convoy, member);
		Vec3 offset = switch (mode) {
			case "line" -> new Vec3(alternating(rank) * spacing, 0.0, 0.0);
			case "custom" -> customSlot(formation, member);
			default -> new Vec3(0.0, 0.0, rank * spacing);
		};
		if (offset == null) offset = new Vec3(0.0, 0.0, rank * spacing);
		return reference.add(rotateToLeader(level, convoy.leader().record(), offset));
	}

	/**
	 * Returns the 1-based position among non-leader members in sorted order. If the member is not
	 * found, it returns the count of non-leaders, at least 1.
	 */
	private static int followerRank(Convoy convoy, Member member) {
		int rank = 0;
		for (Member candidate : convoy.members()) {
			if (convoy.leader() != null
					&& candidate.record().actionId.equals(convoy.leader().record().actionId)) {
				continue;
			}
			rank++;
			if (candidate.record().actionId.equals(member.record().actionId)) return rank;
		}
		return Math.max(1, rank);
	}

	/**
	 * Null when the member has no slot name or its entry is missing or not an object; coordinates
	 * that are missing default to 0.
	 */
	private static Vec3 customSlot(JsonObject formation, Member member) {
		if (member.slot() == null || !formation.has("slots")
				|| !formation.get("slots").isJsonObject()) return null;
		JsonObject slots = formation.getAsJsonObject("slots");
		if (!slots.has(member.slot()) || !slots.get(member.slot()).isJsonObject()) return null;
		JsonObject slot = slots.getAsJsonObject(member.slot());
		return new Vec3(number(slot, "x", 0.0), number(slot, "y", 0.0), number(slot, "z", 0.0));
	}

	/**
	 * Ranks 1, 2, 3 and 4 map to -1, 1, -2 and 2, so followers alternate sides at growing
	 * distance.
	 */
	private static int alternating(int rank) {
		int step = (rank + 1) / 2;
		return rank % 2 == 1 ? -step : step;
	}

	/**
	 * Flattens the leader's forward (-Z) and right (+X) axes onto the horizontal plane and returns
	 * right*x - forward*z, keeping y. For example, with forward (1,0,0) and right (0,0,1), offset
	 * (0,0,24) becomes (-24,0,0), which is behind the leader. Near-vertical axes or pose errors
	 * leave the offset unrotated.
	 */
	private static Vec3 rotateToLeader(ServerLevel level, ShipRecord leader, Vec3 offset) {
		ServerSubLevel hull = ShipCleanup.ownedSubLevel(level, leader);
		if (hull == null) return offset;
		try {
			Vector3d forward = hull.logicalPose().transformNormal(
					new Vector3d(0.0, 0.0, -1.0));
			Vector3d right = hull.logicalPose().transformNormal(
					new Vector3d(1.0, 0.0, 0.0));
			double fLength = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
			double rLength = Math.sqrt(right.x * right.x + right.z * right.z);
			if (fLength < 0.001 || rLength < 0.001) return offset;
			double fx = forward.x / fLength, fz = forward.z / fLength;
			double rx = right.x / rLength, rz = right.z / rLength;
			return new Vec3(rx * offset.x - fx * offset.z, offset.y,
					rz * offset.x - fz * offset.z);
		} catch (RuntimeException noPose) {
			return offset;
		}
	}

	/**
	 * Clamped to at least 1. There is no null guard, so convoy must be non-null.
	 */
	static double tolerance(Convoy convoy) {
		JsonObject formation = convoy.config().has("formation")
				&& convoy.config().get("formation").isJsonObject()
				? convoy.config().getAsJsonObject("formation") : new JsonObject();
		return Math.max(1.0, number(formation, "tolerance", DEFAULT_TOLERANCE));
	}

	/**
	 * NaN means no leash; it is returned for a missing, non-numeric, non-finite, zero or negative
	 * value.
	 */
	static double pursuitLeash(Convoy convoy) {
		if (convoy == null) return Double.NaN;
		JsonObject config = convoy.config();
		if (!config.has("max_pursuit_from_convoy")
				|| !config.get("max_pursuit_from_convoy").isJsonPrimitive()) {
			return Double.NaN;
		}
		double value = number(config, "max_pursuit_from_convoy", Double.NaN);
		return Double.isFinite(value) && value > 0.0 ? value : Double.NaN;
	}

	static boolean protects(Convoy convoy, ShipRecord candidateVictim) {
		if (convoy == null || candidateVictim == null) return false;
		for (Member member : convoy.members()) {
			if (member.record().actionId.equals(candidateVictim.actionId)) {
				return member.role().protectedMember();
			}
		}
		return false;
	}

	/**
	 * A hostile threatens the convoy only when its faction target is a member whose role is
	 * protected or ESCORT.
	 */
	static boolean threatensConvoy(Convoy convoy, ShipRecord hostile) {
		if (convoy == null || hostile == null || hostile.factionTargetId == null) return false;
		for (Member member : convoy.members()) {
			if (member.record().actionId.equals(hostile.factionTargetId)) {
				return member.role().protectedMember()
						|| member.role() == ConvoyRole.ESCORT;
			}
		}
		return false;
	}

	/**
	 * Logs only with debug logging on. The summary is throttled per convoy through the leader's
	 * eventLastFired, which stores now+40 as the next allowed tick; without a leader it logs on
	 * every call.
	 */
	static void report(ServerLevel level, Convoy convoy, Member self, ShipRecord threat,
			double slotError, FactionResponse response, String targetReason) {
		if (!Ambush.debugLogging() || convoy == null) return;
		long now = level.getGameTime();
		ShipRecord leaderRecord = convoy.leader() == null ? null : convoy.leader().record();
		boolean reportSummary = true;
		if (leaderRecord != null) {
			long next = leaderRecord.eventLastFired.getOrDefault(
					"diagnostic:convoy_summary", 0L);
			if (now < next) reportSummary = false;
			else leaderRecord.eventLastFired.put(
					"diagnostic:convoy_summary", now + 40L);
		}
		if (reportSummary) {
			Ambush.debug("Convoy diagnostic: convoy={} leader={} members={} cargo_alive={}"
							+ " escorts_alive={} threats={}", convoy.id(),
					convoy.leader() == null ? "none" : convoy.leader().record().actionId,
					convoy.members().size(), convoy.aliveWithRole(ConvoyRole.CARGO),
					convoy.aliveWithRole(ConvoyRole.ESCORT), threat == null ? 0 : 1);
		}
		if (self == null) return;
		ShipRecord memberRecord = self.record();
		if (memberRecord == null) return;
		// slotError is left out of the key, so a change in distance alone waits out the 40-tick
		// interval.
		String memberState = convoy.id() + "|" + self.role() + "|" + response + "|"
				+ memberRecord.factionTargetId + "|" + targetReason + "|"
				+ (threat == null ? "FORMATION" : "DEFEND");
		boolean memberStateChanged = !memberState.equals(
				memberRecord.convoyDiagnosticState);
		if (!memberStateChanged && now - memberRecord.convoyDiagnosticAt < 40L) return;
		memberRecord.convoyDiagnosticState = memberState;
		memberRecord.convoyDiagnosticAt = now;
		Ambush.debug("Convoy member: convoy={} action={} role={} faction={} response={}"
						+ " slot_error={} target={} target_reason={} state={}", convoy.id(),
				memberRecord.actionId, self.role(), factionLabel(level, memberRecord),
				response, Double.isNaN(slotError) ? "n/a"
						: String.format(Locale.ROOT, "%.1f", slotError),
				memberRecord.factionTargetId == null ? "none" : memberRecord.factionTargetId,
				targetReason == null ? "none" : targetReason,
				threat == null ? "FORMATION" : "DEFEND");
	}

	private static String factionLabel(ServerLevel level, ShipRecord record) {
		if (level == null) return "none";
		// Resolves the faction through the journal of the level's server.
		FactionOwnership.Identity identity = ShipOperationJournal.get(
				level.getServer()).faction(record);
		return identity.present() ? identity.faction().toString() : "none";
	}

	/**
	 * A null object, missing key, non-primitive, non-numeric or non-finite value all yield the
	 * fallback.
	 */
	private static double number(JsonObject object, String key, double fallback) {
		if (object == null || !object.has(key)
				|| !object.get(key).isJsonPrimitive()) return fallback;
		try {
			JsonElement value = object.get(key);
			double parsed = value.getAsDouble();
			return Double.isFinite(parsed) ? parsed : fallback;
		} catch (RuntimeException notANumber) {
			return fallback;
		}
	}
}
