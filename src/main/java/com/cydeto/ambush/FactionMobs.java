package com.cydeto.ambush;

import com.cydeto.ambush.mixin.MobGoalSelectorAccessor;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;

/**
 * Mob-side faction identity: a tag surviving persistence and a targeting goal
 * that attacks mobs of hostile factions by tag read alone.
 *
 * <p>Tag taxonomy:
 * <ul>
 *   <li>{@code ambush_faction_<ns>_<path>} — faction membership; {@code :} and
 *       {@code /} flattened to {@code _}.</li>
 *   <li>{@code ambush_owner_<uuid>} — expedition ownership.</li>
 * </ul>
 */
final class FactionMobs {
    /** Tag prefix marking faction membership. */
    private static final String TAG_PREFIX = "ambush_faction_";

    /** Priority of the hostility goal within the mob's goal selector. */
    private static final int GOAL_PRIORITY = 2;

    private FactionMobs() {
    }

    /** The tag string for a faction id. {@code ambush:piglin} → {@code ambush_faction_ambush_piglin}. */
    static String tagFor(ResourceLocation faction) {
        // Flattening loses information: ':', '/' and '_' all become '_'. ambush:piglin/brute gives
        // ambush_faction_ambush_piglin_brute, and my_mod:orc and my:mod_orc yield the same tag.
        return TAG_PREFIX + faction.toString().replace(':', '_').replace('/', '_').toLowerCase(Locale.ROOT);
    }

    /** Adds the faction tag to {@code mob}. Returns true iff the tag was newly added. */
    static boolean stamp(Mob mob, ResourceLocation faction) {
        if (mob == null || faction == null)
            return false;
        String tag = tagFor(faction);
        // Returning false for an existing tag is what stops apply from adding a second hostility
        // goal.
        if (mob.getTags().contains(tag))
            return false;
        mob.addTag(tag);
        return true;
    }

    /** Returns the faction a mob is stamped with, or null if none. Reverses
     *  {@link #tagFor}. */
    static ResourceLocation factionOf(Entity entity) {
        if (entity == null)
            return null;
        // The first faction tag wins. Later faction tags on the same entity are ignored.
        for (String tag : entity.getTags()) {
            if (!tag.startsWith(TAG_PREFIX))
                continue;
            String body = tag.substring(TAG_PREFIX.length());
            // The first underscore separates the namespace from the path,
            int split = body.indexOf('_');
            // The split must leave both a non-empty namespace and a non-empty path.
            if (split > 0 && split < body.length() - 1) {
                String ns = body.substring(0, split);
                String path = body.substring(split + 1);
                try {
                    ResourceLocation parsed = ResourceLocation.fromNamespaceAndPath(ns, path);
                    // unless that is undeclared and a declared faction, whose id holds underscores of its own, makes the tag.
                    if (!AmbushRuntime.factions().declared(parsed))
                        for (String declared : AmbushRuntime.factions().factionIds())
                            if (tag.equals(tagFor(ResourceLocation.parse(declared))))
                                return ResourceLocation.parse(declared);
                    return parsed;
                } catch (RuntimeException malformed) {
                    // A malformed tag ends the search with null rather than moving on to later
                    // tags.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Every faction this entity belongs to. A stamped body is exactly one; an
     * unstamped body resolves through the factions that claim its entity type.
     */
    static Set<ResourceLocation> factionsOf(Entity entity,
                                            FactionRegistry registry) {
        ResourceLocation stamped = factionOf(entity);
        // A stamp overrides any type-based claims.
        if (stamped != null)
            return Set.of(stamped);
        if (entity == null || registry == null)
            return Set.of();
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Set.copyOf returns an immutable set detached from the registry's map.
        return Set.copyOf(registry.claimsOf(type).keySet());
    }

    /** Stamps the faction tag and, when newly stamped, installs the hostility goal. */
    static void apply(Mob mob, ResourceLocation faction) {
        if (!stamp(mob, faction))
            return;
        // If installing the goal fails, only a debug line is logged. The tag stays stamped, and
        // stamp will refuse to add it again.
        try {
            ((MobGoalSelectorAccessor) mob).ambush$getGoalSelector().addGoal(
                    GOAL_PRIORITY,
                    new NearestAttackableTargetGoal<>(
                            mob,
                            Mob.class,
                            // Random interval between target scans.
                            10,
                            true,
                            false,
                            candidate -> hostile(mob, candidate)));
        } catch (RuntimeException | LinkageError skipped) {
            Ambush.debug("Faction mob goal unavailable: entity={} faction={}",
                    mob.getType().toShortString(), faction);
        }
    }

    /**
     * The predicate rereads both tags and the registry on every scan, so a reload changes
     * hostility without reinstalling goals. Only Mobs are ever picked, never players.
     */
    private static boolean hostile(Mob self, LivingEntity candidate) {
        if (!(candidate instanceof Mob other) || other == self || !other.isAlive() || other.isRemoved())
            return false;
        ResourceLocation mine = factionOf(self);
        FactionRegistry reg = AmbushRuntime.factions();
        if (mine == null || reg == null)
            return false;
        ResourceLocation theirs = factionOf(other);
        return theirs != null && reg.hostile(mine, theirs);
    }
}
