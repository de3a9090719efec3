/*
 * Keeps every running invasion in overworld saved data and advances each one through a cycle of
 * phases: objective, telegraph, spawn, fight and intermission. Each session is stored as JSON
 * bytes inside NBT, alongside the tags of ended sessions and item rewards still waiting for their
 * players. start builds a session and, for defend_structure profiles, first spawns a single
 * uncrewed objective ship. tick runs every twenty ticks: it delivers rewards, resolves grace
 * timers and steps each session. Wave spawns are stamped with the session's current encounter id
 * so census and clearWave can find them through the ship journal. finish clears the wave, settles
 * the objective, queues victory rewards and records the session tag so rejectEndedEntity can
 * refuse leftover entities.
 */
package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Participant-scoped invasion state. */
final class AmbushInvasionState extends SavedData {
	/**
	 * Shared Gson instance for Session round trips; Gson skips transient fields by default, so the
	 * boss bar is never written to disk.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Entity tags are built from this prefix plus the session id, and ground spawns also get the
	 * prefix plus "ground"; isInvasionEntity treats that exact ground tag as no session at all.
	 */
	static final String TAG_PREFIX = "ambush_invasion_";
	/**
	 * Only defend_structure sessions begin in OBJECTIVE; all others begin in TELEGRAPH. The normal
	 * cycle is TELEGRAPH, SPAWN, FIGHT, INTERMISSION, then TELEGRAPH of the next wave, and an
	 * unresolved FIGHT may drop back to SPAWN.
	 */
	enum Phase { OBJECTIVE, TELEGRAPH, SPAWN, FIGHT, INTERMISSION }

	/**
	 * One invasion, persisted field by field through Gson; UUIDs are stored as strings, x/y/z are
	 * the fixed anchor, wave starts at 1, and a count of 0 or less means no wave limit because
	 * every limit check requires count > 0.
	 */
	static final class Session {
		String id, owner, dimension, profileId;
		JsonObject rules;
		double x, y, z, carry, budget;
		int wave = 1, count, retries, kills, definitionsThisWave;
		/**
		 * Per-wave tally of definition ids already spawned, handed to InvasionDirector.choose and
		 * cleared when the next wave begins.
		 */
		final Map<String, Integer> usedDefinitions = new HashMap<>();
		/**
		 * All three counters advance by 20 per session step; phaseTicks resets on every
		 * transition, fightTicks and elapsedTicks do not.
		 */
		long phaseTicks, fightTicks, elapsedTicks;
		Phase phase = Phase.OBJECTIVE;
		/**
		 * objectiveId is the action id of the objective ship record, or null without one;
		 * waveEncounter is a fresh UUID per wave that is stamped into that wave's ship actions.
		 */
		String objectiveId, waveEncounter;
		/**
		 * Separates a wave that was cleared from one that never produced combatants; it is set
		 * once a ground mob is seen, a tagged entity dies or an operational wave ship exists.
		 */
		boolean witnessedCombat;
		/**
		 * Lives are kept by participant UUID even after leave, and addParticipant uses
		 * putIfAbsent, so rejoining does not refill them.
		 */
		final Map<String, Integer> lives = new LinkedHashMap<>();
		final Set<String> participants = new LinkedHashSet<>(), ready = new HashSet<>(), groundMobs = new HashSet<>();
		/**
		 * A value of -1 marks a counted death whose grace end tick is not computed yet; grace()
		 * replaces it with a real game time.
		 */
		final Map<String, Long> grace = new HashMap<>();
		/**
		 * Spawn log for the session, trimmed to the newest 128 entries in spawnWave.
		 */
		final List<String> history = new ArrayList<>();
		/**
		 * Runtime only; updateBar recreates it lazily after a load.
		 */
		transient ServerBossEvent bar;

		Vec3 anchor() { return new Vec3(x, y, z); }
		/**
		 * Wraps the rules copy taken at start, not the currently loaded profile, and builds a new
		 * wrapper on each call.
		 */
		InvasionProfile profile() { return new InvasionProfile(rules); }
		String tag() { return TAG_PREFIX + id; }
	}

	/**
	 * Keyed by session id in insertion order; member and nearby walk this map.
	 */
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	/**
	 * Tags of finished sessions, saved with the data and checked by rejectEndedEntity.
	 */
	private final Set<String> endedTags = new HashSet<>();
	/**
	 * Rewards keyed by player UUID string, held until that player is online and alive during a
	 * tick.
	 */
	private final Map<String, List<JsonObject>> pendingRewards = new HashMap<>();

	/**
	 * The single instance lives in the overworld's data storage under "ambush_invasions", created
	 * empty on first use.
	 */
	static AmbushInvasionState get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(AmbushInvasionState::new, AmbushInvasionState::load, null), "ambush_invasions");
	}

	/**
	 * Sessions are restored one by one, and any exception in one entry is logged and drops only
	 * that session.
	 */
	static AmbushInvasionState load(CompoundTag root, HolderLookup.Provider provider) {
		AmbushInvasionState state = new AmbushInvasionState();
		for (Tag value : root.getList("sessions", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) value;
			try {
				Session s = GSON.fromJson(new String(tag.getByteArray("json"), StandardCharsets.UTF_8), Session.class);
				// These calls are used for their exceptions: unreadable rules or malformed
				// id/owner strings throw and land in the catch.
				InvasionProfile.read(s.rules); UUID.fromString(s.id); UUID.fromString(s.owner);
				// Summing the coordinates is a single finiteness test, because one NaN or infinite
				// coordinate makes the sum non-finite; for example x = NaN gives NaN.
				if (s.phase == null || s.wave < 1 || !Double.isFinite(s.x + s.y + s.z)) throw new IllegalArgumentException("invalid session state");
				state.sessions.put(s.id, s);
			} catch (RuntimeException error) { Ambush.LOGGER.error("Cannot restore invasion session: {}", error.getMessage()); }
		}
		for (Tag tag : root.getList("ended", Tag.TAG_STRING)) state.endedTags.add(tag.getAsString());
		for (Tag raw : root.getList("rewards", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) raw;
			List<JsonObject> grants = new ArrayList<>();
			for (JsonElement e : JsonParser.parseString(tag.getString("grants")).getAsJsonArray()) grants.add(e.getAsJsonObject());
			state.pendingRewards.put(tag.getString("player"), grants);
		}
		return state;
	}

	/**
	 * Mirrors load: each session becomes UTF-8 JSON bytes, and each reward list becomes a JSON
	 * string next to its player id.
	 */
	@Override public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
		ListTag list = new ListTag();
		for (Session s : sessions.values()) { CompoundTag tag = new CompoundTag(); tag.putByteArray("json", GSON.toJson(s).getBytes(StandardCharsets.UTF_8)); list.add(tag); }
		root.put("sessions", list);
		ListTag ended = new ListTag(); endedTags.forEach(t -> ended.add(StringTag.valueOf(t))); root.put("ended", ended);
		ListTag rewards = new ListTag(); pendingRewards.forEach((player, grants) -> { CompoundTag t = new CompoundTag(); t.putString("player", player); t.putString("grants", GSON.toJson(grants)); rewards.add(t); });
		root.put("rewards", rewards);
		return root;
	}

	/**
	 * start and join refuse players who are already members, so the first match is the player's
	 * only session.
	 */
	Session member(ServerPlayer player) { return sessions.values().stream().filter(s -> s.participants.contains(player.getStringUUID())).findFirst().orElse(null); }
	/**
	 * Among sessions whose range contains the player, returns the one whose anchor is closest by
	 * squared distance.
	 */
	Session nearby(ServerPlayer player) { return sessions.values().stream().filter(s -> within(s, player)).min(Comparator.comparingDouble(s -> position(player).distanceToSqr(s.anchor()))).orElse(null); }
	Collection<Session> sessions() { return Collections.unmodifiableCollection(sessions.values()); }

	/**
	 * With ship support present, the position comes from the ship layer, presumably so a player
	 * riding a ship is placed in world space; otherwise it is the plain entity position.
	 */
	static Vec3 position(ServerPlayer player) {
		return ShipIntegrationFacade.shipSupportPresent() ? SableCompat.worldCombatTargetPosition(player) : player.position();
	}
	/**
	 * The dimension id must match exactly, and the squared distance is compared against the
	 * squared radius; the default radius 192 gives 36864.
	 */
	static boolean within(Session s, ServerPlayer player) {
		return player.serverLevel().dimension().location().toString().equals(s.dimension)
				&& position(player).distanceToSqr(s.anchor()) <= Math.pow(s.profile().waveInt("radius", 192), 2);
	}

	/**
	 * Participants who are online, alive, not spectating and inside range; only these drive a
	 * session forward.
	 */
	private List<ServerPlayer> present(MinecraftServer server, Session s) {
		return server.getPlayerList().getPlayers().stream().filter(p -> s.participants.contains(p.getStringUUID()) && p.isAlive() && !p.isSpectator() && within(s, p)).toList();
	}

	/**
	 * Returns null on success or a message explaining the refusal, and the cheap checks run before
	 * any spawning.
	 */
	String start(ServerPlayer player, String id, int countOverride) {
		if (member(player) != null) return "You are already in an invasion.";
		if (player.isSpectator()) return "Spectators cannot start an invasion.";
		if (player.serverLevel().getDifficulty() == Difficulty.PEACEFUL) return "Invasions require Easy, Normal, or Hard. Peaceful removes hostile crews.";
		if (sessions.size() >= AmbushSafetyConfig.INVASION_SESSIONS.get()) return "The invasion session limit is reached.";
		InvasionProfile p = AmbushRuntime.invasionProfiles().get(id);
		if (p == null) return "Unknown invasion profile: " + id;
		if (nearby(player) != null) return "Another invasion already occupies this area. Use /ambush invasion join.";
		List<InvasionDirector.Candidate> pool = InvasionDirector.pool(p, AmbushRuntime.registry(), AmbushRuntime.factions());
		if (pool.isEmpty()) return "No compatible invasion encounters are loaded for this profile. Check dependencies and factions.";
		// Every reward item is checked here so deliverRewards can later parse item ids from this
		// profile without failing.
		for (String kind : List.of("per_wave", "victory")) if (p.section("rewards").has(kind)) for (JsonElement e : p.section("rewards").getAsJsonArray(kind)) {
			ResourceLocation item = ResourceLocation.tryParse(InvasionProfile.text(e.getAsJsonObject(), "item", ""));
			if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) return "Unknown reward item in profile: " + item;
		}
		Session s = new Session();
		s.id = UUID.randomUUID().toString(); s.owner = player.getStringUUID(); s.dimension = player.serverLevel().dimension().location().toString();
		s.profileId = id; s.rules = p.raw().deepCopy(); Vec3 anchor = position(player); s.x = anchor.x; s.y = anchor.y; s.z = anchor.z;
		// A negative override means the profile's count (default 15); an override of 0 gives an
		// endless invasion.
		s.count = countOverride < 0 ? p.waveInt("count", 15) : countOverride; s.waveEncounter = UUID.randomUUID().toString();
		addParticipant(s, player);
		// The session stays in OBJECTIVE until the ship reports operational with a finite
		// integrity.
		if (p.type().equals("defend_structure")) {
			if (!ShipIntegrationFacade.shipSupportPresent()) return "This invasion requires the Sable/Simulated ship stack. Use ambush:ground_defense instead.";
			AmbushDefinition objective = AmbushRuntime.registry().find(InvasionProfile.text(p.section("objective"), "ambush", ""));
			if (objective == null) return "The objective balloon is unavailable; check its required mods.";
			// The objective is prepared with bearing 0 and the objective flag, which sets a short
			// spawn distance and height and keeps container loot.
			AmbushDefinition prepared = prepare(objective, s, true, 0);
			AmbushPlan.Estimate objectivePlan = AmbushPlan.inspect(prepared.raw(), null);
			if (objectivePlan.ships() != 1 || objectivePlan.entities() != 0) return "The defended objective must be one uncrewed ship so it can transfer to the player after victory.";
			if (!capacity(player.server, player, AmbushPlan.inspect(prepared.raw(), null))) return "Not enough invasion capacity for the objective balloon.";
			// The objective gets its own encounter id rather than waveEncounter, so clearWave,
			// which only targets the wave encounter, never requests its cleanup.
			String encounter = UUID.randomUUID().toString(); stampEncounter(prepared.raw(), encounter);
			boolean accepted = AmbushRuntime.spawnInvasion(player, prepared, s.anchor());
			List<ShipRecord> made = ships(player.server, encounter);
			// If the spawn was refused or produced anything other than one record, every record
			// made is flagged for cleanup and the session is never registered.
			if (!accepted || made.size() != 1) { made.forEach(ship -> ship.cleanupRequested = true); ShipOperationJournal.get(player.server).changed(); return "Objective balloon could not be queued safely."; }
			s.objectiveId = made.getFirst().actionId.toString();
		} else s.phase = Phase.TELEGRAPH;
		sessions.put(s.id, s); setDirty();
		announce(player.server, s, "Invasion started: " + InvasionProfile.text(p.raw(), "name", id) + ". Defend this site; /ambush invasion status shows progress.");
		// Runs after registration so the wave 1 announcement and horn reach the new participant,
		// and it also resets phaseTicks.
		if (s.phase == Phase.TELEGRAPH) transition(player.server, s, Phase.TELEGRAPH);
		return null;
	}

	/**
	 * Lives start at lives_per_player, default 3 and clamped to 1–100.
	 */
	private void addParticipant(Session s, ServerPlayer player) {
		s.participants.add(player.getStringUUID());
		s.lives.putIfAbsent(player.getStringUUID(), InvasionProfile.integer(s.profile().section("objective"), "lives_per_player", 3, 1, 100));
	}

	String join(ServerPlayer player) {
		if (member(player) != null) return "You are already participating.";
		Session s = nearby(player);
		if (s == null) return "No invasion within joining range.";
		// Caps a session at 32 participants.
		if (player.isSpectator() || s.participants.size() >= 32) return "Cannot join as a spectator or beyond 32 participants.";
		addParticipant(s, player); setDirty(); announce(player.server, s, player.getGameProfile().getName() + " joined the defense.");
		return null;
	}

	/**
	 * If the last participant leaves, the session ends as a loss; their lives and grace entries
	 * remain in place.
	 */
	void leave(ServerPlayer player) { Session s = member(player); if (s == null) return; s.participants.remove(player.getStringUUID()); s.ready.remove(player.getStringUUID());
		if (s.participants.isEmpty()) finish(player.server, s, false, "All defenders left."); else setDirty(); }
	void ready(ServerPlayer player) { Session s = member(player); if (s != null) { s.ready.add(player.getStringUUID()); setDirty(); } }
	/**
	 * Iterates over a copy because finish removes each session from the map.
	 */
	void stopAll(MinecraftServer server) { new ArrayList<>(sessions.values()).forEach(s -> finish(server, s, false, "Stopped by /ambush clear.")); }
	void stop(MinecraftServer server, Session s) { finish(server, s, false, "Stopped by a defender or administrator."); }

	/**
	 * Does nothing except on ticks divisible by 20, which is why session counters step by 20. A
	 * failure in one session ends only that session, and the loop continues over a copy.
	 */
	void tick(MinecraftServer server, long now) {
		if (now % 20L != 0L) return;
		deliverRewards(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.isAlive()) grace(player);
		for (Session s : new ArrayList<>(sessions.values())) try { tickSession(server, s, now); } catch (RuntimeException failure) {
			Ambush.LOGGER.error("Invasion {} stopped after controller failure", s.id, failure); finish(server, s, false, "Controller error; invasion stopped safely. See server log.");
		}
	}

	/**
	 * With nobody present the session returns before its counters advance, so timers freeze; the
	 * bar is still refreshed to drop players who walked away.
	 */
	private void tickSession(MinecraftServer server, Session s, long now) {
		List<ServerPlayer> present = present(server, s); updateBar(server, s, present);
		if (present.isEmpty()) return;
		// The owner leads while present; otherwise the first present participant takes over, and
		// reelect moves ownership of the session's ships and schedules to them.
		ServerPlayer player = present.stream().filter(p -> p.getStringUUID().equals(s.owner)).findFirst().orElse(present.getFirst());
		if (!s.owner.equals(player.getStringUUID())) reelect(server, s, player);
		if (player.serverLevel().getDifficulty() == Difficulty.PEACEFUL) { finish(server, s, false, "Difficulty changed to Peaceful."); return; }
		InvasionProfile p = s.profile(); s.phaseTicks += 20L; s.elapsedTicks += 20L; setDirty();
		if (s.objectiveId != null) {
			ShipRecord objective = ShipOperationJournal.get(server).get(UUID.fromString(s.objectiveId));
			if (objective == null || objective.terminalFailure || objective.cleanupRequested || objective.captured) { finish(server, s, false, "The defense balloon was lost."); return; }
			double health = ShipIntegrationFacade.adapter().invasionIntegrity(objective);
			// With the default fail_at_damage_percent of 80, the session is lost once integrity
			// falls to 20 or lower.
			if (Double.isFinite(health) && health <= 100 - InvasionProfile.number(p.section("objective"), "fail_at_damage_percent", 80, 1, 100)) { finish(server, s, false, "The defense balloon's hull failed."); return; }
			// The return keeps OBJECTIVE from reaching the phase switch; assembly that stalls for
			// wave_timeout_ticks (default 12000) ends the session.
			if (s.phase == Phase.OBJECTIVE) { if (objective.isOperational() && Double.isFinite(health)) transition(server, s, Phase.TELEGRAPH);
				else if (s.phaseTicks >= p.waveInt("wave_timeout_ticks", 12000)) finish(server, s, false, "Objective assembly or physical health readback timed out."); return; }
		}
		// Survival time counts elapsedTicks, default 24000 clamped to 200–1,728,000, and because
		// counters freeze when nobody is present, only defended time counts.
		if (p.type().equals("survive_time") && s.elapsedTicks >= InvasionProfile.integer(p.section("objective"), "duration_ticks", 24000, 200, 1_728_000))
			{ finish(server, s, true, "Survival time reached!"); return; }
		switch (s.phase) {
			case TELEGRAPH -> { if (s.phaseTicks >= p.waveInt("telegraph_ticks", 100)) transition(server, s, Phase.SPAWN); }
			case SPAWN -> {
				// phaseTicks is always a multiple of 20, so with retry_ticks 100 the attempts fire
				// at 100, 200 and so on; a retry interval of 20 or less fires on every step.
				if (s.phaseTicks % p.waveInt("retry_ticks", 100) < 20) spawnWave(server, s, player);
				// spawnWave may have finished the session or moved it to FIGHT, so both facts are
				// checked again before timing out.
				if (sessions.containsKey(s.id) && s.phase == Phase.SPAWN && s.phaseTicks >= p.waveInt("wave_timeout_ticks", 12000)) finish(server, s, false, "No safe wave could deploy before the timeout.");
			}
			case FIGHT -> {
				s.fightTicks += 20L; int live = census(server, s, player.serverLevel());
				// A quota wave is won once kills reach quota_per_wave (default 20) even if enemies
				// remain.
				boolean quota = p.type().equals("quota") && s.kills >= InvasionProfile.integer(p.section("objective"), "quota_per_wave", 20, 1, 4096);
				if (s.witnessedCombat && (live == 0 || quota)) {
					// A quota wave emptied short of its quota spawns more enemies in the same
					// wave, with kills kept; otherwise the wave is cleared and per-wave rewards
					// are queued.
					if (p.type().equals("quota") && !quota) { transition(server, s, Phase.SPAWN); return; } clearWave(server, s); grant(s, "per_wave");
					// The last wave also pays its per-wave reward, because grant runs first;
					// survive_time profiles ignore the wave count.
					if (s.count > 0 && s.wave >= s.count && !p.type().equals("survive_time")) { finish(server, s, true, "All waves defeated!"); return; }
					// Every participant regains one life up to the cap, so a player at 0 returns
					// to 1.
					for (String id : s.participants) s.lives.computeIfPresent(id, (key, lives) -> Math.min(InvasionProfile.integer(p.section("objective"), "lives_per_player", 3, 1, 100), lives + 1));
					transition(server, s, Phase.INTERMISSION);
				} else if (!s.witnessedCombat && live == 0) {
					if (++s.retries > p.waveInt("empty_wave_retries", 6)) finish(server, s, false, "Wave placement repeatedly produced no combatants.");
					else transition(server, s, Phase.SPAWN);
				} else if (s.fightTicks >= p.waveInt("wave_timeout_ticks", 12000)) finish(server, s, false, "Wave timed out; unresolved or unloaded enemies do not count as a victory.");
			}
			case INTERMISSION -> {
				// With ready_check enabled, every present defender must have used ready; present
				// is never empty here because tickSession returned earlier.
				boolean allReady = InvasionProfile.bool(p.section("waves"), "ready_check", false) && present.stream().allMatch(a -> s.ready.contains(a.getStringUUID()));
				// A new wave gets a fresh encounter id, so ships from the previous wave no longer
				// count in census, and all per-wave counters and sets are reset.
				if (s.phaseTicks >= p.waveInt("intermission_ticks", 600) || allReady) { s.wave++; s.waveEncounter = UUID.randomUUID().toString();
					s.kills = 0; s.retries = 0; s.fightTicks = 0; s.witnessedCombat = false; s.ready.clear(); s.definitionsThisWave = 0; s.usedDefinitions.clear(); transition(server, s, Phase.TELEGRAPH); }
			}
		}
	}

	private void spawnWave(MinecraftServer server, Session s, ServerPlayer player) {
		InvasionProfile p = s.profile(); List<InvasionDirector.Candidate> pool = InvasionDirector.pool(p, AmbushRuntime.registry(), AmbushRuntime.factions());
		// From half the retry limit onward (6 / 2 = 3 by default), candidates that need no ship
		// are preferred when there are any, except in defend_structure.
		if (s.retries >= p.waveInt("empty_wave_retries", 6) / 2 && !p.type().equals("defend_structure")) {
			List<InvasionDirector.Candidate> ground = pool.stream().filter(c -> c.estimate().ships() == 0).toList(); if (!ground.isEmpty()) pool = ground;
		}
		// The budget scales only with participants who still have lives, plus the carry left over
		// from earlier waves.
		s.budget = InvasionDirector.budget(p, s.wave, (int) s.participants.stream().filter(id -> s.lives.getOrDefault(id, 0) > 0).count(), s.carry);
		// The spawn allowance is the configured per-wave limit minus definitions already spawned
		// this wave, floored at 0.
		List<InvasionDirector.Candidate> selected = InvasionDirector.choose(pool, p, s.wave, s.budget, Math.max(0, AmbushSafetyConfig.INVASION_SPAWNS.get() - s.definitionsThisWave),
				AmbushRuntime.factions(), Math::random, s.usedDefinitions);
		if (selected.isEmpty()) { if (++s.retries > p.waveInt("empty_wave_retries", 6)) finish(server, s, false, "No compatible encounter fits this wave's budget."); return; }
		int accepted = 0; double spent = 0;
		for (InvasionDirector.Candidate c : selected) {
			// Each accepted spawn turns the bearing 137.5 degrees, giving 0, 137.5, 275 and so on,
			// which spreads wave ships around the anchor.
			AmbushDefinition definition = prepare(c.definition(), s, false, accepted * 137.5);
			stampEncounter(definition.raw(), s.waveEncounter);
			// The first candidate that does not fit capacity stops the loop; spawns already
			// accepted remain.
			if (!capacity(server, player, AmbushPlan.inspect(definition.raw(), null))) break;
			if (AmbushRuntime.spawnInvasion(player, definition, s.anchor())) { accepted++; spent += c.cost(); s.definitionsThisWave++;
				s.usedDefinitions.merge(c.definition().id(), 1, Integer::sum); s.history.add("wave=" + s.wave + " " + c.definition().id()); if (s.history.size() > 128) s.history.removeFirst(); }
			// Ground mobs are scanned only in the deciding player's level.
			rememberGround(player.serverLevel(), s);
		}
		// The attempt fails only when nothing was accepted and neither ships of this wave nor
		// tracked ground mobs exist, so ships from an earlier attempt still move the wave to
		// FIGHT.
		if (accepted <= 0 && ships(server, s.waveEncounter).isEmpty() && s.groundMobs.isEmpty()) {
			if (++s.retries > p.waveInt("empty_wave_retries", 6)) finish(server, s, false, "No safe spawn positions after bounded retries.");
		} else {
			// Unspent budget times carry_fraction, capped at 4000; for example budget 300, spent
			// 200 and fraction .5 give a carry of 50.
			s.carry = Math.min(4000, Math.max(0, s.budget - spent) * InvasionProfile.number(p.section("budget"), "carry_fraction", .5, 0, 1));
			transition(server, s, Phase.FIGHT);
		}
	}

	/**
	 * Counts every journal entry as a ship, living ambush_owned entities in all levels as
	 * entities, and for ships not yet operational the crew still to come: for example 6 estimated
	 * minus 2 already owned adds 4.
	 */
	private static boolean capacity(MinecraftServer server, ServerPlayer player, AmbushPlan.Estimate estimate) {
		long ships = ShipOperationJournal.get(server).entries().size(); long entities = 0;
		for (ServerLevel level : server.getAllLevels()) for (Entity e : level.getEntities().getAll()) if (e instanceof LivingEntity && e.isAlive() && e.getTags().contains("ambush_owned")) entities++;
		for (ShipRecord ship : ShipOperationJournal.get(server).entries()) if (!ship.isOperational() && !ship.terminalFailure && !ship.cleanupRequested) {
			JsonObject root = new JsonObject(); JsonArray actions = new JsonArray(); actions.add(ship.action()); root.add("actions", actions);
			entities += Math.max(0, AmbushPlan.inspect(root, null).entities() - ship.resources.ownedEntityIds.size());
		}
		AmbushScheduleState schedule = AmbushScheduleState.get(server);
		return ships + estimate.ships() <= AmbushSafetyConfig.INVASION_SHIPS.get() && entities + estimate.entities() <= AmbushSafetyConfig.INVASION_ENTITIES.get()
				&& schedule.countForOwner(player.getUUID()) + estimate.scheduledActions() <= AmbushSafetyConfig.INVASION_SCHEDULED.get()
				&& AmbushPlan.limitFailures(estimate).isEmpty();
	}

	/** Copies a source and converts it into a persistent invasion encounter. */
	static AmbushDefinition prepare(AmbushDefinition source, Session s, boolean objective, double bearing) {
		// Works on a deep copy, so the registered source definition keeps its keys.
		JsonObject root = source.raw().deepCopy();
		for (String key : List.of("unlock", "weight_scaling", "first_unlock_weight", "failure_events", "success_events", "ftb_quests", "encounter_audio", "effects", "sounds")) root.remove(key);
		JsonObject wave = InvasionProfile.object(root, "wave"); if (wave.has("groups")) {
			// Ground groups spawn within min(128, spawn_distance) blocks and no closer than 65% of
			// that; the default 100 gives a ring of 65 to 100 blocks.
			wave.addProperty("radius", Math.min(128, s.profile().waveInt("spawn_distance", 100))); wave.addProperty("minimum_radius", Math.min(128, s.profile().waveInt("spawn_distance", 100)) * .65);
			for (JsonElement e : wave.getAsJsonArray("groups")) tagSpec(e.getAsJsonObject(), s, true);
		}
		if (root.has("actions")) for (JsonElement raw : root.getAsJsonArray("actions")) prepareShip(raw.getAsJsonObject(), s, objective, bearing);
		return AmbushDefinition.readExpanded(source.id(), root);
	}

	/**
	 * Rewrites one ship action in place for invasion use and recurses into its members.
	 */
	private static void prepareShip(JsonObject a, Session s, boolean objective, double bearing) {
		for (String key : List.of("sable_events", "capture", "_ambush_alliance_gift_faction", "absolute_y", "spawn_anchor", "cleanup_at_health_percent", "lifetime_seconds",
				"shared_boss_id", "source_structure", "source_structures")) a.remove(key);
		if (!objective) a.remove("container_loot");
		a.addProperty("_ambush_site_x", s.x); a.addProperty("_ambush_site_y", s.y); a.addProperty("_ambush_site_z", s.z);
		a.addProperty("_ambush_invasion_session", s.id); a.addProperty("avoid_line_of_sight", false); a.addProperty("lifetime_ticks", 0);
		// The objective appears 16–24 blocks out and 12 up; wave ships use spawn_distance, a
		// minimum of 24 and spawn_offset_y.
		a.addProperty("spawn_distance", objective ? 24 : s.profile().waveInt("spawn_distance", 100));
		a.addProperty("minimum_spawn_distance", objective ? 16 : 24);
		a.addProperty("offset_y", objective ? 12 : s.profile().waveInt("spawn_offset_y", 24));
		a.addProperty("spawn_bearing_degrees", bearing);
		// The objective is given 0 for destroyed cleanup, while wave ships use 95.
		a.addProperty("airworthiness_cleanup_enabled", false); a.addProperty("destroyed_cleanup_percent", objective ? 0 : 95); a.addProperty("show_boss_bar", false);
		if (objective) a.addProperty("faction", InvasionProfile.text(s.profile().section("objective"), "faction", "ambush:villager"));
		else {
			// Engine burn is set equal to the wave timeout.
			a.addProperty("engine_burn_ticks", s.profile().waveInt("wave_timeout_ticks", 12000));
			a.addProperty("combat_target_priority", "faction_first"); JsonObject behavior = new JsonObject(); behavior.addProperty("hostile_response", "attack"); a.add("faction_behavior", behavior);
		}
		if (a.has("entities")) for (JsonElement e : a.getAsJsonArray("entities")) tagSpec(e.getAsJsonObject(), s, false);
		// Members fan out 30 degrees apart from the parent bearing; for example 137.5 gives 137.5,
		// 167.5 and 197.5.
		if (a.has("members")) { int index = 0; for (JsonElement member : a.getAsJsonArray("members")) prepareShip(member.getAsJsonObject(), s, objective, bearing + index++ * 30); }
	}

	/**
	 * Adds the session tag, plus the ground marker for ground groups, which census, death and
	 * clearWave use to find these entities, and marks them persistent.
	 */
	private static void tagSpec(JsonObject spec, Session s, boolean ground) {
		JsonArray tags = spec.has("tags") ? spec.getAsJsonArray("tags") : new JsonArray(); tags.add(s.tag()); if (ground) tags.add("ambush_invasion_ground"); spec.add("tags", tags);
		spec.addProperty("persistent", true); spec.addProperty("avoid_line_of_sight", false);
		// Quality scaling starts after starts_at_wave (default 10); at wave 15 units is 5, adding
		// min(400, 5 * 4) = 20 health and min(30, 5 * .5) = 2.5 damage on top of the spec's own
		// values, capped at 2048 and 1024.
		JsonObject q = s.profile().section("quality_scaling"); int units = Math.max(0, s.wave - InvasionProfile.integer(q, "starts_at_wave", 10, 1, 10000));
		spec.addProperty("extra_health", Math.min(2048, InvasionProfile.number(spec, "extra_health", 0, 0, 2048) + Math.min(InvasionProfile.number(q, "maximum_extra_health", 400, 0, 2048), units * InvasionProfile.number(q, "extra_health_per_wave", 4, 0, 2048))));
		spec.addProperty("extra_damage", Math.min(1024, InvasionProfile.number(spec, "extra_damage", 0, 0, 1024) + Math.min(InvasionProfile.number(q, "maximum_extra_damage", 30, 0, 1024), units * InvasionProfile.number(q, "extra_damage_per_wave", .5, 0, 1024))));
		// Passengers inherit the ground flag from their mount.
		if (spec.has("passengers")) for (JsonElement e : spec.getAsJsonArray("passengers")) tagSpec(e.getAsJsonObject(), s, ground);
	}

	/**
	 * Stamps only top-level actions; member actions are not stamped directly.
	 */
	private static void stampEncounter(JsonObject root, String id) { if (root.has("actions")) for (JsonElement raw : root.getAsJsonArray("actions")) raw.getAsJsonObject().addProperty("_ambush_encounter_instance_id", id); }
	/**
	 * Ship records whose encounter instance id equals the given id; the string must be a valid
	 * UUID.
	 */
	private static List<ShipRecord> ships(MinecraftServer server, String encounter) {
		UUID id = UUID.fromString(encounter); return ShipOperationJournal.get(server).entries().stream().filter(r -> id.equals(r.encounterInstanceId)).toList();
	}
	/**
	 * A full scan of the level for live ground mobs of this session; finding any marks combat as
	 * witnessed.
	 */
	private static void rememberGround(ServerLevel level, Session s) {
		for (Entity e : level.getEntities().getAll()) if (e instanceof LivingEntity && e.isAlive() && e.getTags().contains(s.tag()) && e.getTags().contains("ambush_invasion_ground")) s.groundMobs.add(e.getStringUUID());
		if (!s.groundMobs.isEmpty()) s.witnessedCombat = true;
	}
	private int census(MinecraftServer server, Session s, ServerLevel level) {
		// Ids are looked up only in the given level, so a mob that cannot be found there is
		// dropped as gone.
		rememberGround(level, s); s.groundMobs.removeIf(id -> { Entity e = level.getEntity(UUID.fromString(id)); return trackedCombatantGone(e); });
		int count = s.groundMobs.size(); if (count > 0) s.witnessedCombat = true;
		// Captured crew belongs to the defender and must not keep the invasion alive forever.
		for (ShipRecord ship : ships(server, s.waveEncounter)) if (!ship.captured && !ship.cleanupRequested && !ship.terminalFailure) { count++; if (ship.isOperational()) s.witnessedCombat = true; }
		return count;
	}

	/** True when a tracked combatant is missing from the level, dead or removed. */
	static boolean trackedCombatantGone(Entity entity) {
		return entity == null || !entity.isAlive() || entity.isRemoved();
	}

	/**
	 * Credits a kill only when the killer is a participant with lives left. A participant's death
	 * costs a life only if an entity caused it and it happened in range, unless the profile
	 * relaxes either rule.
	 */
	void death(LivingEntity victim, DamageSource damage) {
		for (Session s : new ArrayList<>(sessions.values())) {
			if (victim.getTags().contains(s.tag())) { s.witnessedCombat = true; s.groundMobs.remove(victim.getStringUUID());
				if (damage.getEntity() instanceof ServerPlayer killer && s.participants.contains(killer.getStringUUID()) && s.lives.getOrDefault(killer.getStringUUID(), 0) > 0) s.kills++; setDirty(); }
			if (victim instanceof ServerPlayer player && s.participants.contains(player.getStringUUID())) {
				JsonObject o = s.profile().section("objective");
				if ((InvasionProfile.bool(o, "count_non_combat_deaths", false) || damage.getEntity() != null) && (InvasionProfile.bool(o, "count_deaths_outside_radius", false) || within(s, player))) {
					// The -1 grace marker is replaced on the next tick's grace check, which
					// computes the real end tick.
					s.lives.computeIfPresent(player.getStringUUID(), (id, lives) -> Math.max(0, lives - 1)); s.grace.put(player.getStringUUID(), -1L); setDirty();
					announce(player.server, s, player.getGameProfile().getName() + ": " + s.lives.get(player.getStringUUID()) + " lives remaining.");
					// Participants without a lives entry count as 0 here, so they never block the
					// defeat check.
					if ((s.profile().type().equals("lives") || InvasionProfile.bool(o, "lives_are_fatal", false)) && s.participants.stream().allMatch(id -> s.lives.getOrDefault(id, 0) == 0)) finish(player.server, s, false, "The defenders ran out of lives.");
				}
			}
		}
	}

	/**
	 * Returns true while the player is inside both the grace window and range. The first check
	 * after a death sets the end to now + respawn_grace_ticks (default 200, clamped to 0–1200) in
	 * overworld game time, and an expired entry is removed.
	 */
	boolean grace(ServerPlayer player) { Session s = member(player); if (s == null) return false; Long due = s.grace.get(player.getStringUUID()); if (due == null) return false;
		long now = player.server.overworld().getGameTime(); if (due < 0) { due = now + InvasionProfile.integer(s.profile().section("objective"), "respawn_grace_ticks", 200, 0, 1200); s.grace.put(player.getStringUUID(), due); setDirty(); }
		if (now >= due) { s.grace.remove(player.getStringUUID()); setDirty(); return false; } return within(s, player); }
	static boolean isInvasionEntity(Entity entity) { return entity.getTags().stream().anyMatch(t -> t.startsWith(TAG_PREFIX) && !t.equals(TAG_PREFIX + "ground")); }
	/**
	 * Entities still tagged with a finished session are refused unless they were marked captured.
	 */
	boolean rejectEndedEntity(Entity entity) { return !entity.getPersistentData().getBoolean("ambush_captured") && entity.getTags().stream().anyMatch(endedTags::contains); }

	/**
	 * Removes the wave's scheduled actions, requests cleanup of its uncaptured ships, and across
	 * all levels strips the session tag from captured crew while discarding every other tagged
	 * entity.
	 */
	private void clearWave(MinecraftServer server, Session s) {
		AmbushScheduleState.get(server).removeForEncounter(UUID.fromString(s.waveEncounter));
		for (ShipRecord ship : ships(server, s.waveEncounter)) if (!ship.captured) ship.cleanupRequested = true;
		Set<UUID> capturedCrew = new HashSet<>();
		for (ShipRecord ship : ShipOperationJournal.get(server).entries()) if (ship.captured) capturedCrew.addAll(ship.resources.ownedEntityIds);
		for (ServerLevel level : server.getAllLevels()) {
			// Entities are collected first and discarded after the scan, so the level's entity
			// list is not changed while it is being iterated.
			List<Entity> discard = new ArrayList<>();
			for (Entity e : level.getEntities().getAll()) if (e.getTags().contains(s.tag())) {
				if (capturedCrew.contains(e.getUUID()) || e.getPersistentData().getBoolean("ambush_captured")) e.removeTag(s.tag()); else discard.add(e);
			}
			discard.forEach(AmbushRuntime::safeDiscard);
		}
		s.groundMobs.clear(); ShipOperationJournal.get(server).changed();
	}

	/**
	 * Runs once per session thanks to the containsKey guard. The order matters: the wave is
	 * cleared, the objective settled and victory rewards queued while participants are still
	 * known, and only then is the session removed.
	 */
	private void finish(MinecraftServer server, Session s, boolean victory, String reason) {
		if (!sessions.containsKey(s.id)) return; clearWave(server, s);
		if (s.objectiveId != null) {
			ShipRecord objective = ShipOperationJournal.get(server).get(UUID.fromString(s.objectiveId));
			// Won, the defended balloon is the player's, as a captured ship; lost, it goes.
			if (objective != null) { if (victory) objective.captured = true; else objective.cleanupRequested = true; ShipOperationJournal.get(server).changed(); }
		}
		if (victory) grant(s, "victory");
		announce(server, s, (victory ? "Victory! " : "Invasion ended. ") + reason); if (s.bar != null) s.bar.removeAllPlayers();
		endedTags.add(s.tag()); sessions.remove(s.id); setDirty();
		Ambush.LOGGER.info("Invasion ended id={} profile={} wave={} victory={} reason={}", s.id, s.profileId, s.wave, victory, reason);
	}

	/**
	 * Moves ownership to the given player for the session's uncaptured ships and for scheduled
	 * entries of the current wave or of those ships' encounters.
	 */
	private void reelect(MinecraftServer server, Session s, ServerPlayer player) {
		s.owner = player.getStringUUID(); Set<UUID> encounters = new HashSet<>(); encounters.add(UUID.fromString(s.waveEncounter));
		for (ShipRecord ship : ShipOperationJournal.get(server).entries()) if (!ship.captured && s.id.equals(InvasionProfile.text(ship.action(), "_ambush_invasion_session", ""))) {
			ship.ownerId = player.getUUID(); if (ship.encounterInstanceId != null) encounters.add(ship.encounterInstanceId); }
		AmbushScheduleState scheduled = AmbushScheduleState.get(server); for (AmbushScheduleState.Entry entry : scheduled.entries()) if (encounters.contains(entry.encounterInstanceId)) entry.ownerId = player.getUUID(); scheduled.setDirty();
		ShipOperationJournal.get(server).changed(); setDirty();
	}

	/**
	 * Every transition restarts phaseTicks. The horn plays at the first present defender, pitched
	 * .8 for an incoming wave and 1.2 for a cleared one.
	 */
	private void transition(MinecraftServer server, Session s, Phase next) {
		s.phase = next; s.phaseTicks = 0; setDirty();
		if (next == Phase.TELEGRAPH || next == Phase.INTERMISSION) {
			announce(server, s, next == Phase.TELEGRAPH ? "Wave " + s.wave + " approaching!" : "Wave cleared. Resupply and repair your balloon before the next attack.");
			ServerPlayer listener = present(server, s).stream().findFirst().orElse(null); if (listener != null) listener.serverLevel().playSound(null, listener.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1, next == Phase.TELEGRAPH ? .8f : 1.2f);
		}
	}

	private void updateBar(MinecraftServer server, Session s, List<ServerPlayer> present) {
		if (s.bar == null) s.bar = new ServerBossEvent(Component.literal("Invasion"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
		for (ServerPlayer p : new ArrayList<>(s.bar.getPlayers())) if (!present.contains(p)) s.bar.removePlayer(p);
		double integrity = Double.NaN; if (s.objectiveId != null) { ShipRecord ship = ShipOperationJournal.get(server).get(UUID.fromString(s.objectiveId)); if (ship != null) integrity = ShipIntegrationFacade.adapter().invasionIntegrity(ship); }
		// The name reads, for example, "Invasion 3/10 | fight | Hull 72%", and the hull part
		// appears only with a finite integrity.
		String health = Double.isFinite(integrity) ? " | Hull " + Math.round(integrity) + "%" : ""; s.bar.setName(Component.literal("Invasion " + s.wave + (s.count > 0 ? "/" + s.count : "") + " | " + s.phase.name().toLowerCase(Locale.ROOT) + health));
		// Progress shows hull integrity when known; otherwise it shows wave progress, for example
		// wave 3 of 10 gives 0.2; an endless invasion shows a full bar.
		s.bar.setProgress((float) (Double.isFinite(integrity) ? Math.clamp(integrity / 100, 0, 1) : s.count > 0 ? Math.clamp((s.wave - 1D) / s.count, 0, 1) : 1));
		present.forEach(s.bar::addPlayer);
	}

	/**
	 * Messages reach online participants wherever they are, not only those in range.
	 */
	private void announce(MinecraftServer server, Session s, String message) { for (ServerPlayer player : server.getPlayerList().getPlayers()) if (s.participants.contains(player.getStringUUID())) player.sendSystemMessage(Component.literal(message)); }
	/**
	 * Each participant present at grant time gets their own deep copy of every entry in the given
	 * reward list.
	 */
	private void grant(Session s, String kind) {
		JsonObject rewards = s.profile().section("rewards"); if (!rewards.has(kind)) return;
		for (String player : s.participants) for (JsonElement grant : rewards.getAsJsonArray(kind)) pendingRewards.computeIfAbsent(player, ignored -> new ArrayList<>()).add(grant.getAsJsonObject().deepCopy());
		setDirty();
	}
	/**
	 * A player's whole pending list is taken at once; items that do not fit into the inventory are
	 * dropped at the player, and counts are clamped to 1–64.
	 */
	private void deliverRewards(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.isAlive()) continue;
			List<JsonObject> grants = pendingRewards.remove(player.getStringUUID()); if (grants == null) continue;
			for (JsonObject grant : grants) {
				ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(InvasionProfile.text(grant, "item", "minecraft:emerald"))), InvasionProfile.integer(grant, "count", 1, 1, 64));
				if (!player.getInventory().add(stack)) player.drop(stack, false);
			}
			player.sendSystemMessage(Component.literal("Invasion supplies received.")); setDirty();
		}
	}
}
