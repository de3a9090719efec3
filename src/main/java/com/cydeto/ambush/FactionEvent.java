/*
 * Decodes data-authored faction events with Mojang's codec library and lets callers test each
 * event against a player's attitude or a change in reputation. RAW reads the fields, filling
 * threshold 0 and weight 1.0 when absent. CODEC then runs validate on every decoded event, while
 * encoding passes the event through unchanged. Each event has exactly one trigger: the three
 * attitude triggers are tested by matchesAttitude, and THRESHOLD only by matchesThreshold.
 */
package com.cydeto.ambush;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A data-authored reaction to a player's standing with a faction: a toast, an
 * unlock, or an ambush, fired on an attitude or on crossing a threshold.
 */
record FactionEvent(Trigger on, int threshold, double weight, Optional<Toast> toast, Optional<String> unlock,
        Optional<String> ambush) {
    enum Trigger {
        ALLY,
        NEUTRAL,
        HOSTILE,
        THRESHOLD
    }

    record Toast(String title, String description, String icon) {
        static final Codec<Toast> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("title").forGetter(Toast::title),
                Codec.STRING.optionalFieldOf("description", "").forGetter(Toast::description),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Toast::icon)
        ).apply(instance, Toast::new));
    }

    /**
     * Matching trims the input and ignores case, so " Hostile " decodes to HOSTILE; encoding
     * writes the lowercase name, so a round trip yields "hostile".
     */
    private static final Codec<Trigger> TRIGGER_CODEC = Codec.STRING.comapFlatMap(raw -> {
        for (Trigger trigger : Trigger.values())
            if (trigger.name().equalsIgnoreCase(raw.trim()))
                return DataResult.success(trigger);
        return DataResult.error(() -> "unknown faction event trigger '" + raw
                + "' (expected ally, neutral, hostile, or threshold)");
    }, trigger -> trigger.name().toLowerCase(Locale.ROOT));

    private static final Codec<FactionEvent> RAW = RecordCodecBuilder.create(instance -> instance.group(
            TRIGGER_CODEC.fieldOf("on").forGetter(FactionEvent::on),
            Codec.INT.optionalFieldOf("threshold", 0).forGetter(FactionEvent::threshold),
            Codec.DOUBLE.optionalFieldOf("weight", 1.0).forGetter(FactionEvent::weight),
            Toast.CODEC.optionalFieldOf("toast").forGetter(FactionEvent::toast),
            Codec.STRING.optionalFieldOf("unlock").forGetter(FactionEvent::unlock),
            Codec.STRING.optionalFieldOf("ambush").forGetter(FactionEvent::ambush)
    ).apply(instance, FactionEvent::new));

    static final Codec<FactionEvent> CODEC = RAW.comapFlatMap(FactionEvent::validate, event -> event);
    static final Codec<List<FactionEvent>> LIST_CODEC = CODEC.listOf();

    private static DataResult<FactionEvent> validate(FactionEvent event) {
        // NaN and infinities fail the isFinite test; zero passes, so an event may carry weight 0.
        if (event.weight() < 0 || !Double.isFinite(event.weight()))
            return DataResult.error(() -> "faction event weight must be a finite number of at least 0");
        // At least one of toast, unlock or ambush must be present; a trigger and threshold alone
        // are rejected.
        if (event.toast().isEmpty() && event.unlock().isEmpty() && event.ambush().isEmpty())
            return DataResult.error(() -> "faction event must do something: toast, unlock, or ambush");
        return DataResult.success(event);
    }

    boolean matchesAttitude(FactionStanding.Attitude attitude) {
        return switch (on) {
            case ALLY -> attitude == FactionStanding.Attitude.ALLY;
            case NEUTRAL -> attitude == FactionStanding.Attitude.NEUTRAL;
            case HOSTILE -> attitude == FactionStanding.Attitude.HOSTILE;
            // Threshold events never match here, so no event answers to both an attitude and a
            // threshold check.
            case THRESHOLD -> false;
        };
    }

    boolean matchesThreshold(int before, int after) {
        if (on != Trigger.THRESHOLD)
            return false;
        // Fires on a crossing in either direction: with threshold 10, a move from 9 to 10 and one
        // from 10 to 9 both match, while 10 to 15 stays on one side and does not.
        return before < threshold && after >= threshold || before >= threshold && after < threshold;
    }
}
