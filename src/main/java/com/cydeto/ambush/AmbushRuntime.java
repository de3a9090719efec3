/*
 * Ties the mod to the game bus and drives encounters from the events it receives. Player ticks,
 * kills and dimension changes collect due definitions; strike filters them by eligibility,
 * cooldown group and chance, picks one by weight, and spawn places its mobs and hands its actions
 * to runAction, which dispatches on the action type. Delayed actions go to the saved schedule and
 * short waits to the in-memory laterTasks, and serverTick drains both each tick along with
 * outcomes, temporary structures and invasions. Static entry points all reach the single INSTANCE,
 * whose server field is set only between server start and stop.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The mod's running part: the loaded datapack content, the triggers that strike players, the encounters they start
 * (mobs placed around the player, actions run through one action runner) and their outcomes. One instance lives for
 * the whole game; its reload listeners refill themselves on each datapack reload.
 */
final class AmbushRuntime {
    /**
     * Created when the class loads; every static entry point and event listener works through this
     * one object, so registries, raids and pending tasks are shared.
     */
    private static final AmbushRuntime INSTANCE = new AmbushRuntime();
    /**
     * Every encounter entity carries this tag; mobTick, the periodic retain sweep and clearAll
     * find encounter entities by it alone.
     */
    private static final String OWNED = "ambush_owned";
    /**
     * Passed to MobLifecycle.tick on every encounter mob's tick.
     */
    private static final int REINFORCEMENT_BUDGET = 4;

    private final FactionRegistry factions = new FactionRegistry();
    private final FactionSupportRegistry factionSupports = new FactionSupportRegistry();
    private final InvasionRegistry invasionProfiles = new InvasionRegistry();
    private final ArmorSetRegistry armorSets = new ArmorSetRegistry();
    private final NaturalAirshipCurveRegistry curves = new NaturalAirshipCurveRegistry();
    private final AmbushRegistry registry = new AmbushRegistry();
    private final EncounterOutcomeTracker outcomes = new EncounterOutcomeTracker();
    private final UnlockProgressTracker unlocks = new UnlockProgressTracker();
    /**
     * Built with the same registry objects that the reload listeners refill, so the scheduler
     * always sees the current datapack content.
     */
    private final NaturalAirshipScheduler natural = new NaturalAirshipScheduler(this, registry, factions, curves);
    /**
     * Holds the action types already warned about, so each unknown type is logged once; stopping
     * does not clear it.
     */
    private final Set<String> skippedActionTypes = new HashSet<>();
    /**
     * Short waits of effect actions; they are not saved, so a restart loses them, and stopping
     * clears them.
     */
    private final List<Later> laterTasks = new ArrayList<>();
    /**
     * The current stage action of each running raid, keyed by its _raid_id, so that endRaids can
     * cancel the raids of an ended encounter.
     */
    private final Map<String, JsonObject> raids = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    /**
     * Set on ServerStartingEvent and cleared in stopping; it is null outside a running server,
     * which admissionsPaused and endRaids check.
     */
    private MinecraftServer server;

    private AmbushRuntime() {
    }

    /** Joins the runtime to the game bus. */
    static void register() {
        // The reload listeners are added each time the server gathers them, in the order
        // addReloadListeners fixes.
        NeoForge.EVENT_BUS.addListener(AmbushRuntime::addReloadListeners);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> registerCommands(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, event -> INSTANCE.server = event.getServer());
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> {
            // Ship hooks are installed only when ship support is present at server start.
            if (!ShipIntegrationFacade.shipSupportPresent()) return;
            SableCompat.sanitizeBeforePhysics(event.getServer());
            SableSplitRebind.install(event.getServer());
        });
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            // Only server levels are ticked for ships; the event also fires for client levels.
            if (event.getLevel() instanceof ServerLevel level) SableCompat.tick(level);
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> INSTANCE.stopping());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> INSTANCE.serverTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) INSTANCE.playerTick(player);
        });
        // Fires for every entity; mobTick itself filters for encounter entities.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> INSTANCE.mobTick(event.getEntity()));
        // Listeners on one event run in registration order, so on a death the outcome tracker sees
        // it first, then kill reputation, then kill triggers, then invasion counting.
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> INSTANCE.death(event.getEntity()));
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            if (event.getSource().getEntity() instanceof ServerPlayer killer) FactionReputation.recordKill(killer, event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            if (event.getSource().getEntity() instanceof ServerPlayer killer) INSTANCE.playerKill(killer, event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) INSTANCE.changedDimension(player, event.getFrom().location().toString(), event.getTo().location().toString());
        });
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, event -> {
            if (event.getPlayer() instanceof ServerPlayer player) INSTANCE.blockBroken(player, event.getState(), event.getPos());
        });
        NeoForge.EVENT_BUS.addListener(LivingChangeTargetEvent.class, event -> {
            // Cancelling the change keeps the mob's previous target, so a faction mob never
            // switches onto a player its faction may not attack.
            if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player && !INSTANCE.mayTargetPlayer(event.getEntity(), player)) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, AmbushRuntime::startFactionCall);
        NeoForge.EVENT_BUS.addListener(LivingEntityUseItemEvent.Finish.class, event -> {
            // The call goes out only when the item's use finishes, after startFactionCall has
            // begun that use.
            if (event.getEntity() instanceof ServerPlayer player && FactionCallItems.isFactionCallItem(event.getItem()))
                FactionSupportService.tryCall(player, FactionCallItems.faction(event.getItem()));
        });
        NeoForge.EVENT_BUS.register(VanillaRaidTrigger.class);
        // A raid owner who logs out is removed from RaidAction's owners.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> RaidAction.removeOwner(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event ->
                event.setAmount(event.getAmount() + (float) MobLifecycle.extraDamage(event.getSource().getEntity())));
        NeoForge.EVENT_BUS.addListener(ProjectileImpactEvent.class, event -> ShipDestructionCredit.projectileImpact(event.getProjectile(), event.getRayTraceResult()));
        // Invasions: deaths count kills and lives, a respawned defender is spared during the grace, an ended invasion's mobs stay out.
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            if (event.getEntity().level() instanceof ServerLevel level) AmbushInvasionState.get(level.getServer()).death(event.getEntity(), event.getSource());
        });
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            // During an invasion's grace the player takes no damage at all.
            if (event.getEntity() instanceof ServerPlayer player && AmbushInvasionState.get(player.server).grace(player)) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            // A cancelled join keeps the entity out of the level.
            if (event.getLevel() instanceof ServerLevel level && AmbushInvasionState.get(level.getServer()).rejectEndedEntity(event.getEntity())) event.setCanceled(true);
        });
    }

    /** Factions first, then what names them; ship profiles before the definitions that resolve them. */
    static void addReloadListeners(AddReloadListenerEvent event) {
        event.addListener(INSTANCE.factions);
        event.addListener(INSTANCE.factionSupports);
        event.addListener(INSTANCE.invasionProfiles);
        event.addListener(INSTANCE.armorSets);
        event.addListener(INSTANCE.curves);
        // The cast makes the method reference a ResourceManagerReloadListener that addListener
        // accepts; it runs after the curves and before the definitions.
        event.addListener((ResourceManagerReloadListener) ShipActionProfileRegistry::reload);
        event.addListener(INSTANCE.registry);
    }

    static AmbushRegistry registry() {
        return INSTANCE.registry;
    }

    static FactionRegistry factions() {
        return INSTANCE.factions;
    }

    static FactionSupportRegistry factionSupports() {
        return INSTANCE.factionSupports;
    }

    static InvasionRegistry invasionProfiles() {
        return INSTANCE.invasionProfiles;
    }

    static ArmorSetRegistry armorSets() {
        return INSTANCE.armorSets;
    }

    static boolean debugEnabled() {
        return Ambush.debugLogging();
    }

    static void debugLog(String format, Object... args) {
        Ambush.debug(format, args);
    }

    /** New ships and damage credit wait while a clear-all is still removing ships. */
    static boolean admissionsPaused() {
        // False before the server starts and after it stops, since there is then no server to ask.
        return INSTANCE.server != null && SableCompat.cleanupPending(INSTANCE.server);
    }

    /** Runs a definition for the player now, without its trigger roll; an id without a namespace means ambush:. */
    static boolean triggerChained(ServerPlayer player, String ambushId, boolean forceActions) {
        // For example raider becomes ambush:raider, while mymod:raider is used as is; the
        // definition spawns directly, with no eligibility, unlock, roll or cooldown.
        AmbushDefinition definition = INSTANCE.registry.find(ambushId.indexOf(':') < 0 ? "ambush:" + ambushId : ambushId);
        return definition != null && INSTANCE.spawn(player, definition, forceActions);
    }

    /** Marks a definition unlocked for the player, as completed unlock progress does. */
    static void grantUnlock(ServerPlayer player, String ambushId) {
        AmbushState state = AmbushState.get(player.server);
        // Stamps the unlock with the overworld game time and saves at once.
        state.unlockedAt(player.getUUID()).put(ambushId, player.server.overworld().getGameTime());
        state.saveState();
    }

    /** Runs one action of any top-level type at a world origin. */
    static void runActionAt(ServerPlayer player, JsonObject action, Vec3 origin) {
        INSTANCE.runAction(player, action, origin);
    }

    // ---- eligibility ------------------------------------------------------------------------------------------------

    /** The definition's switch, difficulty, place, time and conditions, without its unlock gate or roll. */
    boolean baseEligible(ServerPlayer player, AmbushDefinition definition) {
        AmbushState state = AmbushState.get(player.server);
        // The checks run in this order and stop at the first failure: the spawning switch,
        // peaceful difficulty, the player conditions, then the structure conditions.
        if (!state.spawningEnabled(definition.id())) return false;
        if (player.level().getDifficulty() == Difficulty.PEACEFUL && !definition.allowsPeaceful()) return false;
        if (!ActionConditions.matches(player, definition.raw())) return false;
        return StructureConditions.holds(player, definition.raw());
    }

    /** An unlock's activation: immediate, on entering or leaving its structures, or while its conditions hold or not. */
    boolean unlockActivationMatches(ServerPlayer player, JsonObject activation) {
        // A missing type means immediate, and an unrecognised type also falls through to true.
        String type = activation.has("type") ? activation.get("type").getAsString() : "immediate";
        return switch (type) {
            case "enter_structure" -> StructureConditions.matches(player, activation);
            case "leave_structure" -> !StructureConditions.matches(player, activation);
            case "conditions_met" -> ActionConditions.matches(player, activation);
            case "conditions_clear" -> !ActionConditions.matches(player, activation);
            default -> true;
        };
    }

    /** A definition with an {@code unlock} strikes only once unlocked, activated, and past its activation delay. */
    private boolean unlockEligible(ServerPlayer player, AmbushDefinition definition, long now) {
        if (!definition.raw().has("unlock")) return true;
        AmbushState state = AmbushState.get(player.server);
        UUID id = player.getUUID();
        // A non-repeatable unlock that was already completed, or one never granted, blocks the
        // definition.
        if (state.completedUnlocks(id).contains(definition.id()) || !state.unlockedAt(id).containsKey(definition.id())) return false;
        JsonObject unlock = definition.raw().getAsJsonObject("unlock");
        // A missing activation behaves as an empty one, which unlockActivationMatches treats as
        // immediate.
        JsonObject activation = unlock.has("activation") ? unlock.getAsJsonObject("activation") : new JsonObject();
        // When activation stops matching, the stored start time is kept, so the delay does not
        // restart.
        if (!unlockActivationMatches(player, activation)) return false;
        Long startedAt = state.unlockActivatedAt(id).get(definition.id());
        // The first tick on which activation holds starts the delay, and that time is saved.
        if (startedAt == null) {
            startedAt = now;
            state.unlockActivatedAt(id).put(definition.id(), now);
            state.saveState();
        }
        // For example, with delay_ticks 200 and activation first holding at tick 1000, the
        // definition becomes eligible from tick 1200.
        return now >= startedAt + (activation.has("delay_ticks") ? activation.get("delay_ticks").getAsLong() : 0L);
    }

    private void completeUnlockAfterSuccess(AmbushState state, ServerPlayer player, AmbushDefinition definition) {
        if (!definition.raw().has("unlock")) return;
        JsonObject unlock = definition.raw().getAsJsonObject("unlock");
        // consume_on_success defaults to true: only an explicit false keeps the unlock in place
        // after a strike.
        if (unlock.has("consume_on_success") && !unlock.get("consume_on_success").getAsBoolean()) return;
        UUID id = player.getUUID();
        // The grant, activation time and entity requirements are cleared, so the unlock must be
        // earned again before another strike.
        state.unlockedAt(id).remove(definition.id());
        state.unlockActivatedAt(id).remove(definition.id());
        state.unlockEntityRequirements(id).remove(definition.id());
        // A repeatable unlock also loses its progress and window so it can start over; otherwise
        // it is recorded as completed, which unlockEligible refuses from then on.
        if (unlock.has("repeatable") && unlock.get("repeatable").getAsBoolean()) {
            state.unlockProgress(id).remove(definition.id());
            state.unlockWindowStarts(id).remove(definition.id());
        } else {
            state.completedUnlocks(id).add(definition.id());
        }
    }

    // ---- triggers ---------------------------------------------------------------------------------------------------

    private void playerTick(ServerPlayer player) {
        // One clock, the overworld game time, is used for every dimension and every player.
        long now = player.server.overworld().getGameTime();
        natural.tickPlayer(player);
        // Unlock progress is sampled once every 20 ticks, and all players sample on the same
        // ticks.
        if (now % 20 == 0) unlocks.sample(player, registry, AmbushState.get(player.server), now);
        List<AmbushDefinition> due = new ArrayList<>();
        for (AmbushDefinition definition : registry.all())
            if (!NaturalAirshipScheduler.managed(definition) && now % Math.max(1, definition.interval()) == 0 && polledTriggerHolds(player, definition))
                due.add(definition);
        if (!due.isEmpty()) strike(player, due, now);
    }

    /** The triggers checked every {@code check_every_ticks}: interval, structure (inside one of them), block_active. */
    private boolean polledTriggerHolds(ServerPlayer player, AmbushDefinition definition) {
        // Any other trigger, such as kill or portal, never comes due from polling.
        return switch (definition.trigger()) {
            case "interval" -> true;
            case "structure" -> StructureConditions.matches(player, definition.raw());
            case "block_active" -> activeBlockNear(player, definition);
            default -> false;
        };
    }

    /** {@code block_active}: a block of {@code conditions.active_blocks} lies within the wave's radius of the player. */
    private static boolean activeBlockNear(ServerPlayer player, AmbushDefinition definition) {
        // Block ids are resolved on each call; an id that does not parse or is not registered is
        // skipped, and with no blocks left the loop ends at once.
        Set<Block> blocks = new HashSet<>();
        for (String id : definition.activeBlocks()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location != null) BuiltInRegistries.BLOCK.getOptional(location).ifPresent(blocks::add);
        }
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        int radius = definition.radius();
        // Scans a sphere within (2r+1)^3 positions and skips layers outside the build height; with
        // radius 2 the offset (1,1,1) counts since 3 ≤ 4, but (2,1,0) does not since 5 > 4.
        for (int dy = -radius; dy <= radius && !blocks.isEmpty(); dy++) {
            if (level.isOutsideBuildHeight(center.offset(0, dy, 0))) continue;
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++)
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && blocks.contains(level.getBlockState(center.offset(dx, dy, dz)).getBlock())) return true;
        }
        return false;
    }

    /** A kill by the player: unlock progress, then each {@code kill} definition once {@code kill_count} kills (of {@code kill_entity}) add up. */
    private void playerKill(ServerPlayer killer, LivingEntity victim) {
        long now = killer.server.overworld().getGameTime();
        AmbushState state = AmbushState.get(killer.server);
        unlocks.recordKill(killer, victim, registry, state, now);
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        List<AmbushDefinition> due = new ArrayList<>();
        for (AmbushDefinition definition : withTrigger("kill")) {
            JsonObject raw = definition.raw();
            // Kills of other entity types neither count nor fire; an unparseable kill_entity
            // matches nothing.
            if (raw.has("kill_entity") && !type.equals(ResourceLocation.tryParse(raw.get("kill_entity").getAsString()))) continue;
            String counter = "kill:" + definition.id();
            // merge returns the new count, and below kill_count the count is kept: with kill_count
            // 3 the first two kills store 1 and 2, and the third reaches 3, clears the counter and
            // marks the definition due.
            if (state.counters(killer.getUUID()).merge(counter, 1, Integer::sum) < AmbushDefinition.i(raw, "kill_count", 1)) continue;
            // The counter resets as soon as the definition is due, even if strike then finds it
            // ineligible or it loses the roll.
            state.counters(killer.getUUID()).remove(counter);
            due.add(definition);
        }
        // Saved even when nothing is due, since the counters may have changed.
        state.saveState();
        if (!due.isEmpty()) strike(killer, due, now);
    }

    /** A dimension change: unlock progress, then the {@code portal} definitions. */
    private void changedDimension(ServerPlayer player, String from, String to) {
        long now = player.server.overworld().getGameTime();
        // Every portal definition is due on any dimension change; where the player went is left to
        // each definition's conditions.
        unlocks.recordPortalUse(player, from, to, registry, AmbushState.get(player.server), now);
        List<AmbushDefinition> due = withTrigger("portal");
        if (!due.isEmpty()) strike(player, due, now);
    }

    private void blockBroken(ServerPlayer player, BlockState before, BlockPos pos) {
        // Block breaks feed ship credit and unlock progress but strike nothing.
        ShipDestructionCredit.observe(player.serverLevel(), player, pos);
        unlocks.recordBlockBreak(player, before, pos, registry, AmbushState.get(player.server), player.server.overworld().getGameTime());
    }

    private List<AmbushDefinition> withTrigger(String trigger) {
        List<AmbushDefinition> found = new ArrayList<>();
        for (AmbushDefinition definition : registry.all()) if (definition.trigger().equals(trigger)) found.add(definition);
        return found;
    }

    /** Rolls each due definition that the player meets and whose cooldown group is free, then spawns one by weight. */
    private boolean strike(ServerPlayer player, List<AmbushDefinition> due, long now) {
        AmbushState state = AmbushState.get(player.server);
        UUID id = player.getUUID();
        List<AmbushDefinition> winners = new ArrayList<>();
        for (AmbushDefinition definition : due) {
            // Eligibility comes before the cooldown and the chance, so an ineligible definition
            // never records a failed roll.
            if (!baseEligible(player, definition) || !unlockEligible(player, definition, now)) continue;
            // A cooldown group holds the tick until which its definitions are blocked; a group
            // never used reads as 0 and is free.
            if (state.cooldowns(id).getOrDefault(definition.cooldownGroup(), 0L) > now) continue;
            int failures = state.chanceFailures(id).getOrDefault(definition.id(), 0);
            boolean happenedBefore = state.counters(id).containsKey("spawns:" + definition.id());
            // The chance is a percentage from the definition's chance policy, given the failures
            // so far and whether the definition has spawned before.
            double chance = definition.chancePolicy().current(failures, happenedBefore);
            // nextDouble() × 100 < chance, so a chance of 25 wins about one roll in four, 100 or
            // more always wins, and 0 never does unless the player's always flag is set.
            if (state.always(id) || random.nextDouble() * 100.0 < chance) {
                winners.add(definition);
            } else {
                // A lost roll adds one failure for that definition and saves, and the policy
                // receives that count on the next roll.
                state.chanceFailures(id).put(definition.id(), failures + 1);
                state.saveState();
            }
        }
        if (winners.isEmpty()) return false;
        double[] weights = new double[winners.size()];
        for (int index = 0; index < weights.length; index++) weights[index] = UnlockProgressTracker.effectiveWeight(winners.get(index), state, id);
        // Only one winner spawns per strike; the others keep their failure counts unchanged, and a
        // result below 0 from chooseIndex spawns nothing.
        int picked = WeightedSelection.chooseIndex(weights, random.nextDouble());
        if (picked < 0) return false;
        AmbushDefinition definition = winners.get(picked);
        // The first-attempt counter grows before spawning, whether or not the spawn succeeds.
        state.counters(id).merge("unlock:first_attempt:" + definition.id(), 1, Integer::sum);
        boolean spawned = spawn(player, definition, false);
        if (spawned) {
            // cooldown() times 20 ticks, divided by the natural rate: a cooldown of 300 with
            // multiplier 2 gives round(6000 / 2) = 3000 ticks.
            long cooldown = Math.round(definition.cooldown() * 20L / state.naturalRateMultiplier());
            state.cooldowns(id).put(definition.cooldownGroup(), now + cooldown);
            state.counters(id).merge("spawns:" + definition.id(), 1, Integer::sum);
            // Failures reset only when the policy asks for it.
            if (definition.chancePolicy().resetOnSuccess()) state.chanceFailures(id).remove(definition.id());
            completeUnlockAfterSuccess(state, player, definition);
        }
        state.saveState();
        return spawned;
    }

    /** A {@code vanilla_raid_wave} definition's eligibility: an interval strike's, without the roll. */
    static boolean raidEligible(ServerPlayer player, AmbushDefinition definition) {
        long now = player.server.overworld().getGameTime();
        // The cooldown test matches strike's: the group is free once its stored tick is at or
        // before now.
        return INSTANCE.baseEligible(player, definition) && INSTANCE.unlockEligible(player, definition, now)
                && AmbushState.get(player.server).cooldowns(player.getUUID()).getOrDefault(definition.cooldownGroup(), 0L) <= now;
    }

    /** Spawns a {@code vanilla_raid_wave} definition for the player, and keeps its cooldown and counts as a won roll does. */
    static boolean triggerRaid(ServerPlayer player, AmbushDefinition definition) {
        if (!INSTANCE.spawn(player, definition, false)) return false;
        AmbushState state = AmbushState.get(player.server);
        UUID id = player.getUUID();
        // Unlike strike, this cooldown is not divided by the natural rate multiplier, and neither
        // chance failures nor the first-attempt counter are touched.
        state.cooldowns(id).put(definition.cooldownGroup(), player.server.overworld().getGameTime() + definition.cooldown() * 20L);
        state.counters(id).merge("spawns:" + definition.id(), 1, Integer::sum);
        INSTANCE.completeUnlockAfterSuccess(state, player, definition);
        state.saveState();
        return true;
    }

    // ---- the encounter ----------------------------------------------------------------------------------------------

    /** Spawns the definition's wave, effects, sounds and actions around the player, and follows its outcome. */
    boolean spawn(ServerPlayer player, AmbushDefinition definition, boolean forceActions) {
        ServerLevel level = player.serverLevel();
        JsonObject raw = definition.raw();
        // A fresh encounter id for each spawn ties this encounter's mobs, actions and outcome
        // together.
        UUID encounter = UUID.randomUUID();
        JsonObject wave = raw.has("wave") ? raw.getAsJsonObject("wave") : new JsonObject();
        double radius = definition.radius();
        // The wave's inner radius defaults to the smaller of 40 and the outer radius, so with a
        // radius of 24 every mob is placed exactly 24 away.
        double minimum = AmbushDefinition.d(wave, "minimum_radius", Math.min(40.0, radius));
        // Placement attempts are capped by the server config.
        int attempts = Math.min(definition.attempts(), AmbushSafetyConfig.MAX_PLACEMENT_ATTEMPTS_PER_ENTITY.get());
        Set<UUID> mobs = new HashSet<>();
        for (SpawnSpec spec : definition.spawns()) {
            // Rolls a count from minCount to maxCount inclusive: min 2 and max 4 give 2 +
            // nextInt(3), so 2, 3 or 4; a max not above min yields min.
            int count = spec.minCount() + (spec.maxCount() > spec.minCount() ? random.nextInt(spec.maxCount() - spec.minCount() + 1) : 0);
            // MAX_ENTITIES caps the mobs in the mobs set across all specs; riders are never added
            // to the set, so they do not count.
            for (int index = 0; index < count && mobs.size() < AmbushSafetyConfig.MAX_ENTITIES.get(); index++) {
                Vec3 spot = findSpot(level, player, player.position(), minimum, radius, attempts, spec.placement(),
                        spec.raw().has("avoid_line_of_sight") && spec.raw().get("avoid_line_of_sight").getAsBoolean());
                // A mob without a spot is skipped, not retried.
                if (spot == null) {
                    Ambush.debug("No spot for a {} of {} after {} attempts", spec.raw().get("entity"), definition.id(), attempts);
                    continue;
                }
                Entity mob = spawnMob(level, player, spec.raw(), spot, encounter, raw);
                if (mob != null) mobs.add(mob.getUUID());
            }
        }
        int actions = 0;
        Set<UUID> ships = new HashSet<>();
        ResourceLocation gift = giftFaction(definition.id());
        if (raw.has("actions")) {
            for (JsonElement element : raw.getAsJsonArray("actions")) {
                // Each action is a deep copy, so resolving encounter ids in it leaves the
                // definition's JSON unchanged for later strikes.
                JsonObject action = element.getAsJsonObject().deepCopy();
                EncounterIds.resolve(action, encounter);
                // Undelayed ship actions go straight to SableCompat with forceActions, and their
                // ship ids are collected for the outcome; a delayed ship action goes through
                // runAction and is scheduled instead.
                if (shipAction(action) && delayTicks(action) == 0) {
                    // Ships of a faction's alliance gift are marked with that faction.
                    if (gift != null) action.addProperty("_ambush_alliance_gift_faction", gift.toString());
                    int queued = SableCompat.apply(player, action, forceActions);
                    if (queued > 0) ships.add(SableCompat.structureActionId(player, action));
                    if (queued > 0) ships.addAll(shipsOf(player.server, EncounterIds.read(action)));
                    actions += queued;
                } else {
                    actions += runAction(player, action, player.position());
                }
            }
        }
        ships.remove(null);
        // An encounter that placed no mob and started no action returns false before any effect,
        // sound or outcome, so strike sets no cooldown for it.
        if (mobs.isEmpty() && actions == 0) return false;
        for (String effect : definition.effects()) {
            // Each effect lasts 200 ticks at amplifier 0; an unknown effect id is skipped, while a
            // malformed one throws from ResourceLocation.parse.
            BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(effect))
                    .ifPresent(holder -> player.addEffect(new MobEffectInstance(holder, 200, 0)));
        }
        for (String sound : definition.sounds()) {
            BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.parse(sound)).ifPresent(event ->
                    level.playSound(null, player.getX(), player.getY(), player.getZ(), event, SoundSource.HOSTILE, 1.0F, 1.0F));
        }
        // The outcome tracker takes the mob and ship ids from here; its tick later reports the
        // encounter as ended.
        outcomes.begin(encounter, player, definition, mobs, ships, level.getGameTime());
        Ambush.LOGGER.info("Ambush {} struck {}: {} mobs, {} actions", definition.id(), player.getGameProfile().getName(), mobs.size(), actions);
        return true;
    }

    /** A ship action: a {@code sable_} ship or formation, or a {@code skirmish} of them. */
    private static boolean shipAction(JsonObject action) {
        // A missing type reads as empty and is not a ship action.
        String type = AmbushDefinition.s(action, "type", "");
        return type.startsWith("sable_") || type.equals("skirmish");
    }

    /** The ships of an encounter (all members of its formations and skirmishes). */
    private static Set<UUID> shipsOf(MinecraftServer server, UUID encounter) {
        Set<UUID> ships = new HashSet<>();
        // Collects the journal entries whose encounter matches; a null encounter finds none.
        for (ShipRecord ship : ShipOperationJournal.get(server).entries()) if (encounter != null && encounter.equals(ship.encounterInstanceId)) ships.add(ship.actionId);
        return ships;
    }

    /** The faction whose alliance gift this definition is, or null; its ships are then that faction's gift. */
    private ResourceLocation giftFaction(String id) {
        // The first support whose giftAmbush matches the id wins, in the order factionIds gives.
        for (ResourceLocation faction : factionSupports.factionIds())
            if (factionSupports.definition(faction).map(support -> support.giftAmbush().toString().equals(id)).orElse(false)) return faction;
        return null;
    }

    /** A ship fell under its destroyed_cleanup_percent: its credit, reputation and destroyed_rewards, before its cleanup. */
    static void shipDestroyed(MinecraftServer server, ShipRecord ship) {
        INSTANCE.outcomes.recordShipDestroyed(server, ship);
    }

    /**
     * An invasion's prepared definition at its site: its wave groups between the wave's radii around the anchor, its
     * actions at the anchor; no unlock, roll or cooldown, and no outcome of its own (the invasion follows its mobs).
     * True when anything started.
     */
    static boolean spawnInvasion(ServerPlayer player, AmbushDefinition definition, Vec3 anchor) {
        ServerLevel level = player.serverLevel();
        JsonObject raw = definition.raw();
        JsonObject wave = raw.has("wave") ? raw.getAsJsonObject("wave") : new JsonObject();
        // Same inner-radius default and attempt cap as spawn, but mobs are placed around the
        // anchor and never with the sight check.
        double minimum = AmbushDefinition.d(wave, "minimum_radius", Math.min(40.0, definition.radius()));
        int attempts = Math.min(definition.attempts(), AmbushSafetyConfig.MAX_PLACEMENT_ATTEMPTS_PER_ENTITY.get());
        UUID encounter = UUID.randomUUID();
        int started = 0;
        for (SpawnSpec spec : definition.spawns()) {
            int count = spec.minCount() + (spec.maxCount() > spec.minCount() ? INSTANCE.random.nextInt(spec.maxCount() - spec.minCount() + 1) : 0);
            // started counts only mobs while the cap is tested; the action counts are added
            // afterwards.
            for (int index = 0; index < count && started < AmbushSafetyConfig.MAX_ENTITIES.get(); index++) {
                Vec3 spot = findSpot(level, player, anchor, minimum, definition.radius(), attempts, spec.placement(), false);
                if (spot != null && INSTANCE.spawnMob(level, player, spec.raw(), spot, encounter, raw) != null) started++;
            }
        }
        if (raw.has("actions")) for (JsonElement element : raw.getAsJsonArray("actions"))
            started += INSTANCE.runAction(player, element.getAsJsonObject().deepCopy(), anchor);
        return started > 0;
    }

    /**
     * A spot between the minimum radius and the radius around the center, in up to {@code attempts} tries: on solid
     * ground (land), in water, or above the ground (air); with {@code avoidSight}, out of the player's sight.
     */
    static Vec3 findSpot(ServerLevel level, ServerPlayer player, Vec3 center, double minimum, double radius, int attempts, String placement, boolean avoidSight) {
        RandomSource random = level.getRandom();
        // Each attempt picks a random angle and a distance uniform between minimum and radius; a
        // radius below the minimum always uses the minimum.
        for (int attempt = 0; attempt < attempts; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = minimum + random.nextDouble() * Math.max(0.0, radius - minimum);
            int x = (int) Math.floor(center.x + Math.cos(angle) * distance);
            int z = (int) Math.floor(center.z + Math.sin(angle) * distance);
            // The heightmap gives the first free block above the surface, so ground - 1 is the top
            // surface block, which is tested for fluid.
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            boolean water = !level.getFluidState(new BlockPos(x, ground - 1, z)).isEmpty();
            Vec3 spot = switch (placement) {
                // water puts the mob in the surface water block, air 8 to 23 blocks above the
                // ground, and any other placement on dry ground, rejecting water.
                case "water" -> water ? new Vec3(x + 0.5, ground - 1, z + 0.5) : null;
                case "air" -> new Vec3(x + 0.5, ground + 8 + random.nextInt(16), z + 0.5);
                default -> water ? null : new Vec3(x + 0.5, ground, z + 0.5);
            };
            // Except for water placement, the block above the spot must also be empty.
            if (spot == null || !level.isEmptyBlock(BlockPos.containing(spot).above()) && !placement.equals("water")) continue;
            // The ray runs from the player's eyes to 1.5 blocks above the spot; a MISS means
            // nothing blocks it, so the spot is visible and rejected.
            if (avoidSight && level.clip(new ClipContext(player.getEyePosition(), spot.add(0, 1.5, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) continue;
            return spot;
        }
        // Null once all attempts fail, or at once when attempts is 0 or less.
        return null;
    }

    /**
     * One mob of a spec at a spot, not yet in the level: its entity (or a weighted choice), lifecycle, presentation,
     * equipment and faction, tagged as an encounter mob of the owner and the action.
     */
    static Entity prepareMob(ServerLevel level, JsonObject spec, Vec3 spot, UUID ownerId, UUID actionId, ResourceLocation faction) {
        // EntityTypeSelection chooses the entity id, offered only candidates whose mod is loaded
        // and whose id is a registered entity type.
        String entityId = EntityTypeSelection.select(spec, level.getRandom().nextDouble(), mod -> ModList.get().isLoaded(mod),
                id -> ResourceLocation.tryParse(id) != null && BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(id)));
        ResourceLocation typeId = ResourceLocation.tryParse(entityId);
        EntityType<?> type = typeId == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null);
        Entity entity = type == null ? null : type.create(level);
        // An unparseable, unregistered or uncreatable type is logged and yields null.
        if (entity == null) {
            Ambush.LOGGER.warn("Encounter spec names an entity that can't be created: {}", entityId);
            return null;
        }
        entity.moveTo(spot.x, spot.y, spot.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        entity.addTag(OWNED);
        // The owner tag keeps the dashed UUID, which owner parses back; the action tag drops the
        // dashes, which undashed restores.
        entity.addTag("ambush_owner_" + ownerId);
        entity.addTag("ambush_action_" + actionId.toString().replace("-", ""));
        // friendly_fire defaults to allowed; only an explicit false adds the tag.
        if (spec.has("friendly_fire") && !spec.get("friendly_fire").getAsBoolean()) entity.addTag("ambush_no_friendly_fire");
        for (String tag : AmbushDefinition.strings(spec, "tags")) entity.addTag(tag);
        MobLifecycle.applySpawn(entity, spec, level.getServer());
        MobPresentation.apply(entity, spec);
        // Equipment and faction apply only to Mob instances; other entities still get lifecycle
        // and presentation.
        if (entity instanceof Mob mob) {
            MobEquipment.apply(mob, spec, INSTANCE.armorSets, level.getRandom());
            if (faction != null) FactionMobs.apply(mob, faction);
        }
        return entity;
    }

    /** One mob of a spec, set up and tagged as an encounter mob of the player; its passengers ride it. */
    Entity spawnMob(ServerLevel level, ServerPlayer player, JsonObject spec, Vec3 spot, UUID actionId, JsonObject definition) {
        ResourceLocation faction = faction(spec, definition);
        Entity entity = prepareMob(level, spec, spot, player.getUUID(), actionId, faction);
        if (entity == null) return null;
        if (entity instanceof Mob mob) {
            // persistent defaults to true, so the mob does not despawn unless the spec sets it to
            // false.
            if (!spec.has("persistent") || spec.get("persistent").getAsBoolean()) mob.setPersistenceRequired();
            // A mob without a faction always targets the player; a faction mob does only when its
            // faction may attack the player.
            if (faction == null || factions.mayAttackPlayer(player, faction)) mob.setTarget(player);
        }
        // prepare runs before the entity is added, and afterSpawn only once the level has accepted
        // it.
        SpawnAnimation.prepare(level, player, entity, spec);
        // A refused entity returns null, and its passengers are then not spawned.
        if (!level.addFreshEntity(entity)) return null;
        SpawnAnimation.afterSpawn(level, entity);
        MobEquipment.playSpawnSound(entity, spec);
        if (spec.has("passengers")) {
            for (JsonElement passenger : spec.getAsJsonArray("passengers")) {
                // Passengers are spawned recursively at the same spot with the same encounter and
                // definition, so they take the definition's default faction unless their own spec
                // names one; a rider that fails is skipped.
                Entity rider = spawnMob(level, player, passenger.getAsJsonObject(), spot, actionId, definition);
                if (rider != null) rider.startRiding(entity);
            }
        }
        return entity;
    }

    /** The spec's own faction, else the definition's default, else the faction marked default for unassigned actions. */
    private ResourceLocation faction(JsonObject spec, JsonObject definition) {
        if (spec.has("faction")) return FactionDefinition.parseId(spec.get("faction").getAsString());
        if (definition.has("default_faction")) return FactionDefinition.parseId(definition.get("default_faction").getAsString());
        return factions.defaultIdentity().faction();
    }

    /** A faction mob takes a player as its target only as {@link FactionRegistry#mayAttackPlayer} allows. */
    private boolean mayTargetPlayer(LivingEntity mob, ServerPlayer player) {
        ResourceLocation faction = FactionMobs.factionOf(mob);
        return faction == null || factions.mayAttackPlayer(player, faction);
    }

    // ---- the action runner ------------------------------------------------------------------------------------------

    /** Runs one action at an origin; returns how many things it started. A type not run yet is logged once. */
    int runAction(ServerPlayer player, JsonObject action, Vec3 origin) {
        String type = action.has("type") ? action.get("type").getAsString() : "";
        // The delay check comes first, so any type, ship actions included, can be delayed; a
        // queued action counts as one.
        if (delayTicks(action) > 0) return schedule(player, action, origin, delayTicks(action)) ? 1 : 0;
        if (shipAction(action)) return SableCompat.apply(player, action, false);
        if (type.equals("ambush")) return runReference(player, action);
        if (type.equals("inline_ambush")) return runInline(player, action);
        if (type.equals("micro_structure")) return MicroStructureAction.run(this, player, action, origin);
        if (type.equals("raid")) return raid(player, action);
        if (type.equals("sound")) return playSound(player, action, origin);
        if (type.equals("fog")) return sendFog(player, action);
        if (type.equals("fireworks")) return launchFireworks(player.serverLevel(), origin, action);
        // The suffix tests catch both forms: arrow_rain and directional_arrow_rain end in _rain,
        // entity_wave and directional_entity_wave end in entity_wave.
        if (type.endsWith("_rain")) return rain(player, action, origin);
        if (type.endsWith("entity_wave")) return entityWave(player, action, origin);
        if (type.equals("conditional_spawn")) return conditionalSpawn(player, action, origin);
        if (type.equals("structure")) return placeStructure(player, action, origin);
        if (type.equals("block_platform")) return placePlatform(player, action, origin);
        if (type.equals("particle")) return ParticleBurstAction.spawn(player.serverLevel(), origin, action);
        // Set.add is false for a type already seen, so each unknown type warns once; a missing
        // type counts as the empty string.
        if (skippedActionTypes.add(type)) Ambush.LOGGER.warn("Action type {} is not run by this version; skipped", type);
        return 0;
    }

    // ---- raids ------------------------------------------------------------------------------------------------------

    /**
     * {@code raid}: a stage of {@link RaidAction}, which comes back through {@link #continueRaid}. On the first one its
     * groups take on its encounter, faction and {@code approach_effects}; a raid that ended (its stage gone) stays over.
     */
    private int raid(ServerPlayer player, JsonObject action) {
        if (action.has("_raid_id") && !action.has("_raid_stage")) return 0;
        // Only on a raid's first call, before it has a _raid_id, are the groups of each wave given
        // the action's encounter, its faction as default_faction and its approach_effects; these
        // writes go into the action itself.
        if (!action.has("_raid_id") && action.has("waves")) {
            for (JsonElement wave : action.getAsJsonArray("waves")) {
                for (JsonElement element : wave.getAsJsonObject().getAsJsonArray("groups")) {
                    JsonObject group = element.getAsJsonObject();
                    EncounterIds.inherit(action, group);
                    if (action.has("faction")) group.add("default_faction", action.get("faction").deepCopy());
                    if (action.has("approach_effects")) group.add("approach_effects", action.get("approach_effects").deepCopy());
                }
            }
        }
        // After RaidAction.tick, a raid that still has a stage is remembered under its id,
        // replacing the previous stage, and one whose stage is gone is forgotten.
        int started = RaidAction.tick(player, action);
        if (action.has("_raid_stage")) raids.put(action.get("_raid_id").getAsString(), action);
        else if (action.has("_raid_id")) raids.remove(action.get("_raid_id").getAsString());
        return started;
    }

    /** Queues the raid action itself (its stage in its {@code _raid_*} keys) to run again after the delay; a full schedule ends it. */
    static void continueRaid(ServerPlayer player, JsonObject action, long delay) {
        // The raid action is queued as it is, at the player's current position; false from add
        // means the schedule is full.
        if (AmbushScheduleState.get(player.server).add(player.getUUID(), action, player.position(), player.server.overworld().getGameTime() + delay)) return;
        Ambush.LOGGER.warn("The schedule is full: the raid of {} ends", player.getGameProfile().getName());
        RaidAction.cancel(action);
    }

    /**
     * One raid group: its {@code spawns} placed as the ground wave's are, between {@code min_radius} and {@code radius}
     * of the player, each mob (and rider) tagged with both tags; its {@code approach_effects} play where the group
     * stands. Returns one origin per mob.
     */
    static List<Vec3> spawnRaidGroup(ServerPlayer player, JsonObject group, String sourceTag, String waveTag) {
        ServerLevel level = player.serverLevel();
        // Defaults: radius 56, min_radius the smaller of 40 and the radius, 16 attempts capped by
        // the config; the group's encounter id is ensured once for all its mobs.
        double radius = AmbushDefinition.d(group, "radius", 56.0);
        double minimum = AmbushDefinition.d(group, "min_radius", Math.min(40.0, radius));
        int attempts = Math.min(AmbushDefinition.i(group, "attempts", 16), AmbushSafetyConfig.MAX_PLACEMENT_ATTEMPTS_PER_ENTITY.get());
        UUID encounter = EncounterIds.ensure(group);
        List<Vec3> origins = new ArrayList<>();
        for (JsonElement element : group.getAsJsonArray("spawns")) {
            // Each spec is deep-copied before tagging, so the group's JSON keeps its own tags.
            JsonObject spec = tagged(element.getAsJsonObject().deepCopy(), sourceTag, waveTag);
            for (int index = INSTANCE.count(spec); index > 0; index--) {
                Vec3 spot = findSpot(level, player, player.position(), minimum, radius, attempts, AmbushDefinition.s(spec, "placement", "land"),
                        spec.has("avoid_line_of_sight") && spec.get("avoid_line_of_sight").getAsBoolean());
                Entity mob = spot == null ? null : INSTANCE.spawnMob(level, player, spec, spot, encounter, group);
                if (mob == null) continue;
                origins.add(spot);
                // Each rider adds the same spot again, so the list has one entry per spawned
                // entity, riders included.
                for (Entity rider : mob.getPassengers()) origins.add(spot);
            }
        }
        // Approach effects play once, at the first spawned mob's spot, and only when something
        // spawned.
        if (group.has("approach_effects") && !origins.isEmpty()) INSTANCE.approach(level, group.getAsJsonObject("approach_effects"), origins.get(0));
        return origins;
    }

    /** The spec with the tags added to its {@code tags} and to its passengers'. */
    private static JsonObject tagged(JsonObject spec, String... tags) {
        JsonArray list = spec.has("tags") ? spec.getAsJsonArray("tags") : new JsonArray();
        // Mutates the given spec and recurses into every passenger, so riders carry the same raid
        // tags.
        for (String tag : tags) list.add(tag);
        spec.add("tags", list);
        if (spec.has("passengers")) for (JsonElement passenger : spec.getAsJsonArray("passengers")) tagged(passenger.getAsJsonObject(), tags);
        return spec;
    }

    /** A raid's {@code approach_effects} at a group: its sound to each player within {@code range}, a firework, particles. */
    private void approach(ServerLevel level, JsonObject effects, Vec3 at) {
        double range = AmbushDefinition.d(effects, "range", 300.0);
        if (effects.has("sound")) {
            JsonObject sound = effects.getAsJsonObject("sound");
            // Defaults to the raid horn; an unknown or malformed sound id plays nothing.
            ResourceLocation id = ResourceLocation.tryParse(AmbushDefinition.s(sound, "sound", "minecraft:event.raid.horn"));
            SoundEvent event = id == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
            // playNotifySound plays only for that one player; distances are compared squared, so
            // range 300 means 90000.
            for (ServerPlayer player : level.players())
                if (event != null && player.distanceToSqr(at.x, at.y, at.z) <= range * range)
                    player.playNotifySound(event, SoundSource.HOSTILE, (float) AmbushDefinition.d(sound, "volume", 1.0), (float) AmbushDefinition.d(sound, "pitch", 1.0));
        }
        if (effects.has("firework")) launchFireworks(level, at, effects.getAsJsonObject("firework"));
        if (effects.has("particle")) ParticleBurstAction.spawn(level, at, effects.getAsJsonObject("particle"));
    }

    /** The living mobs that carry a raid wave's tag in a dimension; -1 when there is no such level. */
    static int livingRaidMobs(MinecraftServer server, String dimensionId, String waveTag) {
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        ServerLevel level = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        // -1 tells an unknown or unloaded dimension apart from a dimension with no living wave
        // mobs.
        if (level == null) return -1;
        int living = 0;
        for (Entity entity : level.getAllEntities()) if (entity.isAlive() && entity.getTags().contains(waveTag)) living++;
        return living;
    }

    /** Cancels the running raids of an encounter that ended, or all of them for null. */
    private void endRaids(UUID encounter) {
        // Iterates a copy because entries are removed inside the loop; a null encounter cancels
        // every raid.
        for (JsonObject action : List.copyOf(raids.values())) {
            if (encounter != null && !encounter.equals(EncounterIds.read(action))) continue;
            RaidAction.cancel(action);
            raids.remove(action.get("_raid_id").getAsString());
            // The cancelled action can be the object continueRaid put in the schedule, so the
            // schedule is marked dirty to be saved.
            if (server != null) AmbushScheduleState.get(server).setDirty();
        }
    }

    // ---- chained and delayed actions --------------------------------------------------------------------------------

    /** An action's {@code after_ticks} (else {@code delay_ticks}): how long it waits in the schedule. */
    private static long delayTicks(JsonObject action) {
        // after_ticks wins when both are present; neither means 0, which runs now.
        return action.has("after_ticks") ? action.get("after_ticks").getAsLong() : action.has("delay_ticks") ? action.get("delay_ticks").getAsLong() : 0L;
    }

    /** Queues a copy of the action, without its delay, to run at the origin after the delay; false when the schedule is full. */
    private boolean schedule(ServerPlayer player, JsonObject action, Vec3 origin, long delay) {
        JsonObject copy = action.deepCopy();
        // Removing both delay keys keeps the copy from being scheduled again when runAction runs
        // it.
        copy.remove("after_ticks");
        copy.remove("delay_ticks");
        // Due at the overworld time plus the delay.
        boolean added = AmbushScheduleState.get(player.server).add(player.getUUID(), copy, origin, player.server.overworld().getGameTime() + delay);
        if (!added) Ambush.LOGGER.warn("The schedule is full: a {} action of {} was dropped", AmbushDefinition.s(action, "type", ""), player.getGameProfile().getName());
        return added;
    }

    /** Queues the faction's support ambush for the player after the delay, in the schedule; false when it is full. */
    static boolean scheduleFactionSupport(ServerPlayer player, ResourceLocation faction, ResourceLocation ambushId, int delay) {
        // A plain ambush reference, so runReference handles it when due: no chance or conditions,
        // forced actions, and a warning if it does not start.
        JsonObject action = new JsonObject();
        action.addProperty("type", "ambush");
        action.addProperty("ambush", ambushId.toString());
        Ambush.debug("Faction support of {} scheduled for {} in {} ticks", faction, player.getGameProfile().getName(), delay);
        return INSTANCE.schedule(player, action, player.position(), delay);
    }

    /** Right-clicking a faction call item (a horn, or an item with a faction_call) starts its use; the call goes out when the use finishes. */
    private static void startFactionCall(PlayerInteractEvent.RightClickItem event) {
        if (!FactionCallItems.isFactionCallItem(event.getItemStack())) return;
        event.getEntity().startUsingItem(event.getHand());
        // Cancelling with CONSUME stops the item's normal right-click use, while the use started
        // here runs on to its finish.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    /** Runs the scheduled actions that are due, for their owners that are online. */
    private void runScheduled(MinecraftServer server, long now) {
        // Each due entry runs at its stored origin for the player the player list finds under its
        // owner id.
        for (AmbushScheduleState.Entry entry : AmbushScheduleState.get(server).takeDue(server, now))
            runAction(server.getPlayerList().getPlayer(entry.ownerId), entry.action, entry.origin);
    }

    /**
     * {@code ambush}: the named definition for the player when its {@code chance} (0..1) rolls and its
     * {@code conditions} hold; one that does not start is a warning unless {@code required} is false.
     */
    private int runReference(ServerPlayer player, JsonObject action) {
        String id = AmbushDefinition.s(action, "ambush", "");
        // chance is a fraction: nextDouble() >= chance skips, so 0.3 runs about three times in
        // ten, 1 always runs and 0 never does.
        if (action.has("chance") && random.nextDouble() >= action.get("chance").getAsDouble()) return 0;
        // Conditions are checked only when a conditions key is present, and both player and
        // structure conditions must hold.
        if (action.has("conditions") && !(ActionConditions.matches(player, action) && StructureConditions.holds(player, action))) return 0;
        if (triggerChained(player, id, true)) return 1;
        // required defaults to true; a missing ambush id reads as empty and is looked up as
        // ambush:.
        if (!action.has("required") || action.get("required").getAsBoolean()) Ambush.LOGGER.warn("Chained ambush {} did not start for {}", id, player.getGameProfile().getName());
        return 0;
    }

    /** {@code inline_ambush}: its {@code definition} (or the action itself) run as a definition, within the same encounter. */
    private int runInline(ServerPlayer player, JsonObject action) {
        // Works on a copy, so the action's own JSON is unchanged; the type key is removed and an
        // empty trigger object is added when none is present.
        JsonObject nested = (action.has("definition") ? action.getAsJsonObject("definition") : action).deepCopy();
        nested.remove("type");
        if (!nested.has("trigger")) nested.add("trigger", new JsonObject());
        // Each nested action inherits this action's encounter ids, joining the surrounding
        // encounter even though spawn makes a new encounter id.
        if (nested.has("actions")) for (JsonElement element : nested.getAsJsonArray("actions")) EncounterIds.inherit(action, element.getAsJsonObject());
        try {
            // Read under the fixed id ambush:inline_ambush and spawned with forced actions; a
            // definition that fails to read is logged and counts as 0.
            return spawn(player, AmbushDefinition.read("ambush:inline_ambush", nested), true) ? 1 : 0;
        } catch (RuntimeException invalid) {
            Ambush.LOGGER.warn("An inline_ambush definition can't be read: {}", invalid.getMessage());
            return 0;
        }
    }

    // ---- effect actions ---------------------------------------------------------------------------------------------

    /** A task of an action due at a game tick; kept in memory, so a restart drops it. */
    private record Later(long due, Runnable task) {
    }

    /** Runs the task now, or from the server tick after the given ticks. */
    private void later(ServerPlayer player, long ticks, Runnable task) {
        // A non-positive wait runs the task right away on the calling thread; otherwise it runs on
        // the first server tick at or after the overworld time plus the wait.
        if (ticks <= 0) task.run();
        else laterTasks.add(new Later(player.server.overworld().getGameTime() + ticks, task));
    }

    /** {@code sound}: at the origin, at the player ({@code at: player}), or at the ship's origin ({@code at: structure}). */
    private int playSound(ServerPlayer player, JsonObject action, Vec3 origin) {
        String at = AmbushDefinition.s(action, "at", "");
        // at: structure falls back to the origin when no ship origin is found; any other value
        // uses the origin.
        Vec3 where = at.equals("player") ? player.position() : origin;
        if (at.equals("structure") && SableCompat.structureOrigin(player, action) != null) where = SableCompat.structureOrigin(player, action);
        ResourceLocation id = ResourceLocation.tryParse(AmbushDefinition.s(action, "sound", ""));
        if (id == null) return 0;
        // A well-formed but unregistered id still plays as a variable-range event, so sounds known
        // only to clients can be used; a malformed id returns 0.
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
        player.serverLevel().playSound(null, where.x, where.y, where.z, sound, SoundSource.HOSTILE,
                (float) AmbushDefinition.d(action, "volume", 1.0), (float) AmbushDefinition.d(action, "pitch", 1.0));
        return 1;
    }

    /** {@code fog}: the fog payload to the player's client. */
    private int sendFog(ServerPlayer player, JsonObject action) {
        PacketDistributor.sendToPlayer(player, FogPayload.of(action));
        return 1;
    }

    /** {@code fireworks} (and a raid's {@code approach_effects.firework}): rockets over the origin within the spread. */
    private int launchFireworks(ServerLevel level, Vec3 origin, JsonObject firework) {
        IntList colors = colors(firework, "colors");
        // White when no colours are given.
        if (colors.isEmpty()) colors.add(0xFFFFFF);
        // shape is an enum name in any case, such as small_ball; a name that is not a constant
        // throws.
        FireworkExplosion explosion = new FireworkExplosion(FireworkExplosion.Shape.valueOf(AmbushDefinition.s(firework, "shape", "small_ball").toUpperCase(Locale.ROOT)),
                colors, colors(firework, "fade_colors"), false, false);
        ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
        rocket.set(DataComponents.FIREWORKS, new Fireworks(AmbushDefinition.i(firework, "flight", 2), List.of(explosion)));
        int count = AmbushDefinition.i(firework, "count", 6);
        double height = AmbushDefinition.d(firework, "height", 8.0), spread = AmbushDefinition.d(firework, "spread", 4.0);
        // All rockets share one stack; each starts height blocks above the origin at a point
        // uniform in a square of ±spread, and count is returned whether or not every rocket
        // joined.
        for (int index = 0; index < count; index++)
            level.addFreshEntity(new FireworkRocketEntity(level, origin.x + (random.nextDouble() * 2 - 1) * spread, origin.y + height,
                    origin.z + (random.nextDouble() * 2 - 1) * spread, rocket));
        return count;
    }

    /** Colours as numbers or "#rrggbb" strings. */
    private static IntList colors(JsonObject object, String key) {
        IntList colors = new IntArrayList();
        if (object.has(key)) for (JsonElement color : object.getAsJsonArray(key))
            colors.add(color.getAsJsonPrimitive().isNumber() ? color.getAsInt() : Integer.parseInt(color.getAsString().replace("#", ""), 16));
        return colors;
    }

    /**
     * Rains: {@code count} arrows, potions, entities or CBC shells dropped from {@code height} over the origin within
     * {@code spread}, or each of {@code bursts} at its {@code after_ticks}. The {@code directional_} forms fire them from
     * their source (the {@code source_structure} ship, else the anchor or the owner) toward the target within
     * {@code target_spread}, after drawing their {@code telegraph}.
     */
    private int rain(ServerPlayer player, JsonObject action, Vec3 origin) {
        if (action.has("bursts")) {
            JsonArray bursts = action.getAsJsonArray("bursts");
            for (int index = 0; index < bursts.size(); index++) {
                JsonObject burst = merged(action, "bursts", bursts.get(index).getAsJsonObject());
                // Each burst is the action without bursts, overlaid by the burst; without
                // after_ticks, three bursts go at 0, 20 and 40 ticks. The number returned is the
                // burst count.
                later(player, AmbushDefinition.i(bursts.get(index).getAsJsonObject(), "after_ticks", 20 * index), () -> rain(player, burst, origin));
            }
            return bursts.size();
        }
        String type = action.get("type").getAsString();
        boolean directional = type.startsWith("directional_");
        // A directional rain whose ship can't be found fires nothing unless source_fallback is
        // owner; with the default, wait, it just returns 0.
        if (directional && action.has("source_structure") && SableCompat.structureOrigin(player, action) == null
                && !AmbushDefinition.s(action, "source_fallback", "wait").equals("owner")) return 0;
        // An origin within 0.001 blocks of the player counts as no anchor, and null is passed on
        // as the anchor.
        Vec3 anchor = origin.distanceToSqr(player.position()) < 1.0E-6 ? null : origin;
        if (directional && action.has("telegraph")) {
            JsonObject telegraph = action.getAsJsonObject("telegraph");
            int duration = AmbushDefinition.i(telegraph, "duration_ticks", 40), interval = Math.max(1, AmbushDefinition.i(telegraph, "interval_ticks", 5));
            // The telegraph is drawn every interval ticks over its duration: duration 40 and
            // interval 5 draw at 0, 5 … 35, eight times, then a copy without the telegraph fires
            // at tick 40. The returned number is a roll of count of its own.
            for (int tick = 0; tick < duration; tick += interval) later(player, tick, () -> ParticleProjection.drawProjectile(player, action, telegraph, anchor));
            JsonObject fired = action.deepCopy();
            fired.remove("telegraph");
            later(player, duration, () -> rain(player, fired, origin));
            return count(action);
        }
        Vec3 target = directional ? rainTarget(player, action) : origin;
        // A directional rain without a target fires nothing.
        if (target == null) return 0;
        Vec3 source = directional ? ParticleProjection.projectileSource(player, action, anchor) : null;
        // kind is the text between the optional directional_ prefix and _rain:
        // directional_potion_rain gives potion.
        String kind = type.substring(directional ? "directional_".length() : 0, type.length() - "_rain".length());
        double spread = AmbushDefinition.d(action, directional ? "target_spread" : "spread", 6.0);
        // Plain rains drop from rest by default; directional ones fly at 1.5 blocks per tick.
        double speed = AmbushDefinition.d(action, "velocity", directional ? 1.5 : 0.0);
        // gravity false gives 0; otherwise the aiming assumes 0.08 for entities and 0.05 for other
        // kinds.
        double gravity = action.has("gravity") && !action.get("gravity").getAsBoolean() ? 0.0 : kind.equals("entity") ? 0.08 : 0.05;
        int fired = 0;
        for (int index = count(action); index > 0; index--) {
            // The square root spreads points evenly over the disc rather than bunching them at its
            // centre.
            double angle = random.nextDouble() * Math.PI * 2.0, distance = Math.sqrt(random.nextDouble()) * spread;
            // Plain rains start height blocks (default 24) above each target point; directional
            // ones aim at the point itself.
            Vec3 point = target.add(Math.cos(angle) * distance, directional ? 0.0 : AmbushDefinition.d(action, "height", 24.0), Math.sin(angle) * distance);
            Vec3 motion = new Vec3(0.0, -speed, 0.0);
            if (directional) {
                Vec3 path = point.subtract(source);
                double ticks = Math.max(1.0, path.length() / speed);
                // The flight takes distance / speed ticks, at least 1, and motion is the path over
                // those ticks plus gravity × ticks / 2 upward: 30 blocks at speed 1.5 gives 20
                // ticks, and with gravity 0.05 an extra 0.5 upward.
                motion = path.scale(1.0 / ticks).add(0.0, gravity * ticks / 2.0, 0.0);
            }
            // Directional shots all start from the source; plain drops start at their own point.
            if (launch(player, action, kind, directional ? source : point, motion) != null) fired++;
        }
        return fired;
    }

    /** A directional rain's target: the player, or the mob nearest the player that is hostile to the action's faction. */
    private Vec3 rainTarget(ServerPlayer player, JsonObject action) {
        // Any target value other than nearest_hostile_faction_mob aims at the player.
        if (!AmbushDefinition.s(action, "target", "player").equals("nearest_hostile_faction_mob")) return player.position();
        ResourceLocation faction = FactionDefinition.parseId(AmbushDefinition.s(action, "faction", ""));
        Mob nearest = null;
        // Searches a box grown by target_range (default 64) around the player for a living mob
        // with any faction hostile to the action's faction; when none is found the result is null
        // and the rain fires nothing.
        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(AmbushDefinition.d(action, "target_range", 64.0))))
            if (mob.isAlive() && FactionMobs.factionsOf(mob, factions).stream().anyMatch(other -> factions.hostile(faction, other))
                    && (nearest == null || mob.distanceToSqr(player) < nearest.distanceToSqr(player))) nearest = mob;
        return nearest == null ? null : nearest.position();
    }

    /** One drop of a rain: an arrow, a splash potion, a CBC shell, or an entity (a mob joins as an encounter mob). */
    private Entity launch(ServerPlayer player, JsonObject action, String kind, Vec3 spot, Vec3 motion) {
        ServerLevel level = player.serverLevel();
        Entity entity;
        if (kind.equals("entity")) {
            // An entity drop is a full encounter mob, with the action as both spec and definition
            // and its ensured encounter id.
            entity = spawnMob(level, player, action, spot, EncounterIds.ensure(action), action);
        } else {
            String id = kind.equals("arrow") ? AmbushDefinition.s(action, "arrow", "minecraft:arrow")
                    : kind.equals("potion") ? "minecraft:potion" : AmbushDefinition.s(action, "entity", "createbigcannons:he_shell");
            entity = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id)).map(type -> type.create(level)).orElse(null);
            // Arrows can be picked up only when pickup is true.
            if (entity instanceof AbstractArrow arrow && action.has("pickup") && action.get("pickup").getAsBoolean()) arrow.pickup = AbstractArrow.Pickup.ALLOWED;
            if (entity instanceof ThrownPotion potion) {
                List<String> potions = AmbushDefinition.strings(action, "potions", List.of(AmbushDefinition.s(action, "potion", "minecraft:harming")));
                ItemStack stack = new ItemStack(Items.SPLASH_POTION);
                // One potion is picked at random per drop from potions, which defaults to the
                // single potion value (minecraft:harming); an unknown potion leaves the splash
                // potion without contents.
                BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(potions.get(random.nextInt(potions.size()))))
                        .ifPresent(holder -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(holder)));
                potion.setItem(stack);
            }
            if (entity != null) entity.moveTo(spot.x, spot.y, spot.z, 0.0F, 0.0F);
            // An entity the level refuses counts as not fired.
            if (entity != null && !level.addFreshEntity(entity)) entity = null;
        }
        if (entity == null) return null;
        // Gravity and motion are set after the entity has joined.
        if (action.has("gravity") && !action.get("gravity").getAsBoolean()) entity.setNoGravity(true);
        entity.setDeltaMovement(motion);
        return entity;
    }

    /** Waves: each of {@code waves[]}, {@code between_waves_ticks} apart, runs its entries as rains of their kind. */
    private int entityWave(ServerPlayer player, JsonObject action, Vec3 origin) {
        // The wave's directional_ prefix is carried into every entry's rain type.
        String prefix = action.get("type").getAsString().startsWith("directional_") ? "directional_" : "";
        JsonArray waves = action.getAsJsonArray("waves");
        for (int index = 0; index < waves.size(); index++) {
            JsonObject wave = waves.get(index).getAsJsonObject();
            // Wave i runs after i × between_waves_ticks (default 100), so waves go at 0, 100, 200
            // ticks.
            later(player, (long) index * AmbushDefinition.i(action, "between_waves_ticks", 100), () -> {
                for (JsonElement element : wave.getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    // An entry's kind defaults to potion if it has a potion key, else arrow if it
                    // has an arrow key, else entity.
                    String kind = AmbushDefinition.s(entry, "kind", entry.has("potion") ? "potion" : entry.has("arrow") ? "arrow" : "entity");
                    JsonObject rain = merged(action, "waves", entry);
                    // A plain entity rain gets height 0 unless the entry sets one, so mobs appear
                    // at the target's level instead of 24 blocks up.
                    if (kind.equals("entity") && prefix.isEmpty() && !rain.has("height")) rain.addProperty("height", 0);
                    rain.addProperty("type", prefix + kind + "_rain");
                    rain(player, rain, origin);
                }
            });
        }
        return waves.size();
    }

    /**
     * {@code conditional_spawn}: its mobs ({@code spawns[]}, else its own {@code entity} and {@code count}) where their
     * conditions hold: in its {@code dimensions}, each on a spot of its {@code placement} between {@code min_radius}
     * and {@code radius} of the origin, out of sight with {@code avoid_line_of_sight}.
     */
    private int conditionalSpawn(ServerPlayer player, JsonObject action, Vec3 origin) {
        ServerLevel level = player.serverLevel();
        List<String> dimensions = AmbushDefinition.strings(action, "dimensions");
        // An empty or missing dimensions list allows any dimension; otherwise the id must equal an
        // entry's text, so minecraft:overworld matches but overworld does not.
        if (!dimensions.isEmpty() && !dimensions.contains(level.dimension().location().toString())) return 0;
        List<JsonObject> specs = new ArrayList<>();
        // Without spawns, the action itself is the one spec.
        if (action.has("spawns")) action.getAsJsonArray("spawns").forEach(spec -> specs.add(spec.getAsJsonObject()));
        else specs.add(action);
        int spawned = 0;
        for (JsonObject spec : specs) {
            for (int index = count(spec); index > 0; index--) {
                // Defaults: min_radius 4, radius 16, 16 attempts; placement comes from the spec,
                // else the action, else land, while the sight check comes from the action only.
                Vec3 spot = findSpot(level, player, origin, AmbushDefinition.d(action, "min_radius", 4.0), AmbushDefinition.d(action, "radius", 16.0),
                        AmbushDefinition.i(action, "attempts", 16), AmbushDefinition.s(spec, "placement", AmbushDefinition.s(action, "placement", "land")),
                        action.has("avoid_line_of_sight") && action.get("avoid_line_of_sight").getAsBoolean());
                // Each spawned mob counts once; its riders are not counted.
                if (spot != null && spawnMob(level, player, spec, spot, EncounterIds.ensure(action), action) != null) spawned++;
            }
        }
        return spawned;
    }

    /**
     * {@code structure}: the {@code template} (data/<namespace>/structure/<path>.nbt) centred on the origin, on the
     * ground under it ({@code placement: surface}, the default) or at it ({@code placement: origin}), turned by
     * {@code rotation}; its containers filled by {@code container_loot}; removed after its lifetime.
     */
    private int placeStructure(ServerPlayer player, JsonObject action, Vec3 origin) {
        ServerLevel level = player.serverLevel();
        ResourceLocation id = ResourceLocation.tryParse(AmbushDefinition.s(action, "template", ""));
        StructureTemplate template = id == null ? null : level.getStructureManager().get(id).orElse(null);
        if (template == null) {
            Ambush.LOGGER.warn("Structure action names a template that can't be read: {}", AmbushDefinition.s(action, "template", ""));
            return 0;
        }
        // rotation is an enum name in any case, such as clockwise_90; an unknown name throws.
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(Rotation.valueOf(AmbushDefinition.s(action, "rotation", "none").toUpperCase(Locale.ROOT)));
        BlockPos at = BlockPos.containing(origin);
        if (AmbushDefinition.s(action, "placement", "surface").equals("surface"))
            at = new BlockPos(at.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ()), at.getZ());
        BlockPos center = template.getBoundingBox(settings, at).getCenter();
        // Shifts the corner horizontally so the box's centre lands on the origin: a box at x
        // 100..108 has centre 104, so the corner moves to 96, giving 96..104 around 100. Height is
        // not shifted.
        BlockPos corner = at.offset(at.getX() - center.getX(), 0, at.getZ() - center.getZ());
        List<MicroStructureAction.PlacedChange> placed = placeForLifetime(player, action, template.getBoundingBox(settings, corner),
                () -> template.placeInWorld(level, corner, corner, settings, level.getRandom(), Block.UPDATE_ALL));
        JsonElement loot = action.get("container_loot");
        int containers = 0;
        for (MicroStructureAction.PlacedChange block : placed) {
            // Only changed blocks that hold a container are filled.
            if (loot == null || !(level.getBlockEntity(block.position()) instanceof Container container)) continue;
            // A loot object fills every container the same way; an array gives the i-th container
            // the i-th entry and leaves containers beyond it unfilled.
            if (loot.isJsonObject()) ContainerLootContract.fill(container, loot.getAsJsonObject());
            else if (containers < loot.getAsJsonArray().size()) ContainerLootContract.fill(container, loot.getAsJsonArray().get(containers).getAsJsonObject());
            containers++;
        }
        // The result is the number of changed blocks.
        return placed.size();
    }

    /** {@code block_platform}: a {@code width} × {@code width} square of {@code block}, {@code height} blocks thick, under the origin. */
    private int placePlatform(ServerPlayer player, JsonObject action, Vec3 origin) {
        ServerLevel level = player.serverLevel();
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(AmbushDefinition.s(action, "block", "minecraft:cobblestone"))).defaultBlockState();
        int width = AmbushDefinition.i(action, "width", 5), height = AmbushDefinition.i(action, "height", 1);
        // Centred on the origin's block and ending just below it: width 5 and height 1 cover x and
        // z from -2 to +2 in the layer one block down.
        BlockPos corner = BlockPos.containing(origin).offset(-width / 2, -height, -width / 2);
        BlockPos far = corner.offset(width - 1, height - 1, width - 1);
        return placeForLifetime(player, action, BoundingBox.fromCorners(corner, far), () -> {
            for (BlockPos pos : BlockPos.betweenClosed(corner, far)) level.setBlock(pos, state, Block.UPDATE_ALL);
        }).size();
    }

    /**
     * Runs a placement within the box and returns the blocks it changed, recorded in the micro-structure state: after
     * {@code lifetime_ticks} (or {@code lifetime_seconds}; 6000 ticks by default, 0 keeps them until /ambush clear) those
     * still standing get their old blocks back, across restarts too.
     */
    private List<MicroStructureAction.PlacedChange> placeForLifetime(ServerPlayer player, JsonObject action, BoundingBox box, Runnable placement) {
        ServerLevel level = player.serverLevel();
        MicroStructureState state = MicroStructureState.get(player.server);
        // A player at the temporary-structure limit gets nothing placed, and the empty list counts
        // as 0.
        if (!state.canAdd(player.getUUID())) {
            Ambush.LOGGER.warn("No room for another temporary structure of {}", player.getGameProfile().getName());
            return List.of();
        }
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ())))
            before.put(pos.immutable(), level.getBlockState(pos));
        placement.run();
        List<MicroStructureAction.PlacedChange> placed = new ArrayList<>();
        before.forEach((pos, old) -> {
            if (!level.getBlockState(pos).equals(old)) placed.add(new MicroStructureAction.PlacedChange(pos, old, level.getBlockState(pos)));
        });
        // lifetime_ticks wins; otherwise lifetime_seconds × 20, where the 300-second default gives
        // 6000 ticks. Zero or less keeps the blocks with no expiry.
        long lifetime = AmbushDefinition.i(action, "lifetime_ticks", (int) Math.round(AmbushDefinition.d(action, "lifetime_seconds", 300.0) * 20));
        // Nothing is recorded when the placement changed no block.
        if (!placed.isEmpty()) state.add(player.getUUID(), level, lifetime > 0 ? level.getGameTime() + lifetime : Long.MAX_VALUE, placed);
        return placed;
    }

    /** An action's {@code count}: a number, or {@code {min, max}} rolled; 1 when absent. */
    private int count(JsonObject object) {
        if (!object.has("count")) return 1;
        // A plain number is used as it is.
        if (object.get("count").isJsonPrimitive()) return object.get("count").getAsInt();
        JsonObject range = object.getAsJsonObject("count");
        // A range without max uses min: {min: 2} gives 2, while {min: 2, max: 5} rolls 2 to 5.
        int min = AmbushDefinition.i(range, "min", 1), max = AmbushDefinition.i(range, "max", min);
        return min + (max > min ? random.nextInt(max - min + 1) : 0);
    }

    /** A copy of the action without one key, with an entry's keys laid over it. */
    private static JsonObject merged(JsonObject action, String without, JsonObject entry) {
        JsonObject copy = action.deepCopy();
        copy.remove(without);
        // Entry keys override the action's; everything is deep-copied so later changes don't reach
        // the shared action.
        for (var key : entry.entrySet()) copy.add(key.getKey(), key.getValue().deepCopy());
        return copy;
    }

    // ---- upkeep and outcome -----------------------------------------------------------------------------------------

    private void mobTick(Entity entity) {
        // Only server-side encounter entities get upkeep.
        if (!entity.getTags().contains(OWNED) || entity.level().isClientSide()) return;
        MobPresentation.tick(entity);
        long now = entity.level().getGameTime();
        SpawnAnimation.tick(entity, now);
        // Presentation and spawn animation run for every encounter entity; lifecycle actions only
        // for living ones that are still alive.
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) return;
        ServerPlayer owner = owner(entity);
        MinecraftServer server = entity.level().getServer();
        for (MobLifecycle.PendingAction pending : MobLifecycle.tick(living, owner, server, now, REINFORCEMENT_BUDGET)) {
            JsonObject action = pending.action();
            if (!action.has(EncounterIds.JSON_KEY)) {
                // A pending action without an encounter key takes it from the mob's action tag,
                // with the dashes restored.
                for (String tag : entity.getTags())
                    if (tag.startsWith("ambush_action_")) action.addProperty(EncounterIds.JSON_KEY, undashed(tag.substring("ambush_action_".length())));
            }
            // Actions run at the mob's position for its online owner; the action is acknowledged
            // even when the owner is offline, so it is dropped rather than kept.
            if (owner != null) runAction(owner, action, entity.position());
            MobLifecycle.acknowledge(living, pending, now);
        }
    }

    private static String undashed(String hex) {
        // A 32-character string is cut 8-4-4-4-12 into UUID form; any other length is returned
        // unchanged.
        return hex.length() != 32 ? hex : hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** The online player named by an encounter mob's {@code ambush_owner_<uuid>} tag. */
    static ServerPlayer owner(Entity entity) {
        for (String tag : entity.getTags()) {
            if (!tag.startsWith("ambush_owner_")) continue;
            // The first owner tag decides: a malformed UUID gives null, and an offline owner gives
            // null from the player list.
            try {
                return entity.level().getServer().getPlayerList().getPlayer(UUID.fromString(tag.substring("ambush_owner_".length())));
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }
        return null;
    }

    private void death(LivingEntity victim) {
        outcomes.recordDeath(victim);
        MobLifecycle.remove(victim);
    }

    private void serverTick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Ended encounters have their raids cancelled first, before the schedule runs this tick.
        for (UUID ended : outcomes.tick(server, now)) endRaids(ended);
        runScheduled(server, now);
        FactionSupportService.tickAllianceGifts(server, now);
        ShipDestructionCredit.tick(server, now);
        // Iterates a copy; remove is true only once, so each due task runs once, and tasks added
        // while running wait for a later tick.
        for (Later task : List.copyOf(laterTasks)) if (task.due() <= now && laterTasks.remove(task)) task.task().run();
        MicroStructureState.get(server).tick(server, now);
        AmbushInvasionState.get(server).tick(server, now);
        // Every 100 ticks, lifecycle data is kept only for encounter entities alive in a loaded
        // level.
        if (now % 100 == 0) {
            Set<UUID> active = new HashSet<>();
            for (ServerLevel level : server.getAllLevels())
                for (Entity entity : level.getAllEntities()) if (entity.isAlive() && entity.getTags().contains(OWNED)) active.add(entity.getUUID());
            MobLifecycle.retain(active);
        }
    }

    private void stopping() {
        // Only in-memory state is reset; saved state such as AmbushState and the schedule stays
        // for the next start.
        outcomes.reset();
        unlocks.reset();
        laterTasks.clear();
        MobLifecycle.clear();
        ShipActionProfileRegistry.clear();
        raids.clear();
        RaidAction.clear();
        VanillaRaidTrigger.reset();
        ShipDestructionCredit.reset();
        server = null;
    }

    /** Removes an encounter entity: its boss bar goes and its riders get off first. */
    static void safeDiscard(Entity entity) {
        MobLifecycle.remove(entity);
        // Riders are ejected first so they stay in the world, and the entity leaves any vehicle
        // before it is discarded.
        entity.ejectPassengers();
        entity.stopRiding();
        entity.discard();
    }

    /** Ends every running encounter and removes its mobs; returns how many mobs were removed. */
    static int clearAll(MinecraftServer server) {
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Players are never removed, even if they carry the tag.
                if (!entity.getTags().contains(OWNED) || entity instanceof ServerPlayer) continue;
                MobLifecycle.remove(entity);
                entity.discard();
                removed++;
            }
        }
        // Outcomes reset, invasions stop, the schedule empties and every raid is cancelled;
        // temporary structures are only queued for restoration, and the returned count covers mobs
        // alone.
        INSTANCE.outcomes.reset();
        AmbushInvasionState.get(server).stopAll(server);
        AmbushScheduleState.get(server).clear();
        INSTANCE.endRaids(null);
        MicroStructureState.get(server).requestCleanupAll(server.overworld().getGameTime());
        SableCompat.clearAll(server);
        return removed;
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root is open to every player for its invasion commands; clear and the admin children require op 2 each.
        dispatcher.register(Commands.literal("ambush")
                .then(Commands.literal("clear").requires(source -> source.hasPermission(2)).executes(context -> {
                    int removed = clearAll(context.getSource().getServer());
                    context.getSource().sendSuccess(() -> Component.literal("Cleared all ambush encounters: " + removed + " mobs removed."), true);
                    return removed;
                }))
                .then(InvasionCommands.tree()));
        // Brigadier merges a second registration of the same literal into the existing node, so
        // the admin children join the /ambush root registered above.
        dispatcher.register(AmbushCommands.admin(Commands.literal("ambush")));
    }
}
