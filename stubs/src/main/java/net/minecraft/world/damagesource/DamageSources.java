// Stand-in for Minecraft's DamageSources: the damage sources the game's code makes.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    /**
     * The id is "explosion" whether or not an owner is given. The game picks a separate
     * player-explosion damage type when both source and owner are present.
     */
    public DamageSource explosion(Entity source, Entity owner) {
        return new DamageSource("explosion", source, owner);
    }

    public DamageSource magic() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource lightningBolt() {
        return new DamageSource("lightningBolt", null, null);
    }

    public DamageSource genericKill() {
        return new DamageSource("genericKill", null, null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }
}
