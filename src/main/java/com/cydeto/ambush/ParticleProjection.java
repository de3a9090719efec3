/*
 * Draws telegraph particles for attacks: a ring around the target point, a parabolic arc from a
 * source to that target, or both, as chosen by "shape". drawProjectile finds the target from the
 * player or stored coordinates and the source through projectileSource. drawDrop takes both points
 * from the caller. Both hand off to draw, which resolves the particle options, sends the particles
 * and returns how many it sent. Point counts, radius, arc height and dust scale are clamped to
 * fixed ranges.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws temporary telegraph particles: a circle at the target and an arced path from the source. */
final class ParticleProjection {
    static int drawProjectile(ServerPlayer player, JsonObject action, JsonObject telegraph, Vec3 storedOrigin) {
        // follow_target defaults to true, giving the player's current position. When false, the
        // _telegraph_target_* keys are used, each falling back to the player's matching
        // coordinate.
        Vec3 target = !telegraph.has("follow_target") || telegraph.get("follow_target").getAsBoolean()
            ? player.position()
            : new Vec3(number(action, "_telegraph_target_x", player.getX()),
                number(action, "_telegraph_target_y", player.getY()),
                number(action, "_telegraph_target_z", player.getZ()));
        Vec3 source = projectileSource(player, action, storedOrigin);
        // The fallback radius is the action's target_spread (default 6) raised to at least 2; draw
        // still prefers the telegraph's own radius.
        return draw(player.serverLevel(), source, target, telegraph,
            number(telegraph, "radius", Math.max(2.0, number(action, "target_spread", 6.0))));
    }

    static int drawDrop(ServerLevel level, Vec3 source, Vec3 target, JsonObject telegraph) {
        return draw(level, source, target, telegraph, number(telegraph, "radius", 4.0));
    }

    private static int draw(ServerLevel level, Vec3 source, Vec3 target, JsonObject config,
                            double fallbackRadius) {
        ParticleOptions particle = particle(config);
        if (particle == null) return 0;
        // Shape is matched in lower case; a value other than circle, path or both draws nothing
        // and returns 0.
        String shape = text(config, "shape", "both");
        int made = 0;
        if ("circle".equals(shape) || "both".equals(shape)) {
            int points = clamp(integer(config, "circle_points", 32), 8, 64);
            double radius = clamp(number(config, "radius", fallbackRadius), 0.5, 64.0);
            for (int i = 0; i < points; i++) {
                // Points are spaced evenly around the ring and raised 0.12 above the target's y.
                double angle = Math.PI * 2.0 * i / points;
                level.sendParticles(particle, target.x + Math.cos(angle) * radius,
                    target.y + 0.12, target.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
                made++;
            }
        }
        if ("path".equals(shape) || "both".equals(shape)) {
            int points = clamp(integer(config, "path_points", 24), 4, 64);
            double arc = clamp(number(config, "arc_height", 4.0), -32.0, 64.0);
            for (int i = 0; i < points; i++) {
                // t runs from 0 to 1 inclusive; since points is at least 4, points - 1 is never
                // zero.
                double t = i / (double) (points - 1);
                // The lift 4*arc*t*(1-t) is 0 at both ends and equals arc at t = 0.5; with arc 4
                // the midpoint sits 4 blocks above the straight line, and a negative arc makes it
                // sag.
                Vec3 point = source.lerp(target, t).add(0, 4.0 * arc * t * (1.0 - t), 0);
                level.sendParticles(particle, point.x, point.y, point.z, 1, 0, 0, 0, 0);
                made++;
            }
        }
        return made;
    }

    static Vec3 projectileSource(ServerPlayer player, JsonObject action, Vec3 storedOrigin) {
        double height = number(action, "source_height", number(action, "height", 24.0));
        // A live structure origin, when found, replaces the stored one.
        if (action.has("source_structure")) {
            Vec3 current = SableCompat.currentStructureOrigin(player, action);
            if (current != null) storedOrigin = current;
        }
        if (storedOrigin != null) {
            // Only the horizontal direction toward the player is kept, since y is zeroed.
            Vec3 toward = player.position().subtract(storedOrigin).multiply(1.0, 0.0, 1.0);
            // A near-zero vector is not normalized, so a source right above the player gets no
            // forward shift.
            if (toward.lengthSqr() > 0.0001) toward = toward.normalize();
            return storedOrigin.add(toward.scale(number(action, "source_forward_offset", 0.0))).add(0.0, height, 0.0);
        }
        // Without any origin, the source sits above the player, by default 32 blocks toward
        // negative z and 24 blocks up.
        return player.position().add(number(action, "origin_offset_x", 0.0), height,
            number(action, "origin_offset_z", -32.0));
    }

    private static ParticleOptions particle(JsonObject config) {
        ResourceLocation id = ResourceLocation.tryParse(text(config, "particle", "minecraft:end_rod"));
        if (id == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(id)) return null;
        // Dust needs colour options, so it is built here; colour defaults to red. "#ff8800" gives
        // r 1.0, g 0x88/255 ≈ 0.53 and b 0.
        if ("minecraft:dust".equals(id.toString())) {
            int rgb = 0xff0000;
            if (config.has("color")) {
                String raw = config.get("color").getAsString().replace("#", "").trim();
                // Hex that fails to parse keeps the default colour; parsing as long and casting
                // keeps only the low 32 bits, and only the low 24 bits feed the colour.
                try { rgb = (int) Long.parseLong(raw, 16); } catch (NumberFormatException ignored) {}
            }
            float scale = (float) clamp(number(config, "scale", 1.5), 0.1, 4.0);
            return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xff) / 255f,
                ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f), scale);
        }
        return BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType simple ? simple : null;
    }

    private static String text(JsonObject o, String k, String d) {
        // Values read from JSON are lowercased; the default is returned as given.
        return o.has(k) ? o.get(k).getAsString().toLowerCase(Locale.ROOT) : d;
    }
    private static int integer(JsonObject o, String k, int d) { return o.has(k) ? o.get(k).getAsInt() : d; }
    private static double number(JsonObject o, String k, double d) { return o.has(k) ? o.get(k).getAsDouble() : d; }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
    private ParticleProjection() {}
}
