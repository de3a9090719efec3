/*
 * Drives a multi-wave raid from one JSON action object and keeps all progress in
 * underscore-prefixed properties on that same object between calls. Each tick call reads the
 * stored stage ("horn", "spawn" or "wait_clear"), does that stage's work, moves the stage on, and
 * passes the action to AmbushRuntime.continueRaid with a delay in ticks. Any other stage value,
 * including "complete", clears the raid state. One boss bar per raid id lives in static maps
 * together with the UUID of its owning player; the bar is refreshed as stages run and dropped when
 * the raid ends, is cancelled, or its owner is removed.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.phys.Vec3;

final class RaidAction {
    /**
     * Bars keyed by raid id and shared by every raid handled here; only the static methods of this
     * class touch it.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    /**
     * Raid id to owning player UUID, kept beside BARS so removeOwner can find a player's raids
     * without scanning bars.
     */
    private static final Map<UUID, UUID> BAR_OWNERS = new HashMap<>();
    private RaidAction() {}

    /**
     * Returns 0 when the raid stops without further work (no waves, repeated empty spawns, a wave
     * without groups), otherwise a positive value: mobs spawned, mobs still alive, or 1.
     */
    static int tick(ServerPlayer player, JsonObject action) {
        if (!action.has("waves") || !action.get("waves").isJsonArray()
                || action.getAsJsonArray("waves").isEmpty()) return 0;
        // The id is created on the first call and stored on the action, so later calls reuse the
        // same bar and mob tags.
        UUID raidId = raidId(action);
        // Recorded only once, so later stages keep counting mobs in the dimension where the raid
        // began, even after the player travels.
        if (!action.has("_raid_dimension")) {
            action.addProperty(
                    "_raid_dimension", player.serverLevel().dimension().location().toString());
        }
        // The tag is "ambush_raid_" followed by the 32 hex digits of the id. Appending
        // "_wave_<index>" gives a per-wave tag, so the mob count covers only the current wave.
        String sourceTag = "ambush_raid_" + raidId.toString().replace("-", "");
        int waveCount = action.getAsJsonArray("waves").size();
        // Clamps the stored index into range: with 3 waves, a stored 7 reads as wave 2 and a
        // stored -1 reads as wave 0.
        int waveIndex = Math.max(
                0,
                Math.min(
                        waveCount - 1,
                        integer(action, "_raid_wave_index", 0)));
        // A missing stage means a fresh raid, which starts with the horn.
        String stage = text(action, "_raid_stage", "horn");
        JsonObject wave = action.getAsJsonArray("waves")
                .get(waveIndex)
                .getAsJsonObject();

        boolean showBossBar = bool(action, "show_boss_bar", true);
        // Turning the bar off mid-raid drops any bar from earlier ticks; bar is then null and
        // updateBar returns at once.
        if (!showBossBar) remove(raidId);
        ServerBossEvent bar = showBossBar ? bar(player, action, raidId) : null;
        if (stage.equals("horn")) {
            // A remaining count of -1 leaves the "remaining" part out of the label.
            updateBar(player, action, bar, waveIndex, waveCount, -1, 1f);
            playConfiguredSound(
                    player,
                    action.get("horn"),
                    "minecraft:event.raid.horn",
                    32f,
                    1f);
            // The stage is advanced before the delay is requested so the next call spawns the wave
            // instead of sounding the horn again.
            action.addProperty("_raid_stage", "spawn");
            AmbushRuntime.continueRaid(
                    player,
                    action,
                    boundedTicks(action, "horn_delay_ticks", 60, 1, 1200));
            return 1;
        }
        if (stage.equals("spawn")) {
            String dimension = text(
                    action,
                    "_raid_dimension",
                    player.serverLevel().dimension().location().toString());
            String currentDimension = player.serverLevel().dimension().location().toString();
            // Hold the wave until the player is back in the raid's dimension.
            if (!dimension.equals(currentDimension)) {
                // Polls again every 20 ticks until the player returns; the wave is not spawned
                // elsewhere.
                AmbushRuntime.continueRaid(player, action, 20L);
                return 1;
            }
            int spawned = 0;
            if (wave.has("groups") && wave.get("groups").isJsonArray()) {
                for (JsonElement element : wave.getAsJsonArray("groups")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject group = element.getAsJsonObject();
                    List<Vec3> origins = AmbushRuntime.spawnRaidGroup(
                            player,
                            group,
                            sourceTag,
                            sourceTag + "_wave_" + waveIndex);
                    spawned += origins.size();
                    if (group.has("on_spawn_actions")
                            && group.get("on_spawn_actions").isJsonArray()) {
                        for (JsonElement post : group.getAsJsonArray("on_spawn_actions")) {
                            if (!post.isJsonObject()) continue;
                            JsonObject nested = post.getAsJsonObject();
                            // A nested action runs once at each spawn origin unless
                            // per_spawn_origin is false, in which case it runs once at the mean of
                            // all origins. The flag is stripped from a copy so the runtime never
                            // sees it.
                            boolean perOrigin = !nested.has("per_spawn_origin")
                                    || nested.get("per_spawn_origin").getAsBoolean();
                            JsonObject clean = nested.deepCopy();
                            clean.remove("per_spawn_origin");
                            if (perOrigin) {
                                // Each origin gets its own copy, so one run cannot alter the
                                // action seen by the next.
                                for (Vec3 origin : origins)
                                    AmbushRuntime.runActionAt(
                                            player,
                                            clean.deepCopy(),
                                            origin);
                            } else if (!origins.isEmpty()) {
                                // Skipped when the group spawned nothing, so average never sees an
                                // empty list.
                                AmbushRuntime.runActionAt(
                                        player,
                                        clean,
                                        average(origins));
                            }
                        }
                    }
                }
                // Counts across all groups, so an empty groups array also lands here. Attempts 1,
                // 2 and 3 each retry after 40 ticks; the fourth zero result aborts the raid.
                if (spawned <= 0) {
                    int attempts = integer(action, "_raid_spawn_retries", 0) + 1;
                    action.addProperty("_raid_spawn_retries", attempts);
                    if (attempts <= 3) {
                        Ambush.LOGGER.warn(
                                "Raid wave spawn produced zero mobs; retrying: raid={} wave={}/{} attempt={}/3",
                                raidId,
                                waveIndex + 1,
                                waveCount,
                                attempts);
                        AmbushRuntime.continueRaid(player, action, 40L);
                        return 1;
                    }
                    Ambush.LOGGER.error(
                            "Raid wave aborted after three zero-spawn retries: raid={} wave={}/{}",
                            raidId,
                            waveIndex + 1,
                            waveCount);
                    // Clears the run state but keeps _raid_id and _raid_wave_index on the action.
                    action.remove("_raid_spawn_retries");
                    action.remove("_raid_wave_size");
                    action.remove("_raid_empty_checks");
                    action.remove("_raid_dimension");
                    action.remove("_raid_stage");
                    action.remove("_raid_wave");
                    remove(raidId);
                    return 0;
                }
                // A successful spawn resets both counters so the next wait and any later wave
                // start from zero.
                action.remove("_raid_spawn_retries");
                action.remove("_raid_empty_checks");
                // Stored as the denominator for the bar's progress during wait_clear.
                action.addProperty("_raid_wave_size", spawned);
                action.addProperty("_raid_stage", "wait_clear");
                updateBar(player, action, bar, waveIndex, waveCount, spawned, 1f);
                AmbushRuntime.continueRaid(player, action, 20L);
                return spawned;
            }
            // A wave without groups ends the raid: its boss bar goes with it.
            remove(raidId);
            return 0;
        }
        if (stage.equals("wait_clear")) {
            String dimensionId = text(
                    action,
                    "_raid_dimension",
                    player.serverLevel().dimension().location().toString());
            // The count is taken in the recorded raid dimension, not the player's current one.
            int remaining = AmbushRuntime.livingRaidMobs(
                    player.serverLevel().getServer(),
                    dimensionId,
                    sourceTag + "_wave_" + waveIndex);
            // A negative count is not used: progress stays as it was and the check is repeated in
            // 20 ticks.
            if (remaining < 0) {
                AmbushRuntime.continueRaid(player, action, 20L);
                return 1;
            }
            // Floored at 1 to avoid dividing by zero; 3 of 12 mobs left gives progress 0.25.
            int waveSize = Math.max(1, integer(action, "_raid_wave_size", 1));
            updateBar(player, action, bar, waveIndex, waveCount, remaining, remaining / (float) waveSize);
            if (remaining > 0) {
                // Any living mob breaks the run of empty checks.
                action.remove("_raid_empty_checks");
                AmbushRuntime.continueRaid(player, action, 20L);
                return remaining;
            }
            // The wave only counts as cleared after three consecutive empty checks.
            int emptyChecks = integer(action, "_raid_empty_checks", 0) + 1;
            // The first empty reading stores 1 and the second stores 2, each waiting 20 ticks; the
            // third proceeds, so a clear is confirmed about 40 ticks after it is first seen.
            if (emptyChecks < 3) {
                action.addProperty("_raid_empty_checks", emptyChecks);
                AmbushRuntime.continueRaid(player, action, 20L);
                return 1;
            }
            action.remove("_raid_empty_checks");
            // More waves remain: advance the index, go back to the horn, and drop the old wave
            // size.
            if (waveIndex + 1 < waveCount) {
                action.addProperty("_raid_wave_index", waveIndex + 1);
                action.addProperty("_raid_stage", "horn");
                action.remove("_raid_wave_size");
                AmbushRuntime.continueRaid(
                        player,
                        action,
                        boundedTicks(action, "between_waves_ticks", 100, 1, 7200));
                return 1;
            }
            // Without a victory_name the title comes from the bar name, e.g. "Ambush Raid -
            // Victory", and the bar empties.
            if (bar != null) {
                bar.setName(Component.literal(text(
                        action,
                        "victory_name",
                        text(bossConfig(action), "name", "Ambush Raid") + " - Victory")));
                bar.setProgress(0f);
            }
            playConfiguredSound(
                    player,
                    action.get("completion_sound"),
                    "minecraft:ui.toast.challenge_complete",
                    1f,
                    1f);
            runCompletionActions(player, action);
            // No branch matches "complete"; after the delay the next call falls through to the
            // cleanup below.
            action.addProperty("_raid_stage", "complete");
            AmbushRuntime.continueRaid(
                    player,
                    action,
                    boundedTicks(action, "completion_delay_ticks", 100, 1, 1200));
            return 1;
        }
        // Reached for "complete" and for any unknown stage. It clears the run state and removes
        // the bar, but keeps _raid_id, _raid_wave_index and the completion flag.
        action.remove("_raid_spawn_retries");
        action.remove("_raid_dimension");
        action.remove("_raid_wave_size");
        action.remove("_raid_empty_checks");
        action.remove("_raid_stage");
        action.remove("_raid_wave");
        remove(raidId);
        return 1;
    }

    /**
     * Does nothing for an action that never ticked. With an unparseable id the state fields are
     * still cleared but no bar is removed.
     */
    static void cancel(JsonObject action) {
        if (!action.has("_raid_id")) return;
        action.remove("_raid_spawn_retries");
        action.remove("_raid_dimension");
        action.remove("_raid_wave_size");
        action.remove("_raid_empty_checks");
        action.remove("_raid_stage");
        action.remove("_raid_wave");
        try {
            remove(UUID.fromString(action.get("_raid_id").getAsString()));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Raid ids are first collected into a list because remove changes BAR_OWNERS; removing while
     * streaming the live entry set would fail.
     */
    static void removeOwner(UUID owner) {
        for (UUID raidId : BAR_OWNERS.entrySet()
                .stream()
                .filter(entry -> entry.getValue().equals(owner))
                .map(Map.Entry::getKey)
                .toList())
            remove(raidId);
    }

    /**
     * Detaches every player from each bar before the references are dropped, so no client keeps
     * showing a bar.
     */
    static void clear() {
        for (ServerBossEvent bar : BARS.values()) bar.removeAllPlayers();
        BARS.clear();
        BAR_OWNERS.clear();
    }

    /**
     * The _raid_completion_actions_ran flag limits these actions to one run per action object.
     * Each runs on a deep copy at the player's current position.
     */
    private static void runCompletionActions(ServerPlayer player, JsonObject action) {
        if (action.has("_raid_completion_actions_ran")
                || !action.has("completion_actions")
                || !action.get("completion_actions").isJsonArray()) return;
        action.addProperty("_raid_completion_actions_ran", true);
        for (JsonElement element : action.getAsJsonArray("completion_actions")) {
            if (element.isJsonObject())
                AmbushRuntime.runActionAt(
                        player,
                        element.getAsJsonObject().deepCopy(),
                        player.position());
        }
    }

    /**
     * A present but unparseable id is replaced by a new random one, and that new id overwrites the
     * stored property.
     */
    private static UUID raidId(JsonObject action) {
        if (action.has("_raid_id")) {
            try {
                return UUID.fromString(action.get("_raid_id").getAsString());
            } catch (IllegalArgumentException ignored) {
            }
        }
        UUID raidId = UUID.randomUUID();
        action.addProperty("_raid_id", raidId.toString());
        return raidId;
    }

    /**
     * computeIfAbsent sets the name only when the bar is created; later calls reapply color,
     * overlay and the three flags so config changes take effect. The owner is overwritten with the
     * ticking player each time.
     */
    private static ServerBossEvent bar(ServerPlayer owner, JsonObject action, UUID raidId) {
        JsonObject config = bossConfig(action);
        ServerBossEvent bar = BARS.computeIfAbsent(
                raidId,
                ignored -> new ServerBossEvent(
                        Component.literal(text(config, "name", "Ambush Raid")),
                        color(text(config, "color", "red")),
                        overlay(text(config, "overlay", "notched_10"))));
        BAR_OWNERS.put(raidId, owner.getUUID());
        bar.setColor(color(text(config, "color", "red")));
        bar.setOverlay(overlay(text(config, "overlay", "notched_10")));
        bar.setDarkenScreen(bool(config, "darken_sky", false));
        bar.setPlayBossMusic(bool(config, "play_boss_music", false));
        bar.setCreateWorldFog(bool(config, "create_world_fog", false));
        return bar;
    }

    /**
     * Example label: 3 waves, index 1, wave name "Scouts", 5 remaining, base name "Ambush Raid"
     * gives "Ambush Raid - Wave 2/3: Scouts - 5 remaining". With one wave and 4 remaining it is
     * "Ambush Raid - 4 remaining".
     */
    private static void updateBar(
            ServerPlayer owner,
            JsonObject action,
            ServerBossEvent bar,
            int waveIndex,
            int waveCount,
            int remaining,
            float progress) {
        if (bar == null) return;
        JsonObject config = bossConfig(action);
        JsonObject wave = action.getAsJsonArray("waves")
                .get(waveIndex)
                .getAsJsonObject();
        String label = waveCount > 1
                ? "Wave " + (waveIndex + 1) + "/" + waveCount + ": "
                        + text(wave, "name", "Raiders")
                : "";
        if (remaining >= 0) {
            label += (label.isEmpty() ? "" : " - ") + remaining + " remaining";
        }
        String baseName = text(config, "name", "Ambush Raid");
        bar.setName(Component.literal(label.isEmpty() ? baseName : baseName + " - " + label));
        // Progress is clamped to 0..1 whatever the caller passes.
        bar.setProgress(Math.max(0f, Math.min(1f, progress)));
        bar.setVisible(true);

        // "owner" shows the bar only to the owner and "all" to every online player. Any other
        // value means nearby: same level and within range, compared squared (128 blocks by
        // default, clamped 1..512).
        String audience = text(config, "audience", "nearby");
        double range = Math.max(1.0, Math.min(512.0, number(config, "range", 128.0)));
        MinecraftServer server = owner.server;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean visible = switch (audience) {
                case "owner" -> player.getUUID().equals(owner.getUUID());
                case "all" -> true;
                default -> player.serverLevel() == owner.serverLevel()
                        && player.distanceToSqr(owner) <= range * range;
            };
            // Players are added or removed only when their visibility changes, so each update
            // brings the viewer list in line with the audience rule.
            boolean listed = bar.getPlayers().contains(player);
            if (visible && !listed) bar.addPlayer(player);
            else if (!visible && listed) bar.removePlayer(player);
        }
    }

    /**
     * The sound is a plain id string or an object with sound, volume and pitch; an unparseable or
     * unregistered id plays nothing. Volume is clamped to 0..128 and pitch to 0.01..2.
     */
    private static void playConfiguredSound(
            ServerPlayer player,
            JsonElement element,
            String fallback,
            float fallbackVolume,
            float fallbackPitch) {
        String soundId = fallback;
        float volume = fallbackVolume;
        float pitch = fallbackPitch;
        if (element != null && element.isJsonPrimitive()) {
            soundId = element.getAsString();
        } else if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            soundId = text(object, "sound", fallback);
            volume = (float) number(object, "volume", fallbackVolume);
            pitch = (float) number(object, "pitch", fallbackPitch);
        }
        ResourceLocation id = ResourceLocation.tryParse(soundId);
        if (id == null || !BuiltInRegistries.SOUND_EVENT.containsKey(id)) return;
        player.serverLevel().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                BuiltInRegistries.SOUND_EVENT.get(id),
                SoundSource.HOSTILE,
                Math.max(0f, Math.min(128f, volume)),
                Math.max(0.01f, Math.min(2f, pitch)));
    }

    /**
     * The mean of the points; the caller only uses it with a non-empty list.
     */
    private static Vec3 average(List<Vec3> origins) {
        Vec3 total = Vec3.ZERO;
        for (Vec3 origin : origins) total = total.add(origin);
        return total.scale(1.0 / origins.size());
    }

    /**
     * For an id with no bar this does nothing beyond removing a possible owner entry.
     */
    private static void remove(UUID raidId) {
        ServerBossEvent bar = BARS.remove(raidId);
        if (bar != null) bar.removeAllPlayers();
        BAR_OWNERS.remove(raidId);
    }

    /**
     * A missing or non-object boss_bar gives an empty object, so every lookup falls back to its
     * default.
     */
    private static JsonObject bossConfig(JsonObject action) {
        return action.has("boss_bar") && action.get("boss_bar").isJsonObject()
                ? action.getAsJsonObject("boss_bar")
                : new JsonObject();
    }

    /**
     * Matches enum names in any letter case; unknown names give RED.
     */
    private static BossEvent.BossBarColor color(String value) {
        try {
            return BossEvent.BossBarColor.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BossEvent.BossBarColor.RED;
        }
    }

    /**
     * Any value not listed, including "progress", gives the plain PROGRESS style.
     */
    private static BossEvent.BossBarOverlay overlay(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "notched_6" -> BossEvent.BossBarOverlay.NOTCHED_6;
            case "notched_10" -> BossEvent.BossBarOverlay.NOTCHED_10;
            case "notched_12" -> BossEvent.BossBarOverlay.NOTCHED_12;
            case "notched_20" -> BossEvent.BossBarOverlay.NOTCHED_20;
            default -> BossEvent.BossBarOverlay.PROGRESS;
        };
    }

    /**
     * Clamps a configured delay: with max 7200, a value of 10000 becomes 7200 and 0 becomes 1.
     */
    private static int boundedTicks(
            JsonObject action, String key, int fallback, int min, int max) {
        return Math.max(min, Math.min(max, integer(action, key, fallback)));
    }

    /**
     * The fallback applies only when the key is absent; a present value of the wrong type throws
     * from Gson instead of falling back.
     */
    private static int integer(JsonObject action, String key, int fallback) {
        return action.has(key) ? action.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject action, String key, double fallback) {
        return action.has(key) ? action.get(key).getAsDouble() : fallback;
    }

    private static boolean bool(JsonObject action, String key, boolean fallback) {
        return action.has(key) ? action.get(key).getAsBoolean() : fallback;
    }

    private static String text(JsonObject action, String key, String fallback) {
        return action.has(key) ? action.get(key).getAsString() : fallback;
    }
}
