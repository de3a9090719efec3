// Stand-in for Minecraft's SoundEvents: the vanilla sounds this server knows, by id.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * This stub declares only a small set of the vanilla sounds as fields, while Minecraft's class
     * has a field for every vanilla sound.
     */
    public static final Holder.Reference<SoundEvent> RAID_HORN = registerForHolder("event.raid.horn");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");
    public static final SoundEvent SKELETON_SHOOT = register("entity.skeleton.shoot");
    public static final SoundEvent ARROW_SHOOT = register("entity.arrow.shoot");
    public static final SoundEvent GENERIC_EXPLODE = register("entity.generic.explode");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("entity.lightning_bolt.thunder");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("entity.firework_rocket.launch");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("entity.firework_rocket.blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("entity.firework_rocket.large_blast");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("entity.firework_rocket.twinkle");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("entity.evoker.prepare_summon");
    public static final SoundEvent EVOKER_CAST_SPELL = register("entity.evoker.cast_spell");
    public static final SoundEvent ILLUSIONER_CAST_SPELL = register("entity.illusioner.cast_spell");
    public static final SoundEvent WITHER_SPAWN = register("entity.wither.spawn");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("entity.ender_dragon.growl");
    public static final SoundEvent WARDEN_EMERGE = register("entity.warden.emerge");
    public static final SoundEvent ZOMBIE_AMBIENT = register("entity.zombie.ambient");
    public static final SoundEvent PILLAGER_CELEBRATE = register("entity.pillager.celebrate");
    public static final SoundEvent VILLAGER_CELEBRATE = register("entity.villager.celebrate");
    public static final SoundEvent VILLAGER_YES = register("entity.villager.yes");
    public static final SoundEvent PIGLIN_ANGRY = register("entity.piglin.angry");
    public static final SoundEvent PIGLIN_CELEBRATE = register("entity.piglin.celebrate");
    public static final SoundEvent PIGLIN_BRUTE_ANGRY = register("entity.piglin_brute.angry");
    public static final SoundEvent IRON_GOLEM_REPAIR = register("entity.iron_golem.repair");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent BELL_USE = register("block.bell.use");
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent NOTE_BELL = register("block.note_block.bell");
    public static final SoundEvent STONE_PLACE = register("block.stone.place");
    public static final SoundEvent WOOD_PLACE = register("block.wood.place");
    public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("block.beacon.deactivate");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("block.respawn_anchor.charge");
    public static final SoundEvent AMBIENT_CAVE = register("ambient.cave");
    public static final SoundEvent MUSIC_DRAGON = register("music.dragon");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("entity.elder_guardian.curse");
    public static final SoundEvent GHAST_WARN = register("entity.ghast.warn");
    public static final SoundEvent RAVAGER_ROAR = register("entity.ravager.roar");
    public static final SoundEvent BLAZE_SHOOT = register("entity.blaze.shoot");
    public static final SoundEvent SPLASH_POTION_THROW = register("entity.splash_potion.throw");
    public static final SoundEvent TNT_PRIMED = register("entity.tnt.primed");
    public static final java.util.List<Holder.Reference<SoundEvent>> GOAT_HORN_VARIANTS = java.util.stream.IntStream.range(0, 8)
            .mapToObj(i -> registerForHolder("item.goat_horn.sound." + i)).toList();

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        return registerForHolder(id).value();
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
        return ((MappedRegistry<SoundEvent>) BuiltInRegistries.SOUND_EVENT).register(
                ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), location), SoundEvent.createVariableRangeEvent(location));
    }
}
