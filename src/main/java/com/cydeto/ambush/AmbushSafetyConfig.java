/*
 * Defines a NeoForge config spec of bounded integer limits in two sections, "safety" for general
 * encounter, scheduling and natural-spawn caps and "invasion" for invasion-only ceilings. The
 * static block defines every entry, and each lands in whichever section is currently pushed. SPEC
 * is built only after the last entry is defined. Two plain int constants are fixed in code rather
 * than read from config.
 */
package com.cydeto.ambush;

import net.neoforged.neoforge.common.ModConfigSpec;

final class AmbushSafetyConfig {
    static final ModConfigSpec SPEC;
    static final ModConfigSpec.IntValue INVASION_SHIPS;
    static final ModConfigSpec.IntValue INVASION_ENTITIES;
    static final ModConfigSpec.IntValue INVASION_SCHEDULED;
    static final ModConfigSpec.IntValue INVASION_SESSIONS;
    static final ModConfigSpec.IntValue INVASION_SPAWNS;
    /**
     * Fixed in code, not a config entry; it is the upper bound for maxNaturalActiveShipsGlobal and
     * invasionMaxSimultaneousShips, so neither can be configured above 96.
     */
    static final int MAX_SIMULTANEOUS_SHIPS = 96;
    static final ModConfigSpec.IntValue MAX_ENTITIES;
    static final ModConfigSpec.IntValue MAX_PROJECTILES;
    static final ModConfigSpec.IntValue MAX_SCHEDULED_ACTIONS_PER_ENCOUNTER;
    static final ModConfigSpec.IntValue MAX_SCHEDULED_ACTIONS_PER_OWNER;
    static final ModConfigSpec.IntValue MAX_SCHEDULED_ACTIONS_GLOBAL;
    static final int MAX_CHUNK_DISTANCE = 512;
    static final ModConfigSpec.IntValue MAX_NESTED_FLEET_DEPTH;
    static final ModConfigSpec.IntValue MAX_PLACEMENT_ATTEMPTS_PER_ENTITY;
    static final ModConfigSpec.IntValue MAX_NATURAL_ACTIVE_SHIPS_PER_PLAYER;
    static final ModConfigSpec.IntValue MAX_NATURAL_ACTIVE_SHIPS_GLOBAL;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Entries defined between this push and the pop below are stored under "safety"; popping
        // before the next push keeps "invasion" a sibling section instead of a nested one.
        b.comment("Server-authoritative hard limits applied during reload, command execution, and scheduling.").push("safety");
        MAX_ENTITIES = b.defineInRange("maxEntitiesPerEncounter", 256, 1, 4096);
        MAX_PROJECTILES = b.defineInRange("maxProjectilesPerEncounter", 512, 1, 16384);
        MAX_SCHEDULED_ACTIONS_PER_ENCOUNTER = b.defineInRange("maxScheduledActionsPerEncounter", 512, 1, 16384);
        MAX_SCHEDULED_ACTIONS_PER_OWNER = b.defineInRange("maxScheduledActionsPerOwner", 2048, 1, 65536);
        MAX_SCHEDULED_ACTIONS_GLOBAL = b.defineInRange("maxScheduledActionsGlobal", 8192, 1, 262144);
        // The only entry whose minimum is 0, so a depth of zero is a valid setting.
        MAX_NESTED_FLEET_DEPTH = b.defineInRange("maxNestedFleetDepth", 4, 0, 8);
        MAX_PLACEMENT_ATTEMPTS_PER_ENTITY = b.defineInRange("maxPlacementAttemptsPerEntity", 24, 1, 128);
        // A builder comment attaches only to the next defined entry, so each soft cap carries its
        // own description.
        MAX_NATURAL_ACTIVE_SHIPS_PER_PLAYER = b.comment("Soft cap for active AMBUSH ship records owned by one player before the natural scheduler pauses new opportunities.").defineInRange("maxNaturalActiveShipsPerPlayer", 12, 1, 64);
        MAX_NATURAL_ACTIVE_SHIPS_GLOBAL = b.comment("Soft global cap for active AMBUSH ship records before the natural scheduler pauses new opportunities.").defineInRange("maxNaturalActiveShipsGlobal", 24, 1, MAX_SIMULTANEOUS_SHIPS);
        b.pop();
        b.comment("Invasion-only ceilings. Increase late-wave quality instead of adding more hulls.").push("invasion");
        INVASION_SHIPS = b.defineInRange("invasionMaxSimultaneousShips", 50, 1, MAX_SIMULTANEOUS_SHIPS);
        INVASION_ENTITIES = b.defineInRange("invasionMaxLiveEntities", 200, 1, 4096);
        INVASION_SCHEDULED = b.defineInRange("invasionMaxScheduledActions", 384, 1, 16384);
        INVASION_SESSIONS = b.defineInRange("invasionMaxConcurrentSessions", 1, 1, 8);
        INVASION_SPAWNS = b.defineInRange("invasionMaxDefinitionsPerWave", 8, 1, 64);
        b.pop();
        // Building must come last, because entries defined after build would be missing from SPEC.
        SPEC = b.build();
    }

    /**
     * Private so the holder is never instantiated; all access goes through the static fields.
     */
    private AmbushSafetyConfig() {
    }
}
