// Stand-in for Minecraft's PotionContents: the potion component of a potion or tipped-arrow stack.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Lacks vanilla's custom colour field, so the record has two components.
 */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), List.of());
    }

    public List<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }
}
