package com.cydeto.ambush;

import com.google.gson.JsonObject;

final class ShipEventChance {
    static boolean allowed(ShipRecord ship, JsonObject event, long now, double draw) {
        if (!event.has("chance")) return true;
        String activation = event.get("id").getAsString();
        String key = "event_chance_pass:" + activation;
        if (ship.completedActivations.contains(key)) return true;
        if (ship.eventLastFired.containsKey(activation)) return false;
        if (draw < event.get("chance").getAsDouble()) {
            ship.completedActivations.add(key);
            return true;
        }
        ship.eventLastFired.put(activation, now);
        return false;
    }
}
