package com.cydeto.ambush;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

/**
 * What a living mob does the moment it decides not to be peaceful.
 */
enum FactionResponse {
    ATTACK,
    DEFEND,
    FLEE,
    IGNORE;

    /**
     * String so a datapack author writes {@code "attack"} and not an ordinal;
     * matching ignores case and surrounding whitespace, and unknown values are
     * reported as an error.
     */
    static final Codec<FactionResponse> CODEC = Codec.STRING.comapFlatMap(raw -> {
        for (FactionResponse response : values()) {
            // Trimmed and case-insensitive, so " Attack " parses as ATTACK.
            if (response.name().equalsIgnoreCase(raw.trim())) {
                return DataResult.success(response);
            }
        }
        return DataResult.error(() -> "unknown hostile_response '" + raw
                + "' (expected attack, defend, flee, or ignore)");
    }, response -> response.name().toLowerCase(Locale.ROOT));

    /** Whether this response is an <em>engagement</em>: attacking or defending. */
    boolean engages() {
        // FLEE and IGNORE count as non-engaging.
        return this == ATTACK || this == DEFEND;
    }
}
