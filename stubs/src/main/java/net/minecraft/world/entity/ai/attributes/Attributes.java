// Stand-in for Minecraft's Attributes: the attributes the mod and the mobs read.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;

public final class Attributes {
    public static final List<Holder<Attribute>> ALL = new ArrayList<>();
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0);
    /**
     * Minecraft's registered default for movement speed is 0.7; this stub uses 0.25.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.25);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0);
    public static final Holder<Attribute> ARMOR = register("armor", 0.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0);

    private Attributes() {
    }

    private static Holder<Attribute> register(String id, double defaultValue) {
        Holder<Attribute> holder = Holder.direct(new Attribute("attribute.name.generic." + id, defaultValue));
        ALL.add(holder);
        return holder;
    }
}
