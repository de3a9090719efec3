/*
 * Fits a spawned mob from its spec, and checks that spec beforehand. apply fills the equipment
 * slots from the spec, falling back slot by slot to a named armour set, then writes combat
 * attribute base values and adds a melee or bow goal. playSpawnSound plays the optional sound. The
 * validate methods walk the same JSON shapes and throw JsonParseException naming a dotted path;
 * apply itself repeats none of their range checks.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.item.ItemStack;

/**
 * Mob equipment, combat stats, attack style and spawn sound of an encounter mob spec.
 *
 * <ul>
 *   <li>{@code equipment}: slots {@code head}, {@code chest}, {@code legs}, {@code feet}, {@code mainhand},
 *       {@code offhand}, each an item id or {@code {item, count}}; {@code set}, an armour set id from
 *       {@code ambush_armor_sets} whose slots fill the ones not given; {@code drop_chance} 0..1.</li>
 *   <li>{@code combat}: base values {@code attack_damage} 0..1024, {@code movement_speed} 0..2, {@code armor} 0..30,
 *       {@code knockback_resistance} 0..1.</li>
 *   <li>{@code attack}: {@code type} melee or bow; a bow attack has {@code speed} 0.1..3, {@code interval_ticks}
 *       4..200 and {@code range} 1..64.</li>
 *   <li>{@code spawn_sound}: a sound id, or {@code {sound, volume 0.1..4, pitch 0.5..2}}.</li>
 *   <li>An armour set file holds the same slot keys.</li>
 * </ul>
 */
final class MobEquipment {
    /**
     * apply hands each name straight to EquipmentSlot.byName, and the validators accept exactly
     * these keys, so this one set keeps both sides in step.
     */
    static final Set<String> SLOTS = Set.of("head", "chest", "legs", "feet", "mainhand", "offhand");
    /**
     * Only keys listed here reach an attribute in apply, and any other combat key is ignored
     * there. validateCombat rejects such a key unless it starts with "_".
     */
    private static final Map<String, Holder<Attribute>> COMBAT = Map.of("attack_damage", Attributes.ATTACK_DAMAGE,
            "movement_speed", Attributes.MOVEMENT_SPEED, "armor", Attributes.ARMOR, "knockback_resistance", Attributes.KNOCKBACK_RESISTANCE);

    private MobEquipment() {
    }

    /** Puts a spec's equipment, its armour set, its combat values and its attack on the mob. */
    static void apply(Mob mob, JsonObject spec, ArmorSetRegistry sets, RandomSource random) {
        // A spec without equipment gets an empty object, so no slot is filled and no set is looked
        // up.
        JsonObject equipment = spec.has("equipment") ? spec.getAsJsonObject("equipment") : new JsonObject();
        // ResourceLocation.parse throws on a malformed set id. A null set leaves only the spec's
        // own slots.
        JsonObject set = equipment.has("set") ? sets.set(ResourceLocation.parse(equipment.get("set").getAsString())) : null;
        for (String slot : SLOTS) {
            // A slot in the spec beats the set's. With a set giving head and chest and a spec
            // giving chest, the mob wears the set's head and the spec's chest.
            JsonElement item = equipment.has(slot) ? equipment.get(slot) : set != null && set.has(slot) ? set.get(slot) : null;
            if (item == null) continue;
            ItemStack stack = stack(item);
            // An unknown item comes back as an empty stack, so the slot is skipped and the mob
            // keeps whatever it already held there.
            if (stack.isEmpty()) {
                Ambush.LOGGER.warn("Mob equipment names an unknown item: {}", item);
                continue;
            }
            EquipmentSlot target = EquipmentSlot.byName(slot);
            mob.setItemSlot(target, stack);
            // One drop_chance is applied to every slot filled here, and only to those.
            if (equipment.has("drop_chance")) mob.setDropChance(target, equipment.get("drop_chance").getAsFloat());
        }
        if (spec.has("combat")) {
            for (Map.Entry<String, JsonElement> value : spec.getAsJsonObject("combat").entrySet()) {
                // getAttribute gives null when the mob type lacks that attribute, so such a value
                // is skipped. The base value is set exactly as authored.
                AttributeInstance attribute = COMBAT.containsKey(value.getKey()) ? mob.getAttribute(COMBAT.get(value.getKey())) : null;
                if (attribute != null) attribute.setBaseValue(value.getValue().getAsDouble());
            }
        }
        if (spec.has("attack")) {
            JsonObject attack = spec.getAsJsonObject("attack");
            double speed = attack.has("speed") ? attack.get("speed").getAsDouble() : 1.0;
            // A bow goal is built for any mob, but a melee goal only for a PathfinderMob; any
            // other mob with a melee attack gets no goal. Defaults are speed 1.0, interval 20
            // ticks and range 15 blocks.
            Goal goal = "bow".equals(attack.has("type") ? attack.get("type").getAsString() : "melee")
                    ? new AmbushBowAttackGoal(mob, speed, attack.has("interval_ticks") ? attack.get("interval_ticks").getAsInt() : 20,
                            attack.has("range") ? attack.get("range").getAsFloat() : 15.0F)
                    : mob instanceof PathfinderMob pathfinder ? new MeleeAttackGoal(pathfinder, speed, true) : null;
            try {
                // The goal is added at priority 1 through a mixin accessor on the mob's goal
                // selector. A failing cast or missing accessor is caught and only logged at debug,
                // so the equipment and combat values already set stay in place.
                if (goal != null) ((com.cydeto.ambush.mixin.MobGoalSelectorAccessor) mob).ambush$getGoalSelector().addGoal(1, goal);
            } catch (RuntimeException | LinkageError skipped) {
                Ambush.debug("Mob attack goal unavailable: entity={}", mob.getType().toShortString());
            }
        }
    }

    private static ItemStack stack(JsonElement item) {
        // An item is either a plain id string or an object with item and an optional count
        // (default 1). A malformed or unregistered id yields ItemStack.EMPTY, which apply reports
        // as unknown.
        String id = item.isJsonObject() ? item.getAsJsonObject().get("item").getAsString() : item.getAsString();
        int count = item.isJsonObject() && item.getAsJsonObject().has("count") ? item.getAsJsonObject().get("count").getAsInt() : 1;
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || !BuiltInRegistries.ITEM.containsKey(key) ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(key), count);
    }

    /** Plays a spec's spawn sound at the entity. */
    static void playSpawnSound(Entity entity, JsonObject spec) {
        if (!spec.has("spawn_sound")) return;
        JsonElement raw = spec.get("spawn_sound");
        // A bare id string gets an empty settings object, so volume and pitch both fall back to
        // 1.0.
        JsonObject sound = raw.isJsonObject() ? raw.getAsJsonObject() : new JsonObject();
        String id = raw.isJsonObject() ? sound.get("sound").getAsString() : raw.getAsString();
        // ResourceLocation.parse throws on a malformed id, while a well-formed but unregistered
        // sound plays nothing. The null player excludes no listener, and the sound plays in the
        // hostile category.
        BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.parse(id)).ifPresent(event -> entity.level().playSound(null,
                entity.getX(), entity.getY(), entity.getZ(), event, SoundSource.HOSTILE,
                sound.has("volume") ? sound.get("volume").getAsFloat() : 1.0F, sound.has("pitch") ? sound.get("pitch").getAsFloat() : 1.0F));
    }

    static void validateEquipment(JsonElement equipment, String path) {
        JsonObject object = object(equipment, path);
        for (String key : object.keySet()) {
            // Keys starting with "_" are skipped, as in validateCombat, validateAttack and
            // validateSet, so notes can sit in the JSON.
            if (key.startsWith("_")) continue;
            if (SLOTS.contains(key)) validateItem(object.get(key), path + "." + key);
            else if (key.equals("set")) id(object.get(key), path + ".set");
            else if (key.equals("drop_chance")) range(object, key, 0.0, 1.0, path);
            else throw new JsonParseException(path + " contains an unsupported field: " + key);
        }
    }

    static void validateCombat(JsonElement combat, String path) {
        JsonObject object = object(combat, path);
        for (String key : object.keySet()) {
            switch (key) {
                case "attack_damage" -> range(object, key, 0.0, 1024.0, path);
                case "movement_speed" -> range(object, key, 0.0, 2.0, path);
                case "armor" -> range(object, key, 0.0, 30.0, path);
                case "knockback_resistance" -> range(object, key, 0.0, 1.0, path);
                default -> {
                    if (!key.startsWith("_")) throw new JsonParseException(path + " contains an unsupported field: " + key);
                }
            }
        }
    }

    static void validateAttack(JsonElement attack, String path) {
        JsonObject object = object(attack, path);
        String type = object.has("type") ? object.get("type").getAsString() : "melee";
        // type is checked first and on its own, so a value such as "crossbow" fails even when
        // every other key is valid.
        if (!type.equals("melee") && !type.equals("bow")) throw new JsonParseException(path + ".type must be melee or bow");
        for (String key : object.keySet()) {
            switch (key) {
                // Accepted with no further check because its value was checked above.
                case "type" -> {
                }
                case "speed" -> range(object, key, 0.1, 3.0, path);
                case "interval_ticks" -> range(object, key, 4.0, 200.0, path);
                case "range" -> range(object, key, 1.0, 64.0, path);
                default -> {
                    if (!key.startsWith("_")) throw new JsonParseException(path + " contains an unsupported field: " + key);
                }
            }
        }
    }

    static void validateSpawnSound(JsonElement spawnSound, String path) {
        // A primitive is taken as a bare sound id. Anything else, null included, must be an object
        // holding a sound id plus optional volume and pitch within their ranges.
        if (spawnSound != null && spawnSound.isJsonPrimitive()) {
            id(spawnSound, path);
            return;
        }
        JsonObject object = object(spawnSound, path);
        id(object.get("sound"), path + ".sound");
        if (object.has("volume")) range(object, "volume", 0.1, 4.0, path);
        if (object.has("pitch")) range(object, "pitch", 0.5, 2.0, path);
    }

    static void validateSet(JsonObject set, String id) {
        // Only slot keys are counted, so a set holding nothing but "_" notes still fails with
        // "names no slot".
        int slots = 0;
        for (String key : set.keySet()) {
            if (key.startsWith("_")) continue;
            if (!SLOTS.contains(key)) throw new JsonParseException("armor set " + id + " contains an unsupported field: " + key);
            validateItem(set.get(key), id + "." + key);
            slots++;
        }
        if (slots == 0) throw new JsonParseException("armor set " + id + " names no slot");
    }

    private static void validateItem(JsonElement item, String path) {
        if (item != null && item.isJsonObject()) {
            JsonObject object = item.getAsJsonObject();
            id(object.get("item"), path + ".item");
            if (object.has("count")) range(object, "count", 1.0, 64.0, path);
        } else {
            id(item, path);
        }
    }

    private static JsonObject object(JsonElement element, String path) {
        // A missing element (null) and a non-object element fail with the same message.
        if (element == null || !element.isJsonObject()) throw new JsonParseException(path + " must be an object");
        return element.getAsJsonObject();
    }

    private static ResourceLocation id(JsonElement element, String path) {
        if (element == null || !element.isJsonPrimitive()) throw new JsonParseException(path + " must be an id");
        // tryParse returns null for a malformed id. Only the format is checked here, not whether
        // the id is registered.
        ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
        if (id == null) throw new JsonParseException(path + " is not a valid id: " + element.getAsString());
        return id;
    }

    private static void range(JsonObject object, String key, double min, double max, String path) {
        // A non-numeric value fails inside Gson's getAsDouble rather than with the message below.
        double value = object.get(key).getAsDouble();
        // Bounds are inclusive, and NaN or infinity is refused: interval_ticks 4 and 200 pass,
        // while 3 fails.
        if (!Double.isFinite(value) || value < min || value > max)
            throw new JsonParseException(path + "." + key + " must be between " + min + " and " + max);
    }
}
