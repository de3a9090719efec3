/*
 * Dresses a spawned entity from a JSON spec, putting a named banner or another item on its head
 * and recording particle effects in persistent data under ambush_particles. The apply call checks
 * and clamps each particle entry before storing it, and the tick call reads the stored list and
 * emits each effect on its own interval. Nothing is shared between the two calls except that
 * persistent-data list, so particles only appear on entities for which apply stored at least one
 * valid effect.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

final class MobPresentation {
    static void apply(Entity entity, JsonObject spec) {
        applyBanner(entity, spec);
        applyParticles(entity, spec);
    }

    static void tick(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // No particles are sent unless a living player is within 128 blocks, which saves the work
        // for distant mobs.
        if (!level.hasNearbyAlivePlayer(entity.getX(), entity.getY(), entity.getZ(), 128)) {
            return;
        }
        ListTag effects = entity.getPersistentData().getList("ambush_particles", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag effect = effects.getCompound(i);
            int interval = Math.max(1, effect.getInt("interval"));
            // Adding the entity id staggers mobs that share an interval; with interval 10, game
            // time 1003 and id 7, the sum 1010 fires this tick.
            if ((level.getGameTime() + entity.getId()) % interval != 0) {
                continue;
            }
            // The stored id is checked again, and only simple particle types are used, because
            // these can be sent without extra particle data.
            ResourceLocation id = ResourceLocation.tryParse(effect.getString("id"));
            if (id == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(id)
                || !(BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType particle)) {
                continue;
            }
            // Particles appear at 60 percent of the entity's height, the count is clamped again to
            // 1 to 16, and spread is applied on all three axes.
            level.sendParticles(
                particle,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.6,
                entity.getZ(),
                Math.max(1, Math.min(16, effect.getInt("count"))),
                effect.getDouble("spread"),
                effect.getDouble("spread"),
                effect.getDouble("spread"),
                effect.getDouble("speed")
            );
        }
    }

    private static void applyBanner(Entity entity, JsonObject spec) {
        if (!(entity instanceof LivingEntity living) || !spec.has("banner")) {
            return;
        }
        JsonElement configured = spec.get("banner");
        String item;
        String name = "";
        boolean replaceHelmet = false;
        // An object may name an item, a color, a custom name and replace_helmet; a plain string is
        // read as a color or banner id.
        if (configured.isJsonObject()) {
            JsonObject banner = configured.getAsJsonObject();
            item = text(banner, "item", "");
            if (item.isBlank()) {
                item = bannerId(text(banner, "color", "white"));
            }
            name = text(banner, "name", "");
            replaceHelmet = banner.has("replace_helmet") && banner.get("replace_helmet").getAsBoolean();
        } else {
            item = bannerId(configured.getAsString());
        }
        // An id that does not parse or is not a registered item is logged and no helmet is set.
        ResourceLocation id = ResourceLocation.tryParse(item);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            Ambush.LOGGER.warn("Ignored invalid mob banner item {}", item);
            return;
        }
        ItemStack helmet = new ItemStack(BuiltInRegistries.ITEM.get(id));
        if (!name.isBlank()) {
            helmet.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        // An existing helmet is kept unless replace_helmet is true.
        if (!replaceHelmet && !living.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            return;
        }
        living.setItemSlot(EquipmentSlot.HEAD, helmet);
        if (living instanceof Mob mob) {
            // The head item is never dropped on death.
            mob.setDropChance(EquipmentSlot.HEAD, 0);
        }
    }

    private static void applyParticles(Entity entity, JsonObject spec) {
        if (!spec.has("particles")) {
            return;
        }
        JsonArray requested = new JsonArray();
        JsonElement configured = spec.get("particles");
        // Accepts either one entry or an array of entries.
        if (configured.isJsonArray()) {
            configured.getAsJsonArray().forEach(requested::add);
        } else {
            requested.add(configured);
        }
        ListTag effects = new ListTag();
        for (JsonElement value : requested) {
            JsonObject definition = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            // A string entry is the particle id itself; an object takes particle, then id, and an
            // object with neither gives an empty id that fails the check below.
            String raw = value.isJsonPrimitive() ? value.getAsString() : text(definition, "particle", text(definition, "id", ""));
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(id)
                || !(BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType)) {
                Ambush.LOGGER.warn("Ignored unsupported mob particle {}", raw);
                continue;
            }
            CompoundTag effect = new CompoundTag();
            effect.putString("id", id.toString());
            // Defaults and ranges are count 3 within 1 to 16, interval 10 within 1 to 1200 ticks,
            // spread 0.25 within 0 to 8, and speed 0.01 within 0 to 4.
            effect.putInt("count", clamp(integer(definition, "count", 3), 1, 16));
            effect.putInt("interval", clamp(integer(definition, "interval_ticks", 10), 1, 1200));
            effect.putDouble("spread", clamp(number(definition, "spread", 0.25), 0, 8));
            effect.putDouble("speed", clamp(number(definition, "speed", 0.01), 0, 4));
            effects.add(effect);
        }
        // When every entry is rejected nothing is written, so a list stored earlier stays in
        // place.
        if (!effects.isEmpty()) {
            entity.getPersistentData().put("ambush_particles", effects);
        }
    }

    private static String bannerId(String color) {
        // Red becomes minecraft:red_banner, red_banner gains only the namespace, and a value that
        // already has a namespace is returned lowercased and otherwise unchanged.
        String value = color.toLowerCase(Locale.ROOT);
        if (value.contains(":")) {
            return value;
        }
        if (value.endsWith("_banner")) {
            return "minecraft:" + value;
        }
        return "minecraft:" + value + "_banner";
    }

    private static String text(JsonObject definition, String field, String fallback) {
        return definition.has(field) ? definition.get(field).getAsString() : fallback;
    }

    private static int integer(JsonObject definition, String field, int fallback) {
        return definition.has(field) ? definition.get(field).getAsInt() : fallback;
    }

    private static double number(JsonObject definition, String field, double fallback) {
        return definition.has(field) ? definition.get(field).getAsDouble() : fallback;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private MobPresentation() {
    }
}
