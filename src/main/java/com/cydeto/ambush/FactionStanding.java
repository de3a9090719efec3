package com.cydeto.ambush;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A faction's relationship with the <em>player</em> — how it feels about you, not
 * how its members feel about each other.
 * <p>
 * Only {@code reputation} mode does arithmetic; the fixed modes ({@code hostile},
 * {@code neutral}, {@code ally}) always yield the attitude their name says.
 */
record FactionStanding(
        Mode mode,
        int start,
        int minimum,
        int maximum,
        int allyAt,
        int hostileBelow,
        // How killing one of this faction's own mobs shifts your standing with it.
        // Negative by default.
        int killOwnMob,
        // ...and with factions that are hostile to it. Positive by default.
        int killEnemyMob,
        // The same rival bounty, but for a victim whose type an enemy faction claims.
        // 0 by default.
        int killEnemyClaimedMob,
        // ...from defeating one of its ambushes.
        int defeatEnemyAmbush,
        List<FactionEvent> events) {

    /** How a faction's attitude toward the player is decided. */
    enum Mode { REPUTATION, HOSTILE, NEUTRAL, ALLY }

    /** The standing used with every field at its default. */
    static final FactionStanding DEFAULT = new FactionStanding(
            Mode.REPUTATION, 0, -2000, 2000, 1000, 0, -25, 10, 0, 50, List.of());

    // Unknown mode names fall back to reputation.
    private static final Codec<Mode> MODE_CODEC = Codec.STRING.xmap(
            raw -> {
                // Unlike FactionResponse, an unknown mode does not error. It silently becomes
                // reputation.
                for (Mode mode : Mode.values()) {
                    if (mode.name().equalsIgnoreCase(raw.trim())) {
                        return mode;
                    }
                }
                return Mode.REPUTATION;
            },
            mode -> mode.name().toLowerCase(Locale.ROOT));

    /**
     * Each default here mirrors DEFAULT. Change both together.
     */
    static final Codec<FactionStanding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            MODE_CODEC.optionalFieldOf("mode", Mode.REPUTATION).forGetter(FactionStanding::mode),
            Codec.INT.optionalFieldOf("start", 0).forGetter(FactionStanding::start),
            Codec.INT.optionalFieldOf("minimum", -2000).forGetter(FactionStanding::minimum),
            Codec.INT.optionalFieldOf("maximum", 2000).forGetter(FactionStanding::maximum),
            Codec.INT.optionalFieldOf("ally_at", 1000).forGetter(FactionStanding::allyAt),
            Codec.INT.optionalFieldOf("hostile_below", 0).forGetter(FactionStanding::hostileBelow),
            Codec.INT.optionalFieldOf("on_kill_own_mob", -25).forGetter(FactionStanding::killOwnMob),
            Codec.INT.optionalFieldOf("on_kill_enemy_mob", 10).forGetter(FactionStanding::killEnemyMob),
            Codec.INT.optionalFieldOf("on_kill_enemy_claimed_mob", 0).forGetter(FactionStanding::killEnemyClaimedMob),
            Codec.INT.optionalFieldOf("on_defeat_enemy_ambush", 50).forGetter(FactionStanding::defeatEnemyAmbush),
            FactionEvent.LIST_CODEC.optionalFieldOf("events", List.of()).forGetter(FactionStanding::events)
    ).apply(instance, FactionStanding::new));

    /**
     * Reads an optional "standing" field. When it is absent the result is an empty Optional, not
     * DEFAULT.
     */
    static final Codec<Optional<FactionStanding>> OPTIONAL_CODEC = CODEC
            .optionalFieldOf("standing")
            .codec();

    /** Clamps a candidate reputation into this faction's range. */
    int clamp(int value) {
        // For example, with the default range -2000..2000, 2500 becomes 2000 and -3000 becomes
        // -2000.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /** The attitude a reputation value means, under this row's thresholds. */
    Attitude attitude(int reputation) {
        return switch (mode) {
            // ally_at is inclusive and checked first, while hostile_below is strict. With the
            // defaults, 1000 is ALLY, 999 and 0 are NEUTRAL, and -1 is HOSTILE.
            case REPUTATION -> reputation >= allyAt ? Attitude.ALLY
                    : reputation < hostileBelow ? Attitude.HOSTILE : Attitude.NEUTRAL;
            // Fixed modes ignore the number entirely.
            case HOSTILE -> Attitude.HOSTILE;
            case NEUTRAL -> Attitude.NEUTRAL;
            case ALLY -> Attitude.ALLY;
        };
    }

    /** A high-level stance, separate from the number it rides on. */
    enum Attitude { ALLY, NEUTRAL, HOSTILE }

    /** Whether the tracked-reputation API is meaningful for this row. */
    boolean tracked() {
        // False for the fixed modes, whose attitude never depends on a stored value.
        return mode == Mode.REPUTATION;
    }
}
