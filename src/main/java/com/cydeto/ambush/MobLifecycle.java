/*
 * Gives spawned mobs configured health, extra damage and follow range, stores their boss-bar and
 * reinforcement settings as JSON in persistent data, and replays those settings on each tick call.
 * The tick call refreshes the mob's boss bar and returns the reinforcement actions whose triggers
 * are met. Progress through each event's actions is kept in a state compound: the caller runs a
 * returned action and then calls acknowledge, which moves that event's cursor or marks the event
 * as fired. Boss bars live in a static map keyed by mob UUID, which remove, retain and clear
 * prune.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class MobLifecycle {
    /**
     * One reinforcement action handed to the caller: the event key, the action's position and the
     * total action count (both needed by acknowledge), and a deep copy of the action, which is
     * null for entries that were skipped.
     */
    static record PendingAction(String eventId, int actionIndex, int actionCount, JsonObject action) {
    }

    /**
     * Keys in the mob's persistent data: the JSON config, the game time it was stored, the capped
     * extra damage, and the per-event trigger and cursor state.
     */
    private static final String CONFIG = "ambush_mob_lifecycle";
    private static final String SPAWNED_AT = "ambush_mob_spawned_at";
    private static final String EXTRA_DAMAGE = "ambush_extra_damage";
    private static final String EVENT_STATE = "ambush_mob_event_state";
    /**
     * Shared by every mob handled here; each entry must be removed through remove, retain or clear
     * so its players are detached from the bar.
     */
    private static final Map<UUID, ServerBossEvent> BOSS_BARS = new HashMap<>();
    private static final double DEFAULT_AGGRO_FOLLOW_RANGE = 64.0;

    static void applySpawn(Entity entity, JsonObject definition, MinecraftServer server) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        double extraHealth = number(definition, "extra_health", 0);
        // Health is rewritten only when extra_health or health is positive; for example, health 40
        // with extra_health 10 gives 50, while base 20 with only extra_health 10 gives 30, and the
        // result is kept within 1 to 2048.
        if (extraHealth > 0 || number(definition, "health", 0) > 0) {
            AttributeInstance health = living.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                health.setBaseValue(Math.max(1, Math.min(2048, number(definition, "health", health.getBaseValue()) + extraHealth)));
                // Fills the mob to its new maximum so it does not spawn partly damaged.
                living.setHealth(living.getMaxHealth());
            }
        }

        double extraDamage = number(definition, "extra_damage", 0);
        if (extraDamage > 0) {
            living.getPersistentData().putDouble(EXTRA_DAMAGE, Math.min(1024, extraDamage));
        }

        // Mobs tagged ambush_vanilla_ai keep their own follow range; the others get aggro_range,
        // or 64 when it is missing or not positive, and the range is only ever raised, never
        // lowered.
        if (!entity.getTags().contains("ambush_vanilla_ai")) {
            double aggroRange = number(definition, "aggro_range", 0);
            if (aggroRange <= 0) {
                aggroRange = DEFAULT_AGGRO_FOLLOW_RANGE;
            }
            if (aggroRange > 0) {
                AttributeInstance follow = living.getAttribute(Attributes.FOLLOW_RANGE);
                if (follow != null) {
                    follow.setBaseValue(Math.max(follow.getBaseValue(), Math.min(2048, aggroRange)));
                }
            }
        }

        JsonObject config = new JsonObject();
        if (definition.has("boss_bar")) {
            config.add("boss_bar", definition.get("boss_bar").deepCopy());
        }
        if (definition.has("reinforcements")) {
            config.add("reinforcements", definition.get("reinforcements").deepCopy());
        }
        // Config is stored only when there is a boss bar or reinforcements to drive; otherwise
        // tick finds no config and just drops any bar.
        if (!config.isEmpty()) {
            living.getPersistentData().putString(CONFIG, config.toString());
            living.getPersistentData().putLong(SPAWNED_AT, server.overworld().getGameTime());
        }
    }

    static double extraDamage(Entity attacker) {
        // A missing key reads as 0, and the stored value is clamped to 0 to 1024 again on every
        // read.
        return attacker == null ? 0 : Math.max(0, Math.min(1024, attacker.getPersistentData().getDouble(EXTRA_DAMAGE)));
    }

    static List<PendingAction> tick(LivingEntity mob, ServerPlayer player, MinecraftServer server, long tick, int actionBudget) {
        JsonObject config = read(mob);
        if (config == null) {
            // Without config there is nothing to track, so any bar left for this mob is torn down.
            remove(mob);
            return List.of();
        }
        updateBossBar(mob, player, server, config);
        if (player == null || actionBudget <= 0 || !config.has("reinforcements") || !config.get("reinforcements").isJsonArray()) {
            return List.of();
        }
        CompoundTag state = mob.getPersistentData().getCompound(EVENT_STATE);
        long spawnedAt = mob.getPersistentData().getLong(SPAWNED_AT);
        // A missing spawn time or one later than the current tick is reset to now, so the age
        // below starts again at zero rather than going negative.
        if (spawnedAt <= 0 || spawnedAt > tick) {
            spawnedAt = tick;
            mob.getPersistentData().putLong(SPAWNED_AT, spawnedAt);
        }
        long age = Math.max(0, tick - spawnedAt);
        // Health as a percentage, such as 18 of 40 giving 45; a non-positive maximum counts as 0
        // percent, which meets any non-negative threshold.
        double health = mob.getMaxHealth() <= 0 ? 0 : 100.0 * mob.getHealth() / mob.getMaxHealth();
        List<PendingAction> pending = new ArrayList<>();
        int index = 0;
        for (JsonElement element : config.getAsJsonArray("reinforcements")) {
            if (!element.isJsonObject()) {
                index++;
                continue;
            }
            JsonObject event = element.getAsJsonObject();
            String eventId = safeKey(text(event, "id", "event_" + index));
            JsonObject trigger = event.has("trigger") && event.get("trigger").isJsonObject()
                ? event.getAsJsonObject("trigger")
                : event;
            String type = text(trigger, "type", "time_alive");
            boolean ready = switch (type) {
                // Threshold falls back from at_or_below_percent to percent to 50, so 45 percent
                // fires with the default; time_alive falls back from after_ticks to ticks to 0,
                // and unknown types never fire.
                case "health_percent" -> health <= number(trigger, "at_or_below_percent", number(trigger, "percent", 50));
                case "time_alive" -> age >= Math.max(0, integer(trigger, "after_ticks", integer(trigger, "ticks", 0)));
                default -> false;
            };
            if (ready && trigger.has("max_distance")) {
                // Distance is kept within 4 to 512 and compared squared, so a max_distance of 2
                // acts as 4 and allows a squared distance of up to 16.
                double maxDistance = Math.max(4, Math.min(512, number(trigger, "max_distance", 128)));
                ready = player.distanceToSqr(mob) <= maxDistance * maxDistance;
            }
            if (ready && trigger.has("require_line_of_sight") && trigger.get("require_line_of_sight").getAsBoolean()) {
                ready = mob instanceof Mob located ? located.getSensing().hasLineOfSight(player) : mob.hasLineOfSight(player);
            }
            long repeat = Math.max(0, integer(event, "repeat_ticks", 0));
            long lastTriggered = state.getLong(eventId);
            // An event fires when ready and either never fired (0) or repeat_ticks has passed;
            // with repeat 200, last fire at 1000 and tick 1150, it waits until tick 1200.
            if (!ready || lastTriggered != 0 && (repeat <= 0 || tick - lastTriggered < repeat)) {
                index++;
                continue;
            }
            // Only the action at the stored cursor is queued; acknowledge() advances the cursor.
            JsonArray actions = event.has("actions") && event.get("actions").isJsonArray() ? event.getAsJsonArray("actions") : new JsonArray();
            // With no actions the bound would be -1, so it is raised to 0, and the isEmpty checks
            // below keep it from being read; until acknowledge runs, the same action is returned
            // on every call.
            int cursor = Math.max(0, Math.min(actions.size() - 1, state.getInt(eventId + ".cursor")));
            // Queueing stops once actionBudget actions are pending; later events wait for a later
            // tick.
            if (!actions.isEmpty() && pending.size() < actionBudget && actions.get(cursor).isJsonObject()) {
                pending.add(new PendingAction(eventId, cursor, actions.size(), actions.get(cursor).getAsJsonObject().deepCopy()));
            } else if (!actions.isEmpty() && pending.size() < actionBudget) {
                // A non-object entry is passed over, acknowledged as if it had run (on this same state tag).
                mob.getPersistentData().put(EVENT_STATE, state);
                acknowledge(mob, new PendingAction(eventId, cursor, actions.size(), null), tick);
            }
            index++;
        }
        // Writes back the state, including any spawn-time reset, so changes made here persist.
        mob.getPersistentData().put(EVENT_STATE, state);
        return pending;
    }

    static void acknowledge(LivingEntity mob, PendingAction pending, long tick) {
        CompoundTag state = mob.getPersistentData().getCompound(EVENT_STATE);
        // On the last action, with index 2 of 3 making 3 reach 3, the event's fire time is stored,
        // at least 1 so that 0 can still mean never fired, and the cursor is dropped; otherwise
        // the cursor moves to the next action.
        if (pending.actionIndex() + 1 >= pending.actionCount()) {
            state.putLong(pending.eventId(), Math.max(1, tick));
            state.remove(pending.eventId() + ".cursor");
        } else {
            state.putInt(pending.eventId() + ".cursor", pending.actionIndex() + 1);
        }
        mob.getPersistentData().put(EVENT_STATE, state);
    }

    static void remove(Entity entity) {
        ServerBossEvent event = BOSS_BARS.remove(entity.getUUID());
        if (event != null) {
            event.removeAllPlayers();
        }
    }

    static void retain(Set<UUID> active) {
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop.
        for (UUID id : new HashSet<>(BOSS_BARS.keySet())) {
            if (!active.contains(id)) {
                ServerBossEvent event = BOSS_BARS.remove(id);
                if (event != null) {
                    event.removeAllPlayers();
                }
            }
        }
    }

    static void clear() {
        for (ServerBossEvent event : BOSS_BARS.values()) {
            event.removeAllPlayers();
        }
        BOSS_BARS.clear();
    }

    private static void updateBossBar(LivingEntity mob, ServerPlayer trigger, MinecraftServer server, JsonObject config) {
        if (!config.has("boss_bar")) {
            return;
        }
        JsonElement requested = config.get("boss_bar");
        // boss_bar set to false removes the bar; true or an object shows one, with true using
        // every default.
        if (requested.isJsonPrimitive() && !requested.getAsBoolean()) {
            remove(mob);
            return;
        }
        JsonObject bar = requested.isJsonObject() ? requested.getAsJsonObject() : new JsonObject();
        // The bar is created once per mob, but name, color and overlay are set again on every call
        // so that a changed config reaches an existing bar.
        ServerBossEvent event = BOSS_BARS.computeIfAbsent(mob.getUUID(), ignored -> new ServerBossEvent(
            Component.literal(text(bar, "name", mob.getName().getString())),
            color(text(bar, "color", "red")),
            overlay(text(bar, "overlay", "progress"))
        ));
        event.setName(Component.literal(text(bar, "name", mob.getName().getString())));
        event.setColor(color(text(bar, "color", "red")));
        event.setOverlay(overlay(text(bar, "overlay", "progress")));
        // Progress is health over maximum, with a maximum below 1 treated as 1, kept within 0 to
        // 1; 15 of 30 gives 0.5.
        event.setProgress(Math.max(0, Math.min(1, mob.getHealth() / Math.max(1, mob.getMaxHealth()))));
        event.setVisible(!mob.isDeadOrDying() && !mob.isRemoved());

        String audience = text(bar, "audience", "nearby");
        // Range defaults to 64 and is kept within 1 to 512; it only matters for the default nearby
        // audience, which also requires the same level.
        double range = Math.max(1, Math.min(512, number(bar, "range", 64)));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean visible = switch (audience) {
                case "all" -> true;
                // Owner shows the bar only to the player passed to tick, and to no one when that
                // player is null.
                case "owner" -> trigger != null && player.getUUID().equals(trigger.getUUID());
                default -> player.serverLevel() == mob.level() && player.distanceToSqr(mob) <= range * range;
            };
            // Players are added or removed only when their listing differs from what the audience
            // wants, so the bar's player set tracks that audience on every call.
            boolean listed = event.getPlayers().contains(player);
            if (visible && !listed) {
                event.addPlayer(player);
            } else if (!visible && listed) {
                event.removePlayer(player);
            }
        }
    }

    private static JsonObject read(LivingEntity mob) {
        String raw = mob.getPersistentData().getString(CONFIG);
        if (raw.isBlank()) {
            return null;
        }
        try {
            // Text that is not valid JSON or not an object throws, and the stored config is then
            // deleted so the warning is logged once rather than on every tick.
            return JsonParser.parseString(raw).getAsJsonObject();
        } catch (RuntimeException ignored) {
            mob.getPersistentData().remove(CONFIG);
            Ambush.LOGGER.warn("Discarded invalid persisted mob lifecycle for {}", mob.getUUID());
            return null;
        }
    }

    private static String safeKey(String value) {
        return value;
    }

    /**
     * The fallback is used only when the field is absent; a field that Gson cannot read as the
     * requested type throws instead.
     */
    private static String text(JsonObject definition, String field, String fallback) {
        return definition.has(field) ? definition.get(field).getAsString() : fallback;
    }

    private static int integer(JsonObject definition, String field, int fallback) {
        return definition.has(field) ? definition.get(field).getAsInt() : fallback;
    }

    private static double number(JsonObject definition, String field, double fallback) {
        return definition.has(field) ? definition.get(field).getAsDouble() : fallback;
    }

    private static BossEvent.BossBarColor color(String value) {
        try {
            // Case is ignored, so blue gives BLUE; unknown names fall back to RED.
            return BossEvent.BossBarColor.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BossEvent.BossBarColor.RED;
        }
    }

    private static BossEvent.BossBarOverlay overlay(String value) {
        // Unknown overlay names fall back to the plain progress bar.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "notched_6" -> BossEvent.BossBarOverlay.NOTCHED_6;
            case "notched_10" -> BossEvent.BossBarOverlay.NOTCHED_10;
            case "notched_12" -> BossEvent.BossBarOverlay.NOTCHED_12;
            case "notched_20" -> BossEvent.BossBarOverlay.NOTCHED_20;
            default -> BossEvent.BossBarOverlay.PROGRESS;
        };
    }

    private MobLifecycle() {
    }
}
