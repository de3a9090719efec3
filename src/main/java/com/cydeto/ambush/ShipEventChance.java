/*
 * Rolls an event's optional chance once per ship: a draw below chance latches a pass in
 * completedActivations, while a failed draw stores the time under the event id and blocks it while
 * that entry remains.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

final class ShipEventChance {
    static boolean allowed(ShipRecord ship, JsonObject event, long now, double draw) {
        if (!event.has("chance")) return true;
        String eventId = event.get("id").getAsString();
        String key = "event_chance_pass:" + eventId;
        if (ship.completedActivations.contains(key)) return true;
        if (ship.eventLastFired.containsKey(eventId)) return false;
        if (draw < event.get("chance").getAsDouble()) {
            ship.completedActivations.add(key);
            return true;
        }
        ship.eventLastFired.put(eventId, now);
        return false;
    }
}
