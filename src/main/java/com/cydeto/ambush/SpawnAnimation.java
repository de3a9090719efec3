/*
 * Stages an animated arrival for a just-spawned entity from the "spawn_animation" entry of a
 * definition, then drives it to its end. prepare copies that entry as JSON text into the entity's
 * persistent data together with the current game time, and places the entity for the chosen type:
 * sunk below its spot for ground or emerge, launched from a point beyond it for flung or fling, or
 * lifted high above it for falling or air_drop. afterSpawn strikes lightning for the lightning
 * type, and tick, given the current game time, moves ground and falling animations forward until
 * they restore the entity and delete their keys. The persistent-data keys are the only state
 * passed between calls, so afterSpawn and tick do nothing for an entity that prepare never
 * configured.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

final class SpawnAnimation {
    /**
     * A non-blank value under this key is what marks the entity as mid-animation; stored returns
     * null without it.
     */
    private static final String CONFIG = "ambush_spawn_animation";
    private static final String STARTED = "ambush_spawn_animation_started";
    private static final String TARGET_X = "ambush_spawn_animation_target_x";
    private static final String TARGET_Y = "ambush_spawn_animation_target_y";
    private static final String TARGET_Z = "ambush_spawn_animation_target_z";

    /**
     * Returns before touching the entity when the definition has no usable animation. The type
     * defaults to lightning, which only records the config and start time here because its bolts
     * come from afterSpawn; an unknown type is recorded the same way and is then ignored by
     * afterSpawn and tick.
     */
    static void prepare(ServerLevel level, ServerPlayer player, Entity entity, JsonObject definition) {
        JsonObject animation = config(definition);
        if (animation == null) return;
        String type = text(animation, "type", "lightning");
        entity.getPersistentData().putString(CONFIG, animation.toString());
        entity.getPersistentData().putLong(STARTED, level.getGameTime());
        // Records the resting spot, then sinks the entity by the depth, clamped to 0.25..4 with
        // default 1.75, and switches off gravity, damage and AI so tick alone moves it along a
        // fixed upward path.
        if ("ground".equals(type) || "emerge".equals(type)) {
            Vec3 position = entity.position();
            double depth = clamp(number(animation, "depth", 1.75), .25, 4);
            entity.getPersistentData().putDouble(TARGET_X, position.x);
            entity.getPersistentData().putDouble(TARGET_Y, position.y);
            entity.getPersistentData().putDouble(TARGET_Z, position.z);
            entity.setPos(position.x, position.y - depth, position.z);
            entity.setNoGravity(true);
            entity.setInvulnerable(true);
            if (entity instanceof Mob mob) {
                mob.setNoAi(true);
            }
            if (entity instanceof Warden warden) {
                warden.emergeAnimationState.startIfStopped(warden.tickCount);
            }
        } else if ("flung".equals(type) || "fling".equals(type)) {
            Vec3 target = entity.position();
            // Horizontal direction from the player to the entity; when the player stands almost
            // straight above or below (squared length under .001) the x axis is used so normalize
            // never divides by zero.
            Vec3 away = target.subtract(player.position()).multiply(1, 0, 1);
            if (away.lengthSqr() < .001d) away = new Vec3(1, 0, 0);
            away = away.normalize();
            double distance = clamp(number(animation, "horizontal_distance", 10), 0, 24);
            double height = clamp(number(animation, "height", 2), 0, 16);
            // Example with defaults: entity at (0, 64, 0) and player at (-5, 64, 0) give away (1,
            // 0, 0), distance 10 and height 2, so the start is (10, 66, 0).
            Vec3 start = target.add(away.scale(distance)).add(0, height, 0);
            int chunkX = SectionPos.blockToSectionCoord((int)Math.floor(start.x));
            int chunkZ = SectionPos.blockToSectionCoord((int)Math.floor(start.z));
            // Fall back to a straight drop when the fling start lies in an unloaded chunk
            if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                start = target.add(0, height, 0);
            }
            entity.setPos(start.x, start.y, start.z);
            // Aims back at the resting spot; with distance and height both 0 the start equals the
            // target, so the player's position is aimed at instead. From (10, 66, 0) toward (0,
            // 64, 0) the unit direction is about (-0.981, -0.196, 0), and speed 1 plus upward 0.35
            // yields about (-0.981, 0.154, 0).
            Vec3 velocity = target.subtract(start);
            if (velocity.lengthSqr() < .001d) velocity = player.position().subtract(start);
            double speed = clamp(number(animation, "velocity", 1), .1, 3);
            double upward = clamp(number(animation, "upward_velocity", .35), -.5, 1.5);
            entity.setDeltaMovement(velocity.normalize().scale(speed).add(0, upward, 0));
            // Marks the new velocity so the server sends it to clients.
            entity.hasImpulse = true;
        } else if ("falling".equals(type) || "air_drop".equals(type)) {
            Vec3 target = entity.position();
            // Keeps the landing spot for the telegraph, lifts the entity 4..64 blocks (default 18)
            // above it and gives a downward speed clamped to -2..0 (default -0.1).
            double height = clamp(number(animation, "height", 18), 4, 64);
            entity.getPersistentData().putDouble(TARGET_X, target.x);
            entity.getPersistentData().putDouble(TARGET_Y, target.y);
            entity.getPersistentData().putDouble(TARGET_Z, target.z);
            entity.setPos(target.x, target.y + height, target.z);
            entity.setDeltaMovement(0, clamp(number(animation, "downward_velocity", -.1), -2, 0), 0);
            entity.hasImpulse = true;
            // safe_fall counts as true unless set false. The slow-falling effect uses the same
            // max_duration_ticks clamp of 40..1200 that tickFalling uses as its cutoff, so the
            // effect lasts as long as the fall is tracked, and it is added without ambient or
            // particle flags.
            if ((!animation.has("safe_fall") || animation.get("safe_fall").getAsBoolean()) && entity instanceof LivingEntity living) {
                living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, clamp(integer(animation, "max_duration_ticks", 600), 40, 1200), 0, false, false));
            }
        }
    }

    /**
     * Acts only for the lightning type; other types return early so their keys stay for tick.
     * count is clamped to 1..4, and visual_only counts as true unless set false, so the bolts are
     * cosmetic by default. Every bolt lands on the entity's current position, after which the
     * config and start time are removed.
     */
    static void afterSpawn(ServerLevel level, Entity entity) {
        JsonObject animation = stored(entity);
        if (animation == null) return;
        String type = text(animation, "type", "lightning");
        if (!"lightning".equals(type)) return;
        int count = clamp(integer(animation, "count", 1), 1, 4);
        boolean visual = !animation.has("visual_only") || animation.get("visual_only").getAsBoolean();
        for (int i = 0; i < count; i++) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(entity.getX(), entity.getY(), entity.getZ());
                bolt.setVisualOnly(visual);
                level.addFreshEntity(bolt);
            }
        }
        entity.getPersistentData().remove(CONFIG);
        entity.getPersistentData().remove(STARTED);
    }

    /**
     * For ground, progress is elapsed ticks over duration_ticks (5..200, default 35), held within
     * 0..1, and eased as 1 - (1 - p)^2 so the rise starts fast and slows down. Example with
     * defaults: 7 ticks in gives p 0.2 and eased 0.36, so y is the target minus 1.75 plus 0.63,
     * that is 1.12 below the target.
     */
    static void tick(Entity entity, long time) {
        JsonObject animation = stored(entity);
        if (animation == null) return;
        String type = text(animation, "type", "lightning");
        if ("falling".equals(type) || "air_drop".equals(type)) {
            tickFalling(entity, animation, time);
            return;
        }
        if (!"ground".equals(type) && !"emerge".equals(type)) return;
        long started = entity.getPersistentData().getLong(STARTED);
        int duration = clamp(integer(animation, "duration_ticks", 35), 5, 200);
        double progress = Math.max(0, Math.min(1, (time - started) / (double)duration));
        double x = entity.getPersistentData().getDouble(TARGET_X);
        double y = entity.getPersistentData().getDouble(TARGET_Y);
        double z = entity.getPersistentData().getDouble(TARGET_Z);
        // Read back with the same default and clamp as in prepare, so the path starts exactly
        // where prepare placed the entity.
        double depth = clamp(number(animation, "depth", 1.75), .25, 4);
        double eased = 1 - Math.pow(1 - progress, 2);
        entity.setPos(x, y - depth + depth * eased, z);
        // Zeroed each tick so no knockback or stored motion pulls the entity off the scripted
        // path.
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity.level() instanceof ServerLevel level && time % 3 == 0) {
            level.sendParticles(ParticleTypes.POOF, x, y + .1, z, 3, .45, .1, .45, .02);
        }
        // Once progress reaches 1, the entity snaps to the exact target, gets gravity, damage and
        // AI back, and loses every key, so later ticks return at once.
        if (progress < 1) return;
        entity.setPos(x, y, z);
        entity.setNoGravity(false);
        entity.setInvulnerable(false);
        if (entity instanceof Mob mob) {
            mob.setNoAi(false);
        }
        entity.getPersistentData().remove(CONFIG);
        entity.getPersistentData().remove(STARTED);
        entity.getPersistentData().remove(TARGET_X);
        entity.getPersistentData().remove(TARGET_Y);
        entity.getPersistentData().remove(TARGET_Z);
    }

    /**
     * When safe, fall distance is reset each tick so landing deals no fall damage. An optional
     * telegraph object draws a drop path from the current position to the landing spot every
     * interval_ticks (1..40, default 5) game ticks. The fall ends on touching ground or once
     * max_duration_ticks have passed since the start.
     */
    private static void tickFalling(Entity entity, JsonObject animation, long time) {
        long started = entity.getPersistentData().getLong(STARTED);
        double x = entity.getPersistentData().getDouble(TARGET_X);
        double y = entity.getPersistentData().getDouble(TARGET_Y);
        double z = entity.getPersistentData().getDouble(TARGET_Z);
        boolean safe = !animation.has("safe_fall") || animation.get("safe_fall").getAsBoolean();
        if (safe) {
            entity.fallDistance = 0;
        }
        JsonObject telegraph = animation.has("telegraph") && animation.get("telegraph").isJsonObject()
            ? animation.getAsJsonObject("telegraph")
            : null;
        int interval = telegraph == null ? 5 : clamp(integer(telegraph, "interval_ticks", 5), 1, 40);
        if (telegraph != null && time % interval == 0 && entity.level() instanceof ServerLevel level) {
            ParticleProjection.drawDrop(level, entity.position(), new Vec3(x, y, z), telegraph);
        }
        int maximum = clamp(integer(animation, "max_duration_ticks", 600), 40, 1200);
        if (entity.onGround() || time - started >= maximum) {
            // Slow falling is removed only when safe, matching the only case in which prepare adds
            // it.
            if (safe && entity instanceof LivingEntity living) {
                living.removeEffect(MobEffects.SLOW_FALLING);
            }
            entity.getPersistentData().remove(CONFIG);
            entity.getPersistentData().remove(STARTED);
            entity.getPersistentData().remove(TARGET_X);
            entity.getPersistentData().remove(TARGET_Y);
            entity.getPersistentData().remove(TARGET_Z);
        }
    }

    /**
     * A plain string is shorthand for an object holding just that type; an object is deep-copied,
     * and any other form gives null.
     */
    private static JsonObject config(JsonObject definition) {
        if (!definition.has("spawn_animation")) return null;
        JsonElement value = definition.get("spawn_animation");
        if (value.isJsonPrimitive()) {
            JsonObject object = new JsonObject();
            object.addProperty("type", value.getAsString());
            return object;
        }
        return value.isJsonObject() ? value.getAsJsonObject().deepCopy() : null;
    }

    /**
     * Text that fails to parse or is not an object has its key removed, so later ticks skip it
     * instead of failing again.
     */
    private static JsonObject stored(Entity entity) {
        String json = entity.getPersistentData().getString(CONFIG);
        if (json.isBlank()) return null;
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ignored) {
            entity.getPersistentData().remove(CONFIG);
            return null;
        }
    }

    /**
     * Lowercased with Locale.ROOT so "Ground" matches "ground" whatever the default locale.
     */
    private static String text(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString().toLowerCase(Locale.ROOT) : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject object, String key, double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private SpawnAnimation() {}
}
