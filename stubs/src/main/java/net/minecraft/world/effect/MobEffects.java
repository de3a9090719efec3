// Stand-in for Minecraft's MobEffects: the vanilla effects, as registry holders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", false);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", false);
    public static final Holder<MobEffect> DIG_SPEED = register("haste", false);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", false);
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", false);
    public static final Holder<MobEffect> HEAL = register("instant_health", true);
    public static final Holder<MobEffect> INSTANT_DAMAGE = register("instant_damage", true);
    public static final Holder<MobEffect> JUMP = register("jump_boost", false);
    public static final Holder<MobEffect> CONFUSION = register("nausea", false);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", false);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", false);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", false);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", false);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", false);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", false);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", false);
    public static final Holder<MobEffect> HUNGER = register("hunger", false);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", false);
    public static final Holder<MobEffect> POISON = register("poison", false);
    public static final Holder<MobEffect> WITHER = register("wither", false);
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", false);
    public static final Holder<MobEffect> ABSORPTION = register("absorption", false);
    public static final Holder<MobEffect> SATURATION = register("saturation", true);
    public static final Holder<MobEffect> GLOWING = register("glowing", false);
    public static final Holder<MobEffect> LEVITATION = register("levitation", false);
    public static final Holder<MobEffect> LUCK = register("luck", false);
    public static final Holder<MobEffect> UNLUCK = register("unluck", false);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", false);
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", false);
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", false);
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", false);
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", false);
    public static final Holder<MobEffect> DARKNESS = register("darkness", false);
    public static final Holder<MobEffect> RAID_OMEN = register("raid_omen", false);

    private MobEffects() {
    }

    /**
     * Each effect here carries only the instant flag. The game's MobEffect also has a category and
     * a colour, and some effects, such as speed or strength, have attribute modifiers. None of
     * these exist in this stub.
     */
    private static Holder<MobEffect> register(String id, boolean instant) {
        return ((MappedRegistry<MobEffect>) BuiltInRegistries.MOB_EFFECT).register(
                ResourceKey.create(BuiltInRegistries.MOB_EFFECT.key(), ResourceLocation.withDefaultNamespace(id)), new MobEffect(instant));
    }
}
