/*
 * Holds one process-wide table from action option key to ActionOptionSpec, kept in insertion order
 * and filled by the static initializer when the class first loads. The runtime, compileTime,
 * passthrough and deprecatedAlias helpers each build a spec of one kind and pass it to register,
 * which rejects a second spec for an existing key. registerAccepted adds extra accepted keys as
 * passthrough entries with no action-type limit. verifyRegisteredOptions instead fails on the
 * first accepted key that has no entry, so calling registerAccepted first makes verification pass
 * for those same keys. get, contains and all only read the shared table.
 */
package com.cydeto.ambush;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ActionOptionRegistry {
    /**
     * LinkedHashMap keeps registration order, so all() yields specs in the order the calls below
     * were made; the map is static and shared by every caller.
     */
    private static final Map<String, ActionOptionSpec> OPTIONS = new LinkedHashMap<>();
    /**
     * Shared scope set passed to many entries below; Set.of makes it unmodifiable.
     */
    private static final Set<String> SABLE_ACTIONS = Set.of(
        "sable_structure",
        "sable_formation",
        "sable_car",
        "sable_boat"
    );

    static {
        // Every call here goes through register, so listing a key twice makes this static
        // initializer throw and the class fail to load.
        compileTime("profile", Set.of("profile"));
        compileTime("overrides", Set.of("profile"));
        runtime("control_lease_ticks", SABLE_ACTIONS);
        runtime("max_signal_step", SABLE_ACTIONS);
        runtime("analog_step_seconds", SABLE_ACTIONS);
        // A deprecated alias stores the key it maps to as canonicalReplacement; here analog_step
        // points at max_signal_step, registered just above.
        deprecatedAlias("analog_step", "max_signal_step", SABLE_ACTIONS);
        runtime("cannon_assembly", SABLE_ACTIONS);
        runtime("redstone_activations", SABLE_ACTIONS);
        runtime("surface_flatness", Set.of("sable_car"));
        // An empty action-type set means the entry applies to every action type, because
        // ActionOptionSpec.appliesTo treats empty as unrestricted.
        deprecatedAlias("air_search_attempts", "spawn_clearance.maximum_attempts", Set.of());
        deprecatedAlias("air_step", "spawn_clearance.search_step", Set.of());
        deprecatedAlias("schematic_rotation_degrees", "schematic_rotation", Set.of());
        deprecatedAlias("spawn_angle_degrees", "spawn_bearing_degrees", Set.of());
        deprecatedAlias("split_off_despawn", "split_fragment_cleanup", Set.of());
        deprecatedAlias("split_off_despawn_ticks", "split_fragment_cleanup.despawn_after_ticks", Set.of());
        deprecatedAlias("boss_health_mode", "boss_bar.health_mode", SABLE_ACTIONS);
        deprecatedAlias("engine_direction_by_player_direction", "engine_direction", SABLE_ACTIONS);
        deprecatedAlias("propeller_direction_by_player_direction", "propeller_direction", SABLE_ACTIONS);
        deprecatedAlias(
            "steering_follows_propulsion_direction",
            "steering_controls.invert_with_propulsion_direction",
            SABLE_ACTIONS
        );
        // Two old keys may share one replacement, as stuck_clear_above_ground and
        // stuck_climb_blocks both do here; only the alias keys themselves must be unique.
        deprecatedAlias("stuck_clear_above_ground", "stuck_escape_altitude", SABLE_ACTIONS);
        deprecatedAlias("stuck_climb_blocks", "stuck_escape_altitude", SABLE_ACTIONS);
        deprecatedAlias("stuck_hold_ticks", "stuck_climb_ticks", SABLE_ACTIONS);
        // Replacement strings can be dotted paths such as this one; register checks only the alias
        // key, not whether the replacement is itself registered.
        deprecatedAlias("stuck_lookahead_blocks", "altitude_controller.path_lookahead_blocks", SABLE_ACTIONS);
        deprecatedAlias("stuck_lookahead_step", "altitude_controller.path_lookahead_step", SABLE_ACTIONS);
        deprecatedAlias("player_y_bands", "redstone_activations.player_y_bands", SABLE_ACTIONS);
        deprecatedAlias("propellant_type", "cannon_reloads.propellant_type", SABLE_ACTIONS);
        deprecatedAlias("full_scale_blocks", "altitude_controller.full_scale_blocks", SABLE_ACTIONS);
        deprecatedAlias(
            "descent_arrest_enabled",
            "altitude_controller.descent_arrest_enabled",
            SABLE_ACTIONS
        );
        deprecatedAlias(
            "descent_arrest_margin",
            "altitude_controller.descent_arrest_margin",
            SABLE_ACTIONS
        );
        deprecatedAlias("bounded_explosion_damage", "despawn_effect.block_damage", Set.of());
        deprecatedAlias("rollback_on_failure", "runtime.rollback_on_failure", Set.of());
        deprecatedAlias("on_no_match", "conditional_redstone_sequences", Set.of());
        deprecatedAlias("event_group", "sable_events", SABLE_ACTIONS);
        deprecatedAlias("attack_range", "target_range", Set.of());
        deprecatedAlias("audible_distance", "approach_effects.range", SABLE_ACTIONS);
        deprecatedAlias("spawn_hold_min_fill", "envelope_fill", SABLE_ACTIONS);
    }

    private ActionOptionRegistry() {
    }

    static void runtime(String key, Set<String> actionTypes) {
        register(new ActionOptionSpec(key, ActionOptionKind.RUNTIME, actionTypes, null));
    }

    static void compileTime(String key, Set<String> actionTypes) {
        register(new ActionOptionSpec(key, ActionOptionKind.COMPILE_TIME, actionTypes, null));
    }

    static void passthrough(String key, Set<String> actionTypes) {
        register(new ActionOptionSpec(key, ActionOptionKind.PASSTHROUGH, actionTypes, null));
    }

    static void deprecatedAlias(String key, String replacement, Set<String> actionTypes) {
        register(new ActionOptionSpec(
            key,
            ActionOptionKind.DEPRECATED_ALIAS,
            actionTypes,
            replacement
        ));
    }

    /**
     * putIfAbsent leaves an existing spec in place and returns it, so a non-null result means the
     * key was already taken; the exception then reports that key while the first entry stays as it
     * was.
     */
    static void register(ActionOptionSpec spec) {
        ActionOptionSpec old = OPTIONS.putIfAbsent(spec.key(), spec);
        if (old != null) throw new IllegalStateException("Duplicate action option registration: " + spec.key());
    }

    /**
     * Keys already registered keep their kind and scope; only unknown keys become PASSTHROUGH
     * specs for all action types. Repeated keys in acceptedKeys are harmless because contains is
     * checked before each add.
     */
    static void registerAccepted(Collection<String> acceptedKeys) {
        for (String key : acceptedKeys) {
            if (!contains(key)) passthrough(key, Set.of());
        }
    }

    /**
     * Throws on the first accepted key without a spec, even if later keys are registered; an empty
     * collection always passes.
     */
    static void verifyRegisteredOptions(Collection<String> acceptedKeys) {
        for (String key : acceptedKeys) {
            if (!contains(key)) {
                throw new IllegalStateException(
                    "Accepted AMBUSH action option has no semantic registration: " + key
                );
            }
        }
    }

    /**
     * Returns null for an unknown key, as Map.get does.
     */
    static ActionOptionSpec get(String key) {
        return OPTIONS.get(key);
    }

    static boolean contains(String key) {
        return OPTIONS.containsKey(key);
    }

    /**
     * This is the live values view of the shared map, so later registrations also appear in it, in
     * registration order.
     */
    static Collection<ActionOptionSpec> all() {
        return OPTIONS.values();
    }
}
