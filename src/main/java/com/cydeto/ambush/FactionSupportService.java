/*
 * Handles two allied-faction features for players. A support call first checks several conditions:
 * datapacks are loaded, the faction has a definition, the player is an ally, and the current
 * dimension maps to an existing support ambush. It then enforces a per-faction cooldown and queues
 * the ambush with a random arrival delay, and only after that records the new cooldown and plays
 * the call sound. A tick every 100 game ticks gives each allied online player a one-time gift
 * ambush per faction, tracked as none, pending or delivered in the player's counters, with retry
 * times kept in the player's cooldown map. markGiftOperational completes pending ship gifts.
 */
package com.cydeto.ambush;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Validates allied requests, persists cooldown and schedules their delayed arrival.
 */
final class FactionSupportService {
    /**
     * Cooldown, gift-state and retry keys share the player's maps with other entries, so each key
     * is its prefix followed by the faction id.
     */
    private static final String COOLDOWN_PREFIX = "faction_support/";
    private static final String GIFT_PREFIX = "faction_support_gift/";
    private static final String GIFT_RETRY_PREFIX = "faction_support_gift_retry/";
    /**
     * Wait before a failed or pending gift is tried again: 1200 ticks, which is 60 seconds at 20
     * ticks per second.
     */
    private static final long GIFT_RETRY_TICKS = 1200L;
    /**
     * Gift states stored in the player's counters; a missing entry reads as GIFT_NONE.
     */
    private static final int GIFT_NONE = 0;
    private static final int GIFT_PENDING = 1;
    private static final int GIFT_DELIVERED = 2;

    private FactionSupportService() {
    }

    /**
     * Returns true only when the support ambush was queued; each refusal sends the player a chat
     * message and returns false.
     */
    static boolean tryCall(final ServerPlayer player, final ResourceLocation faction) {
        if (player == null || faction == null) {
            return false;
        }
        final var server = player.server;
        final var factions = AmbushRuntime.factions();
        final var supports = AmbushRuntime.factionSupports();
        if (factions == null || supports == null) {
            player.sendSystemMessage(Component.literal(
                    "Faction support is unavailable until datapacks finish loading."));
            return false;
        }
        final var definition = supports.definition(faction).orElse(null);
        if (definition == null) {
            player.sendSystemMessage(Component.literal(
                    "This faction has no support call protocol."));
            return false;
        }
        final var standing = factions.standing(faction);
        if (factions.attitude(server, player.getUUID(), faction)
                != FactionStanding.Attitude.ALLY) {
            player.sendSystemMessage(Component.literal(
                    "You are not allied with this faction."));
            return false;
        }
        final var dimension = player.serverLevel().dimension().location();
        final var ambushId = definition.supportAmbushes().get(dimension);
        if (ambushId == null) {
            player.sendSystemMessage(Component.literal(
                    "This faction has no support route for the current dimension."));
            return false;
        }
        final var ambushes = AmbushRuntime.registry();
        if (ambushes == null || ambushes.find(ambushId.toString()) == null) {
            Ambush.LOGGER.error(
                    "Faction support ambush is missing: faction={} dimension={} ambush={}",
                    faction,
                    dimension,
                    ambushId);
            player.sendSystemMessage(Component.literal(
                    "The faction support route is unavailable."));
            return false;
        }
        final var state = AmbushState.get(server);
        final var cooldowns = state.cooldowns(player.getUUID());
        final var cooldownKey = COOLDOWN_PREFIX + faction;
        // Cooldown ends are absolute overworld game times, so one clock applies whichever
        // dimension the player is in.
        final var now = server.overworld().getGameTime();
        // With no stored entry the end time is 0, so a first call only needs the game time to be
        // past 0.
        final var cooldownEnds = cooldowns.getOrDefault(cooldownKey, 0L);
        if (now < cooldownEnds) {
            player.sendSystemMessage(Component.literal(
                    "Faction support is on cooldown for "
                            + formatTicks(cooldownEnds - now)
                            + "."));
            return false;
        }
        final var reputations = FactionReputationState.get(server);
        final var reputation = reputations.reputation(player.getUUID(), faction, standing);
        final var factionCooldown =
                calculateCooldown(standing, reputation, definition);
        // Inclusive range of arrival ticks, e.g. min 200 and max 600 give 401 values, so delay
        // lands between 200 and 600; if max is below min, Math.max keeps the bound at 1 and the
        // delay equals the minimum.
        final var delayRange = definition.arrivalMaxTicks()
                - definition.arrivalMinTicks()
                + 1;
        final var delay = definition.arrivalMinTicks()
                + player.getRandom().nextInt(Math.max(1, delayRange));
        // Scheduling comes before the cooldown is written, so a full scheduler costs the player no
        // cooldown.
        if (!AmbushRuntime.scheduleFactionSupport(player, faction, ambushId, delay)) {
            player.sendSystemMessage(Component.literal(
                    "Faction support could not be queued because the scheduler is full."));
            return false;
        }
        // Stored as an end time, now plus the reputation-scaled cooldown, and persisted straight
        // away.
        cooldowns.put(cooldownKey, now + factionCooldown);
        state.saveState();
        playCallSound(player, definition);
        player.sendSystemMessage(Component.literal(
                "Allied "
                        + faction.getPath()
                        + " support is on its way; arrival in "
                        + formatTicks(delay)
                        + "."));
        Ambush.debug(
                "Faction support called: player={} faction={} ambush={} delay={} cooldown={}",
                player.getGameProfile().getName(),
                faction,
                ambushId,
                delay,
                factionCooldown);
        return true;
    }

    /**
     * Does its work only on game times divisible by 100, i.e. every 5 seconds, and saves state
     * once at the end if any player's entries changed.
     */
    static void tickAllianceGifts(
            final MinecraftServer server,
            final long gameTime) {
        if (server == null || gameTime % 100L != 0L) {
            return;
        }
        final var supports = AmbushRuntime.factionSupports();
        final var factions = AmbushRuntime.factions();
        if (supports == null || factions == null) {
            return;
        }
        final var state = AmbushState.get(server);
        var changed = false;
        for (final var player : server.getPlayerList().getPlayers()) {
            final var counters = state.counters(player.getUUID());
            final var cooldowns = state.cooldowns(player.getUUID());
            for (final var faction : supports.factionIds()) {
                final var giftKey = GIFT_PREFIX + faction;
                final var retryKey = GIFT_RETRY_PREFIX + faction;
                var giftState = counters.getOrDefault(giftKey, GIFT_NONE);
                final var attitude = factions.attitude(
                        server,
                        player.getUUID(),
                        faction);
                // A player who is not allied loses both gift entries, so a renewed alliance starts
                // again from GIFT_NONE.
                if (attitude != FactionStanding.Attitude.ALLY) {
                    if (counters.remove(giftKey) != null) {
                        changed = true;
                    }
                    if (cooldowns.remove(retryKey) != null) {
                        changed = true;
                    }
                    continue;
                }
                if (giftState == GIFT_DELIVERED) {
                    continue;
                }
                // The retry time defaults to 0, so a gift that was never attempted can deploy at
                // once.
                final var retryAt = cooldowns.getOrDefault(retryKey, 0L);
                // A pending gift is rechecked only after its retry time; if no matching live ship
                // operation remains, it drops to GIFT_NONE and the checks below deploy it again in
                // this same pass.
                if (giftState == GIFT_PENDING) {
                    if (gameTime < retryAt) {
                        continue;
                    }
                    // A pending gift stays pending while its ship operation is still live.
                    final var inProgress = ShipOperationJournal.get(server).entries().stream()
                            .anyMatch(ship -> player.getUUID().equals(ship.ownerId)
                                    && !ship.cleanupRequested
                                    && !ship.captured
                                    && ship.phase != ShipPhase.FAILED
                                    && ship.phase != ShipPhase.CLEANING
                                    && ship.action().has("_ambush_alliance_gift_faction")
                                    && faction.toString().equals(
                                            ship.action()
                                                    .get("_ambush_alliance_gift_faction")
                                                    .getAsString()));
                    if (inProgress) {
                        continue;
                    }
                    counters.put(giftKey, GIFT_NONE);
                    giftState = GIFT_NONE;
                    changed = true;
                }
                if (gameTime < retryAt) {
                    continue;
                }
                final var definition = supports.definition(faction).orElse(null);
                if (definition == null) {
                    continue;
                }
                if (AmbushRuntime.triggerChained(
                        player,
                        definition.giftAmbush().toString(),
                        true)) {
                    // A ship gift waits for markGiftOperational; a gift without ships is delivered once it arrives.
                    counters.put(giftKey, shipGift(definition.giftAmbush()) ? GIFT_PENDING : GIFT_DELIVERED);
                    // The retry time is set on success too, giving a pending ship gift 1200 ticks
                    // before the journal check above may reset and redeploy it.
                    cooldowns.put(retryKey, gameTime + GIFT_RETRY_TICKS);
                    changed = true;
                    Ambush.debug(
                            "Alliance gift deployed: player={} faction={} ambush={}",
                            player.getGameProfile().getName(),
                            faction,
                            definition.giftAmbush());
                } else {
                    // A failed trigger leaves the gift state as it was and only pushes the next
                    // attempt 1200 ticks ahead.
                    cooldowns.put(retryKey, gameTime + GIFT_RETRY_TICKS);
                    changed = true;
                    Ambush.debug(
                            "Alliance gift deployment failed: player={} faction={} retry_at={}",
                            player.getGameProfile().getName(),
                            faction,
                            gameTime + GIFT_RETRY_TICKS);
                }
            }
        }
        if (changed) {
            state.saveState();
        }
    }

    /**
     * Treats a gift ambush as a ship gift when any entry in its raw actions array has a type
     * starting with sable_; an unknown ambush, or one without actions, counts as not a ship gift.
     */
    private static boolean shipGift(
            final ResourceLocation ambushId) {
        final var gift = AmbushRuntime.registry().find(ambushId.toString());
        if (gift == null || !gift.raw().has("actions")) {
            return false;
        }
        for (final var action : gift.raw().getAsJsonArray("actions")) {
            if (action.getAsJsonObject().get("type").getAsString().startsWith("sable_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the owner's gift for this faction as delivered and drops its retry time, or clears
     * both entries if the owner is no longer an ally; state is saved on both paths.
     */
    static void markGiftOperational(
            final MinecraftServer server,
            final UUID ownerId,
            final ResourceLocation faction) {
        if (server == null || ownerId == null || faction == null) {
            return;
        }
        final var factions = AmbushRuntime.factions();
        if (factions == null) {
            return;
        }
        final var state = AmbushState.get(server);
        final var counters = state.counters(ownerId);
        final var cooldowns = state.cooldowns(ownerId);
        final var key = GIFT_PREFIX + faction;
        final var retryKey = GIFT_RETRY_PREFIX + faction;
        final var attitude = factions.attitude(server, ownerId, faction);
        if (attitude != FactionStanding.Attitude.ALLY) {
            counters.remove(key);
            cooldowns.remove(retryKey);
            state.saveState();
            return;
        }
        counters.put(key, GIFT_DELIVERED);
        cooldowns.remove(retryKey);
        state.saveState();
        Ambush.debug(
                "Faction alliance gift became operational: owner={} faction={}",
                ownerId,
                faction);
    }

    /**
     * Interpolates linearly between the ally and maximum cooldowns according to where reputation
     * sits between the ally threshold and the maximum, clamped to 0..1. For example, allyAt 50,
     * maximum 100 and reputation 75 give progress 0.5, so ally 6000 and max 12000 ticks yield
     * 9000; reputation 40 clamps to 0 and yields 6000.
     */
    static long calculateCooldown(
            final FactionStanding standing,
            final int reputation,
            final FactionSupportDefinition definition) {
        final long allyCooldown = definition.cooldownAtAllyTicks();
        final long maximumCooldown =
                definition.cooldownAtMaxTicks();
        // A standing with no room above the ally threshold would divide by zero or by a negative
        // span, so it gets the maximum cooldown directly.
        if (standing.maximum() <= standing.allyAt()) {
            return maximumCooldown;
        }
        final var progress =
                Math.max(
                        0.0D,
                        Math.min(
                                1.0D,
                                ((double) reputation - standing.allyAt())
                                        / ((double) standing.maximum()
                                                - standing.allyAt())));
        return Math.round(allyCooldown
                + (maximumCooldown - allyCooldown) * progress);
    }

    private static void playCallSound(
            final ServerPlayer player,
            final FactionSupportDefinition definition) {
        final var soundId = definition.callSound();
        // An unregistered sound id is only logged; the call has already been queued by this point.
        final Optional<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.getOptional(soundId);
        if (sound.isEmpty()) {
            Ambush.LOGGER.warn(
                    "Faction support call sound is missing: {}",
                    soundId);
            return;
        }
        // A null player argument excludes nobody from hearing the sound, so the caller hears it
        // too.
        player.serverLevel().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                sound.get(),
                SoundSource.PLAYERS,
                definition.soundVolume(),
                definition.soundPitch());
    }

    /**
     * Converts at 20 ticks per second to one decimal with Locale.ROOT, so 1200 gives 60.0 seconds
     * and 30 gives 1.5 seconds whatever the server locale.
     */
    static String formatTicks(
            final long ticks) {
        return String.format(Locale.ROOT, "%.1f seconds", ticks / 20.0D);
    }
}
