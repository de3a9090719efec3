/*
 * Fixed table of recognised datapack option keys, each tagged with one of four roles and looked up
 * by exact key.
 */
package com.cydeto.ambush;

import java.util.Map;
import java.util.Set;

/** Declares datapack option keys and their roles. */
final class DatapackOptionRegistry {
	enum Role { RUNTIME, TRANSFORM, METADATA, ALIAS }

	/**
	 * Map.ofEntries builds an immutable map and throws on a duplicate key when the class
	 * initialises, so a repeated entry fails at load. The iteration order of its keys is
	 * unspecified.
	 */
	private static final Map<String, Role> OPTIONS = Map.ofEntries(
			Map.entry("analog_step", Role.ALIAS),
			Map.entry("air_step", Role.ALIAS),
			Map.entry("air_search_attempts", Role.ALIAS),
			Map.entry("spawn_angle_degrees", Role.ALIAS),
			Map.entry("schematic_rotation_degrees", Role.ALIAS),
			Map.entry("split_off_despawn", Role.ALIAS),
			Map.entry("split_off_despawn_ticks", Role.ALIAS),
			Map.entry("broadside_side", Role.ALIAS),
			Map.entry("propellant_type", Role.ALIAS),
			Map.entry("descent_arrest_enabled", Role.RUNTIME),
			Map.entry("descent_arrest_margin", Role.RUNTIME),
			Map.entry("full_scale_blocks", Role.ALIAS),
			Map.entry("engine_direction_by_player_direction", Role.ALIAS),
			Map.entry("propeller_direction_by_player_direction", Role.ALIAS),
			Map.entry("steering_follows_propulsion_direction", Role.ALIAS),
			Map.entry("stuck_clear_above_ground", Role.ALIAS),
			Map.entry("stuck_climb_blocks", Role.ALIAS),
			Map.entry("stuck_hold_ticks", Role.ALIAS),
			Map.entry("stuck_lookahead_blocks", Role.ALIAS),
			Map.entry("stuck_lookahead_step", Role.ALIAS),
			Map.entry("player_y_bands", Role.ALIAS),
			Map.entry("boss_health_mode", Role.ALIAS),
			Map.entry("bounded_explosion_damage", Role.RUNTIME),
			Map.entry("rollback_on_failure", Role.RUNTIME),
			Map.entry("on_no_match", Role.RUNTIME),
			Map.entry("event_group", Role.RUNTIME),
			Map.entry("attack_range", Role.ALIAS),
			Map.entry("audible_distance", Role.RUNTIME),
			Map.entry("spawn_hold_min_fill", Role.RUNTIME));

	private DatapackOptionRegistry() {
	}

	/**
	 * Matching is exact and case-sensitive.
	 */
	static boolean declared(String key) {
		return OPTIONS.containsKey(key);
	}

	/**
	 * Returns null for an undeclared key, so callers must handle null or check declared first.
	 */
	static Role role(String key) {
		return OPTIONS.get(key);
	}

	/**
	 * Returns the map's unmodifiable key view.
	 */
	static Set<String> declaredOptions() {
		return OPTIONS.keySet();
	}
}
