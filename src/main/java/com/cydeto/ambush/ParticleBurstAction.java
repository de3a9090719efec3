/*
 * Sends one server-side particle burst described by a JSON action. spawn returns the number of
 * particles requested, or 0 when the particle id is missing, unknown or not a simple particle
 * type.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Emits a brief particle burst at a world position. */
final class ParticleBurstAction {
    private ParticleBurstAction() {}

    static int spawn(ServerLevel level, Vec3 origin, JsonObject action) {
        SimpleParticleType particle = particle(action);
        if (particle == null) return 0;
        // count is clamped to 1..4096 (default 6) and spread to 0..64 blocks (default 6).
        int count = Math.max(1, Math.min(4096, integer(action, "count", 6)));
        double spread = Math.max(0.0, Math.min(64.0, number(action, "spread", 6.0)));
        // With spread 6 the center is raised by 1.8, the offsets are 3, 1.8 and 3 on x, y and z,
        // and the speed is 0.02.
        level.sendParticles(particle, origin.x, origin.y + spread * 0.3, origin.z, count,
            spread * 0.5, spread * 0.3, spread * 0.5, 0.02);
        return count;
    }

    private static SimpleParticleType particle(JsonObject action) {
        if (!action.has("particle")) return null;
        ResourceLocation id = ResourceLocation.tryParse(action.get("particle").getAsString());
        if (id == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(id)) return null;
        // Types that need extra options, such as dust, are not simple, so the action sends
        // nothing.
        return BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType simple ? simple : null;
    }
    private static int integer(JsonObject o, String k, int d) { return o.has(k) ? o.get(k).getAsInt() : d; }
    private static double number(JsonObject o, String k, double d) { return o.has(k) ? o.get(k).getAsDouble() : d; }
}
