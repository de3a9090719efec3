package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Set;

/**
 * One group of a definition's ground wave ({@code wave.groups[]}): which mob, how many, and where it may stand. The
 * spawner reads the rest of the group's keys (presentation, lifecycle, faction, tags) from {@link #raw()}.
 */
record SpawnSpec(int minCount, int maxCount, String placement, JsonObject raw) {
    private static final Set<String> PLACEMENTS = Set.of("land", "air", "water");

    static SpawnSpec read(JsonObject group) {
        EntityTypeSelection.validate(group, "wave.groups");
        AmbushDefinition.validatePresentation(group, "wave.groups");
        int min = 1;
        int max = 1;
        if (group.has("count")) {
            JsonElement count = group.get("count");
            if (count.isJsonObject()) {
                JsonObject range = count.getAsJsonObject();
                // Each missing bound falls back to the other, then to 1: {"min": 3} gives 3..3,
                // {"max": 5} gives 5..5, and {} gives 1..1.
                max = range.has("max") ? range.get("max").getAsInt() : range.has("min") ? range.get("min").getAsInt() : 1;
                min = range.has("min") ? range.get("min").getAsInt() : max;
            } else {
                min = max = count.getAsInt();
            }
        }
        // Both forms are checked here, so a bare count above 256 fails too. A count of 0 is
        // allowed.
        if (min < 0 || max < min || max > 256) throw new JsonParseException("wave.groups count must be 0..256 with min <= max");
        String placement = group.has("placement") ? group.get("placement").getAsString() : "land";
        if (!PLACEMENTS.contains(placement)) throw new JsonParseException("wave.groups placement must be land, air, or water");
        return new SpawnSpec(min, max, placement, group);
    }
}
