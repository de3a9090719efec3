// Stand-in for Minecraft's Potions: the vanilla potions this server knows.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> HARMING = register("harming", MobEffects.INSTANT_DAMAGE, 1, 0);
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", MobEffects.INSTANT_DAMAGE, 1, 1);
    public static final Holder<Potion> POISON = register("poison", MobEffects.POISON, 900, 0);
    /**
     * Only these potions exist here; the game also has awkward, mundane, thick and long variants
     * such as long_poison.
     */
    public static final Holder<Potion> STRONG_POISON = register("strong_poison", MobEffects.POISON, 432, 1);
    public static final Holder<Potion> SLOWNESS = register("slowness", MobEffects.MOVEMENT_SLOWDOWN, 1800, 0);
    public static final Holder<Potion> WEAKNESS = register("weakness", MobEffects.WEAKNESS, 1800, 0);
    public static final Holder<Potion> HEALING = register("healing", MobEffects.HEAL, 1, 0);
    public static final Holder<Potion> REGENERATION = register("regeneration", MobEffects.REGENERATION, 900, 0);
    public static final Holder<Potion> SWIFTNESS = register("swiftness", MobEffects.MOVEMENT_SPEED, 3600, 0);
    public static final Holder<Potion> STRENGTH = register("strength", MobEffects.DAMAGE_BOOST, 3600, 0);
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling", MobEffects.SLOW_FALLING, 1800, 0);
    public static final Holder<Potion> INVISIBILITY = register("invisibility", MobEffects.INVISIBILITY, 3600, 0);

    private Potions() {
    }

    private static Holder<Potion> register(String id) {
        return register(id, new Potion());
    }

    private static Holder<Potion> register(String id, Holder<MobEffect> effect, int duration, int amplifier) {
        return register(id, new Potion(new MobEffectInstance(effect, duration, amplifier)));
    }

    private static Holder<Potion> register(String id, Potion potion) {
        Registry.register(BuiltInRegistries.POTION, id, potion);
        return BuiltInRegistries.POTION.getHolder(ResourceLocation.withDefaultNamespace(id)).orElseThrow();
    }
}
