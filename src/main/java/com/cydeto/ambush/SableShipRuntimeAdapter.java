/*
 * Drives ship encounters on Sable sub-levels from placement to removal. queue expands bundles,
 * formations and skirmishes into single ship actions by calling itself, and place turns each one
 * into a journalled ShipRecord. From then on ShipOperationJournal is the shared state, and later
 * steps find a ship by the action id stamped into its JSON as SHIP_KEY. tick runs per level,
 * touches only records of that dimension, and calls the per-ship controllers in a fixed order on
 * one health snapshot per ship. Per-ship caches sit in the static HARDWARE and CANNONS maps and
 * the instance maps running and pulses; close drops a ship's entries from all but CANNONS, and
 * resetServerState clears everything.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The ship runtime on Sable and Simulated. {@link #queue} finds a site for a ship action's template by its placement
 * (air, water or surface), builds it as a Sable sub-level, mans it with its crew standing on deck in the plot, and
 * records it in {@link ShipOperationJournal} through its {@link ShipPhase}s. {@link #tick} runs each level's ships:
 * lifetime and departure, faction targeting, the standoff, patrol and altitude controllers (there is no physics: the
 * controllers move the ship's pose at a cruise speed), redstone sequences, {@code sable_events}, capture, and
 * removal through {@link ShipCleanup}, after which the journal record is closed.
 */
final class SableShipRuntimeAdapter implements ShipIntegrationFacade.Adapter {
    /** Stamped on a queued action (and the record's copy) with the ship's action id. */
    static final String SHIP_KEY = "_ambush_ship_action_id";
    /**
     * executeEvent sets this on a nested ship action. place reads it to find the parent record,
     * for generation depth and the inherited encounter id.
     */
    private static final String PARENT_KEY = "_ambush_parent_action_id";
    /** A formation member's or skirmish ship's site: the world position its assembly origin is sought around. */
    private static final String SLOT_KEY = "_ambush_formation_slot";
    /**
     * The only types place builds. Formations, skirmishes and bundles end up as actions of these
     * types.
     */
    private static final Set<String> SHIP_TYPES = Set.of("sable_structure", "sable_boat", "sable_car");
    /**
     * The most a ship moves sideways in one move call. At 20 ticks a second this is 6 blocks a
     * second.
     */
    private static final double CRUISE = 0.3;
    /**
     * Static so invalidateHardware can reach it without an adapter instance. It is keyed by action
     * id and dropped whenever plot positions may have changed (close, rebindDominant,
     * invalidateHardware).
     */
    private static final Map<UUID, List<BlockPos>> HARDWARE = new ConcurrentHashMap<>();
    /**
     * Keyed by the cannon entity's UUID rather than by ship, so the static noteCannonFired can
     * record a shot. Entries here are removed only by resetServerState.
     */
    private static final Map<UUID, CannonCycleState> CANNONS = new ConcurrentHashMap<>();

    /**
     * Holds the last refusal text per player, overwritten by each new refusal, for inspect to
     * show.
     */
    private final Map<UUID, String> refusals = new HashMap<>();
    /**
     * A sequence in progress per ship, as {index of the sequence, index of the next step, tick
     * that step is due}. There is at most one sequence per ship at a time.
     */
    private final Map<UUID, long[]> running = new HashMap<>();
    /**
     * For each ship, the tick at which each pulsed control is switched off again.
     */
    private final Map<UUID, Map<BlockPos, Long>> pulses = new HashMap<>();
    /**
     * Set by clear and dropped by cleanupPending once no journal record still has cleanupRequested
     * set.
     */
    private boolean clearing;
    /**
     * Captured on each tick so invasionIntegrity, which gets no level, can find one. It stays null
     * until the first tick.
     */
    private MinecraftServer server;

    // ---- queue: site, assembly, crew, journal --------------------------------------------------------------------

    @Override
    public int queue(ServerPlayer player, JsonObject action, boolean binding) {
        // An action with no type but an actions array is a bundle. Each object element is queued
        // with the same binding, non-objects are skipped, and the ship counts are summed.
        if (!action.has("type") && action.has("actions")) {
            int queued = 0;
            for (JsonElement element : action.getAsJsonArray("actions"))
                if (element.isJsonObject()) queued += queue(player, element.getAsJsonObject(), binding);
            return queued;
        }
        String type = str(action, "type", "");
        if (type.equals("sable_formation") && action.has("members")) {
            JsonArray members = action.getAsJsonArray("members");
            // The convoy key only needs to exist. One random id then groups every member of this
            // formation.
            String convoy = action.has("convoy") ? UUID.randomUUID().toString() : null;
            ShipRecord leader = null;
            int queued = 0;
            for (int index = 0; index < members.size(); index++) {
                // Picks the member or its fallback, depending on which mods ModList reports as
                // loaded.
                FormationMemberFallback.Selection selection = FormationMemberFallback.select(members.get(index).getAsJsonObject(), ModList.get()::isLoaded);
                JsonObject chosen = selection.member();
                if (selection.fallbackUsed())
                    Ambush.LOGGER.warn("Formation member {} of {} flies its fallback: {} not installed", index, str(action, "structure_key", type), selection.missingMods());
                JsonObject merged = FormationMemberFallback.merge(action, chosen);
                // SHIP_KEY is dropped so the member does not carry the formation's or an earlier
                // member's id; place stamps its own.
                merged.remove(SHIP_KEY);
                merged.addProperty("_ambush_formation_index", index);
                if (convoy != null) merged.addProperty(ConvoyRuntime.CONVOY_ID, convoy);
                if (convoy != null && chosen.has("convoy_role")) merged.addProperty(ConvoyRuntime.CONVOY_ROLE, str(chosen, "convoy_role", ""));
                if (convoy != null && chosen.has("convoy_slot")) merged.addProperty(ConvoyRuntime.CONVOY_SLOT, str(chosen, "convoy_slot", ""));
                // Only members after the first successful one get a slot near it. If member 0
                // fails, member 1 becomes leader and is placed by the usual site search.
                if (leader != null) merged.add(SLOT_KEY, memberSlot(player, action, chosen, leader, index));
                // `queued++ == 0` holds only on the first success. The formation action is then
                // stamped with that leader's id, and the leader record is read back from the
                // journal, where place has already added it.
                if (queue(player, merged, binding) > 0 && queued++ == 0) {
                    action.add(SHIP_KEY, merged.get(SHIP_KEY));
                    leader = ShipOperationJournal.get(player.server).get(UUID.fromString(str(merged, SHIP_KEY, "")));
                }
            }
            return queued;
        }
        if (type.equals("skirmish") && action.has("sides")) return skirmish(player, action, binding);
        // Any other type yields 0 without recording a refusal.
        if (!SHIP_TYPES.contains(type)) return 0;
        String refusal;
        // An exception becomes a refusal here. If it came after assembly, place has already
        // journalled a failed record, which the tick then removes.
        try {
            refusal = place(player, action, binding, type);
        } catch (RuntimeException failure) {
            refusal = "failed: " + failure;
        }
        if (refusal == null) return 1;
        // Kept as, for example, "sable_boat my_boat: template 'x' not found" for inspect to show.
        refusals.put(player.getUUID(), type + " " + str(action, "structure_key", str(action, "template", "")) + ": " + refusal);
        Ambush.LOGGER.warn("Ship action {} refused for {}: {}", type, player.getGameProfile().getName(), refusal);
        return 0;
    }

    /**
     * Where a formation member's assembly origin is sought: the leader's, moved by the member's own offset_x/y/z, else
     * beside the leader, right and left in turn of the way the player looks, 16 blocks further at each pair.
     */
    private static JsonArray memberSlot(ServerPlayer player, JsonObject action, JsonObject member, ShipRecord leader, int index) {
        // Odd indices turn +90 from the heading and even ones -90. The integer division gives
        // distances in pairs: index 1 and 2 at 16 blocks, 3 and 4 at 32, 5 and 6 at 48.
        double angle = Math.toRadians(player.getYRot() + number(action, "spawn_bearing_degrees", 0) + (index % 2 == 1 ? 90 : -90));
        double apart = 16 * ((index + 1) / 2);
        // Authored offsets are world axes, not turned with the player's view.
        Vec3 offset = member.has("offset_x") || member.has("offset_y") || member.has("offset_z")
                ? new Vec3(number(member, "offset_x", 0), number(member, "offset_y", 0), number(member, "offset_z", 0))
                : new Vec3(-Math.sin(angle) * apart, 0, Math.cos(angle) * apart);
        // The leader's anchor is the centre of its pivot block. findSite takes x and z from this
        // slot, and for air placement y too.
        return slot(leader.anchor.add(offset));
    }

    /**
     * skirmish: each side's {@code count} ships, the parent action with the side's keys laid over it, around a centre
     * ahead of the player at spawn_distance; the sides stand evenly round it, {@code separation} apart across it (the
     * first two to the player's right and left), a side's ships side_spread_degrees (15) apart. Each ship takes on the
     * player only within player_engage_range (0 unless authored); their factions make them fight each other.
     */
    private int skirmish(ServerPlayer player, JsonObject action, boolean binding) {
        JsonArray sides = action.getAsJsonArray("sides");
        double bearing = Math.toRadians(player.getYRot() + number(action, "spawn_bearing_degrees", 0));
        // Each side sits half the separation from the centre, so the default 160 puts two sides 80
        // blocks either side.
        double distance = number(action, "spawn_distance", 48), half = number(action, "separation", 160) / 2;
        // absolute_y fixes the height. Otherwise it is the player's y plus offset_y, default 24.
        double y = action.has("absolute_y") ? number(action, "absolute_y", 0) : player.getY() + number(action, "offset_y", 24);
        int queued = 0;
        for (int side = 0; side < sides.size(); side++) {
            JsonObject fields = sides.get(side).getAsJsonObject();
            int count = integer(fields, "count", 1);
            for (int index = 0; index < count; index++) {
                JsonObject ship = action.deepCopy();
                // sides goes so the copy is not expanded again, separation is not needed further,
                // and SHIP_KEY goes so the ship gets its own id.
                for (String key : List.of("sides", "separation", SHIP_KEY)) ship.remove(key);
                for (var field : fields.entrySet())
                    if (!field.getKey().equals("count") && !field.getKey().equals("side_spread_degrees")) ship.add(field.getKey(), field.getValue().deepCopy());
                ship.addProperty("type", SHIP_TYPES.contains(str(fields, "type", "")) ? str(fields, "type", "") : "sable_structure");
                // With the default 0, the steer and crew targeting reach the player only at zero
                // distance, so skirmish ships fight each other unless a range is authored.
                if (!ship.has("player_engage_range")) ship.addProperty("player_engage_range", 0);
                // Side s of n faces 90 + 360*s/n degrees from the bearing, so two sides get 90 and
                // 270. A side's ships fan around that: three ships at 15 degrees lie at -15, 0 and
                // +15.
                double angle = bearing + Math.toRadians(90 + 360.0 * side / sides.size() + (index - (count - 1) / 2.0) * number(fields, "side_spread_degrees", 15));
                // Worked example with the player at x 0, z 0, yaw 0, distance 48 and separation
                // 160. The centre is (0, 48). Side 0 at 90 degrees is placed at (-80, 48), and
                // side 1 at 270 degrees at (80, 48).
                ship.add(SLOT_KEY, slot(new Vec3(player.getX() - Math.sin(bearing) * distance - Math.sin(angle) * half, y,
                        player.getZ() + Math.cos(bearing) * distance + Math.cos(angle) * half)));
                // The first ship placed stamps its id on the skirmish action, as for a formation
                // leader.
                if (queue(player, ship, binding) > 0 && queued++ == 0) action.add(SHIP_KEY, ship.get(SHIP_KEY));
            }
        }
        return queued;
    }

    /**
     * Stored as [x, y, z] doubles, read back in that order by findSite.
     */
    private static JsonArray slot(Vec3 at) {
        JsonArray slot = new JsonArray();
        slot.add(at.x);
        slot.add(at.y);
        slot.add(at.z);
        return slot;
    }

    /** Places one ship action; returns the reason it was refused, or null once it is operational. */
    private String place(ServerPlayer player, JsonObject action, boolean binding, String type) {
        MinecraftServer server = player.server;
        ServerLevel level = player.serverLevel();
        ShipOperationJournal journal = ShipOperationJournal.get(server);
        long now = server.overworld().getGameTime();
        // A server-wide cap counted over every journal record, including those still being
        // removed.
        if (journal.entries().size() >= AmbushSafetyConfig.MAX_SIMULTANEOUS_SHIPS)
            return "the server already runs " + journal.entries().size() + " ships";
        long own = journal.activeFor(player.getUUID());
        // binding lifts only the per-player cap, not the server-wide one or the depth limit.
        if (!binding && own >= AmbushSafetyConfig.MAX_NATURAL_ACTIVE_SHIPS_PER_PLAYER.get())
            return "the player already has " + own + " ships";
        // A parent that is no longer journalled counts as none, so the child starts at depth 0.
        ShipRecord parent = action.has(PARENT_KEY) ? journal.get(UUID.fromString(str(action, PARENT_KEY, ""))) : null;
        int depth = parent == null ? 0 : parent.generationDepth + 1;
        // A ship started by a top-level ship's event is depth 1, its own child depth 2, and so on.
        // The check is against max_generation_depth, else the configured default.
        if (depth > integer(action, "max_generation_depth", AmbushSafetyConfig.MAX_NESTED_FLEET_DEPTH.get()))
            return "nested ships go " + depth + " deep";
        String templateId = str(action, "template", "");
        ResourceLocation id = ResourceLocation.tryParse(templateId);
        StructureTemplate template = id == null ? null : level.getStructureManager().get(id).orElse(null);
        // A template that exists but holds no blocks is refused the same way as a missing one.
        if (template == null || template.blocks().isEmpty()) return "template '" + templateId + "' not found";

        ShipRecord record = new ShipRecord();
        record.ownerId = player.getUUID();
        record.parentActionId = parent == null ? null : parent.actionId;
        record.generationDepth = depth;
        record.encounterInstanceId = EncounterIds.resolve(action, parent == null ? null : parent.encounterInstanceId);
        record.dimension = level.dimension().location().toString();
        record.templateId = templateId;
        record.structureKey = str(action, "structure_key", id.getPath());
        record.createdAt = now;
        // Both phases are entered on the same tick so the record's phase history starts complete.
        record.enterPhase(ShipPhase.QUEUED, now);
        record.enterPhase(ShipPhase.FINDING_SITE, now);
        // Blocks are re-keyed relative to the pivot so the pivot is local (0,0,0), and air is left
        // out. The LinkedHashMap keeps the template's block order.
        BlockPos pivot = assemblyOrigin(action, template);
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        for (StructureTemplate.StructureBlockInfo info : template.blocks())
            if (!info.state().isAir()) states.put(info.pos().subtract(pivot), info.state());
        // The default placement follows the type: water for a boat, surface for a car, air for a
        // structure.
        String placement = str(action, "placement", type.equals("sable_boat") ? "water" : type.equals("sable_car") ? "surface" : "air");
        BlockPos corner = findSite(level, player, action, record, template, placement);
        if (corner == null) return placement + " placement found no site: " + record.lastPlacementRejectReason;

        record.enterPhase(ShipPhase.ASSEMBLING, now);
        // The corner is where the template's (0,0,0) lands, so adding the pivot gives the pivot
        // block's world position.
        BlockPos anchor = corner.offset(pivot);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The sub-level is built from the pivot-relative states, posed at the centre of the anchor
        // block with no rotation.
        ServerSubLevel ship = container.allocateNewSubLevel(anchor.getY(),
                new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), new Quaterniond(), states, Map.of());
        // The tag on the sub-level itself ties it to its action and owner ids.
        CompoundTag data = new CompoundTag();
        data.putUUID("ambush_action_id", record.actionId);
        data.putUUID("ambush_owner_id", record.ownerId);
        data.putString("ambush_structure_key", record.structureKey);
        ship.setUserDataTag(data);
        ship.setName("AMBUSH " + record.structureKey);
        // The force-load ticket is keyed by action id. ticketHeld records that cleanup must
        // release it.
        container.addForceLoadTicket(ship, SableTicketTypes.cleanRoomShip(), record.actionId.toString());
        record.resources.ticketHeld = true;
        record.handle.subLevelId = ship.getUniqueId();
        record.handle.acquiredAt = now;
        BlockPos centre = ship.getPlot().getCenterBlock();
        record.resources.baselinePlotOrigin = centre;
        // Baseline blocks are kept in plot coordinates, plot centre plus local position. health,
        // hardware and mounts subtract baselinePlotOrigin to get local positions back.
        for (BlockPos local : states.keySet()) record.resources.baselineBlocks.add(centre.offset(local).asLong());
        record.initialHullCount = states.size();
        record.healthBaselineSealed = true;
        // The receipt's origin is the world corner. cannons and select later recover the pivot as
        // anchor block minus this origin.
        record.placement = new PlacementReceipt(corner, template.getSize(), 0);
        record.anchor = Vec3.atCenterOf(anchor);
        // Stamped before actionJson is copied, so record.action() carries the ship's own id, which
        // runAll and source depend on.
        action.addProperty(SHIP_KEY, record.actionId.toString());
        record.actionJson = action.toString();
        int crew;
        try {
            fillLoot(ship, states.keySet(), action);
            if (action.has("rope_links")) RopeController.linkShipRopes(ship, action.getAsJsonArray("rope_links"), pivot, record.structureKey);

            record.enterPhase(ShipPhase.FINALIZING, now);
            // Only a sable_structure's crew are treated as airship crew.
            crew = spawnCrew(level, journal, record, ship, states, type.equals("sable_structure"));
        } catch (RuntimeException failure) {
            // The sub-level and its ticket are held by now: journalled as failed, the tick removes them.
            record.terminalFailure = true;
            record.failureReason = "failed: " + failure;
            journal.add(record);
            // Rethrown so queue still reports a refusal, while the journalled failed record lets
            // tick release the sub-level and ticket.
            throw failure;
        }
        // lifetime_ticks wins. Otherwise lifetime_seconds (default 300) is multiplied by 20,
        // giving 6000 ticks. A value of 0 or less leaves cleanupAt at 0, meaning no lifetime.
        double lifetime = action.has("lifetime_ticks") ? number(action, "lifetime_ticks", 0) : number(action, "lifetime_seconds", 300) * 20;
        record.cleanupAt = lifetime > 0 ? now + (long) lifetime : 0L;
        record.operationalAt = Math.max(1L, now); // 0 is unset
        record.enterPhase(ShipPhase.OPERATIONAL, now);
        journal.add(record);
        // An alliance gift is marked delivered only after the record is journalled as operational.
        if (action.has("_ambush_alliance_gift_faction")) {
            record.allianceGiftFaction = ResourceLocation.tryParse(str(action, "_ambush_alliance_gift_faction", ""));
            FactionSupportService.markGiftOperational(server, record.ownerId, record.allianceGiftFaction);
            record.allianceGiftDeliveryConfirmed = true;
        }
        Ambush.LOGGER.info("Ship {} ({}) of {} stands at {} with {} blocks and {} crew; action {}", record.structureKey, type,
                player.getGameProfile().getName(), anchor.toShortString(), states.size(), crew, record.actionId);
        return null;
    }

    private static BlockPos assemblyOrigin(JsonObject action, StructureTemplate template) {
        JsonElement raw = action.get("assembly_origin");
        // assembly_origin may be [x, y, z] or {x, y, z}. Without it the pivot is the middle of the
        // bottom layer: a 5x3x7 template gives (2, 0, 3).
        if (raw != null && raw.isJsonArray()) return position(raw.getAsJsonArray());
        JsonObject o = raw != null && raw.isJsonObject() ? raw.getAsJsonObject() : null;
        return o != null ? new BlockPos(integer(o, "x", 0), integer(o, "y", 0), integer(o, "z", 0))
                : new BlockPos(template.getSize().getX() / 2, 0, template.getSize().getZ() / 2);
    }

    /**
     * The template's world corner at the first clear site: candidates start ahead of the player at
     * {@code spawn_distance} along {@code spawn_bearing_degrees}, then go round in eight bearings and in rings of
     * {@code spawn_clearance.search_step}, never nearer than {@code minimum_spawn_distance}.
     */
    private static BlockPos findSite(ServerLevel level, ServerPlayer player, JsonObject action, ShipRecord record,
                                     StructureTemplate template, String placement) {
        JsonElement rawClearance = action.get("spawn_clearance");
        JsonObject clearance = rawClearance != null && rawClearance.isJsonObject() ? rawClearance.getAsJsonObject() : new JsonObject();
        // spawn_clearance may be a bare number, taken as the margin, or an object with margin
        // (default 1), search_step and maximum_attempts.
        int margin = rawClearance != null && rawClearance.isJsonPrimitive() ? rawClearance.getAsInt() : integer(clearance, "margin", 1);
        int step = Math.max(1, integer(clearance, "search_step", 4));
        // Attempts are clamped to 1..256, default 32. Each attempt costs one candidate even when
        // the minimum distance skips it.
        int attempts = Math.max(1, Math.min(256, integer(clearance, "maximum_attempts", 32)));
        JsonArray slot = action.has(SLOT_KEY) ? action.getAsJsonArray(SLOT_KEY) : null;
        // A slot already fixes the site, so distance and minimum are 0. The first eight attempts
        // then all try the slot itself, and later rings try 4, 8 and more blocks off.
        double distance = slot != null ? 0 : number(action, "spawn_distance", 48);
        double minimum = slot != null ? 0 : number(action, "minimum_spawn_distance", Math.min(16, distance));
        double bearing = number(action, "spawn_bearing_degrees", 0) + player.getYRot();
        // An invasion's ships are placed from its site, others from the player.
        Vec3 site = action.has("_ambush_site_x") ? new Vec3(number(action, "_ambush_site_x", 0), number(action, "_ambush_site_y", 0),
                number(action, "_ambush_site_z", 0)) : player.position();
        double fromX = slot != null ? slot.get(0).getAsDouble() : site.x + number(action, "offset_x", 0);
        double fromZ = slot != null ? slot.get(2).getAsDouble() : site.z + number(action, "offset_z", 0);
        int sx = template.getSize().getX(), sy = template.getSize().getY(), sz = template.getSize().getZ();
        BlockPos pivot = assemblyOrigin(action, template);
        // This reason remains only if every candidate was skipped for being too near.
        record.lastPlacementRejectReason = "no candidate at least " + minimum + " blocks away";
        for (int attempt = 0; attempt < attempts; attempt++) {
            int ring = attempt / 8;
            // Ring r moves the distance by ((r+1)/2) steps, alternating sign. With distance 48 and
            // step 4 the rings are 48, 44, 52, 40, 56 and so on.
            double d = distance + ((ring & 1) == 0 ? 1 : -1) * ((ring + 1) / 2) * step;
            if (d < minimum) continue;
            // Eight bearings 45 degrees apart per ring, starting from the player's view plus
            // spawn_bearing_degrees.
            double angle = Math.toRadians(bearing + attempt % 8 * 45);
            // The forward vector (-sin, cos) is the game's yaw convention. Subtracting the pivot
            // puts the pivot column, not the corner, on the candidate point.
            int x = (int) Math.floor(fromX - Math.sin(angle) * d) - pivot.getX();
            int z = (int) Math.floor(fromZ + Math.cos(angle) * d) - pivot.getZ();
            // The footprint's y is 0 because only its x and z columns are scanned.
            BoundingBox footprint = new BoundingBox(x, 0, z, x + sx - 1, 0, z + sz - 1);
            int y;
            String reject = null;
            if (placement.equals("water")) {
                int depth = integer(action, "minimum_water_depth", 2);
                ShipPlacementFootprint.Surface top = ShipPlacementFootprint.scan(footprint, (bx, bz) -> {
                    int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
                    // A column fails unless all of the `depth` blocks under its surface hold
                    // fluid. MIN_VALUE then makes lowest and highest differ.
                    for (int dy = 1; dy <= depth; dy++) if (level.getFluidState(new BlockPos(bx, surface - dy, bz)).isEmpty()) return Integer.MIN_VALUE;
                    return surface;
                });
                // All columns must share one water surface. The hull's bottom row goes in the top
                // water block, which is why the clear check below starts one block higher.
                y = top == null ? 0 : top.highest() - 1;
                if (top == null || top.lowest() != top.highest()) reject = "no level water at least " + depth + " deep under the hull";
            } else if (placement.equals("surface")) {
                SurfaceFlatnessConfig config = action.has("surface_flatness")
                        ? SurfaceFlatnessConfig.parse(action.getAsJsonObject("surface_flatness")) : SurfaceFlatnessConfig.DEFAULT;
                SurfaceFlatnessResult flat = SurfaceFlatnessChecker.evaluate(level, new BlockPos(x, 0, z), 0, sx - 1, 0, sz - 1, config);
                record.lastSurfaceFlatness = flat;
                // The hull's bottom row sits one above the highest ground sample the flatness
                // check found.
                y = flat.maximumY() + 1;
                if (!flat.accepted()) reject = "ground not flat: " + flat.reason();
            } else {
                ShipPlacementFootprint.Surface ground = ShipPlacementFootprint.scan(footprint, (bx, bz) -> level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz));
                // The wanted height for the pivot is the slot's y, else absolute_y, else the
                // site's y plus offset_y (24). Subtracting the pivot's y gives the corner's y.
                y = (slot != null ? (int) Math.floor(slot.get(1).getAsDouble()) : action.has("absolute_y") ? integer(action, "absolute_y", 0)
                        : (int) Math.floor(site.y + number(action, "offset_y", 24))) - pivot.getY();
                // The corner is never lower than the highest ground under the footprint plus
                // spawn_terrain_clearance_blocks (8).
                if (ground != null) y = Math.max(y, ground.highest() + integer(action, "spawn_terrain_clearance_blocks", 8));
                if (ground == null) reject = "footprint too large";
            }
            // The clear box starts at y+1 on water, at y on ground, and y-margin in air, and runs
            // up to y plus the template height.
            if (reject == null) reject = blocked(level, x, placement.equals("water") ? y + 1 : placement.equals("surface") ? y : y - margin, z, sx, y + sy, sz, margin);
            // The first candidate that passes wins, so site order decides placement.
            if (reject == null) return new BlockPos(x, y, z);
            record.lastPlacementRejectReason = reject;
        }
        record.lastPlacementRejectReason += " (" + attempts + " sites tried)";
        return null;
    }

    /** Why the hull's box from y {@code from} up (grown by the margin) is not free: a block, the build limit, or another ship. */
    private static String blocked(ServerLevel level, int x, int from, int z, int sx, int top, int sz, int margin) {
        if (from < Level.MIN_Y || top + margin > Level.MAX_Y) return "outside the build height";
        // Every block in the box grown by the margin sideways and on top must be air. With corner
        // (10, 64, 10), size 3x2x3 and margin 1, the box runs from (9, from, 9) to (13, 66, 13).
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(x - margin, from, z - margin), new BlockPos(x + sx - 1 + margin, top - 1 + margin, z + sz - 1 + margin)))
            if (!level.getBlockState(pos).isAir())
                return "no clear space (" + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()) + " at " + pos.toShortString() + ")";
        int y = from;
        int sy = top - from;
        for (ServerSubLevel other : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            BoundingBox3dc b = other.boundingBox();
            // Strict comparisons, so a box that only touches another ship's grown box does not
            // count as overlapping.
            if (b != null && b.maxX() > x - margin && b.minX() < x + sx + margin && b.maxY() > y - margin && b.minY() < y + sy + margin
                    && b.maxZ() > z - margin && b.minZ() < z + sz + margin) return "another ship is there";
        }
        return null;
    }

    private static void fillLoot(ServerSubLevel ship, Set<BlockPos> hull, JsonObject action) {
        JsonElement loot = action.get("container_loot");
        if (loot == null) return;
        List<Container> containers = new ArrayList<>();
        // Sorted local positions put containers in order of y, then z, then x. An array of loot
        // tables is therefore handed out bottom layer first.
        for (BlockPos local : hull.stream().sorted().toList())
            if (ship.getPlot().getEmbeddedLevelAccessor().getBlockEntity(local) instanceof Container container) containers.add(container);
        try {
            for (int index = 0; index < containers.size(); index++)
                if (loot.isJsonObject() || index < loot.getAsJsonArray().size())
                    ContainerLootContract.fill(containers.get(index), loot.isJsonObject() ? loot.getAsJsonObject() : loot.getAsJsonArray().get(index).getAsJsonObject());
        } catch (RuntimeException bad) {
            // A failure stops at the container that threw; containers already filled keep their
            // loot.
            Ambush.LOGGER.warn("Ship container_loot not applied: {}", bad.getMessage());
        }
    }

    /** Puts each {@code entities[]} member on a free spot of the plot: the lowest deck first, nearest the assembly origin. */
    private static int spawnCrew(ServerLevel level, ShipOperationJournal journal, ShipRecord record, ServerSubLevel ship,
                                 Map<BlockPos, BlockState> hull, boolean airship) {
        JsonObject action = record.action();
        if (!action.has("entities")) return 0;
        List<BlockPos> spots = new ArrayList<>();
        for (BlockPos local : hull.keySet())
            if (hull.get(local).blocksMotion() && !hull.containsKey(local.above()) && !hull.containsKey(local.above(2))) spots.add(local.above());
        // Lowest deck first, then nearest the pivot column by squared distance. Local coordinates
        // put the pivot at x 0, z 0.
        spots.sort(Comparator.comparingInt((BlockPos pos) -> pos.getY()).thenComparingInt(pos -> pos.getX() * pos.getX() + pos.getZ() * pos.getZ()));
        ResourceLocation faction = journal.faction(record).faction();
        int placed = 0;
        for (JsonElement raw : action.getAsJsonArray("entities")) {
            JsonObject spec = raw.getAsJsonObject();
            int count;
            try {
                SpawnSpec counts = SpawnSpec.read(spec);
                // Count is drawn from min..max inclusive: min 2, max 4 gives nextInt(3), so 2 to
                // 4.
                count = counts.minCount() + level.random.nextInt(counts.maxCount() - counts.minCount() + 1);
            } catch (JsonParseException invalid) {
                Ambush.LOGGER.warn("Ship crew entry skipped: {}", invalid.getMessage());
                continue;
            }
            for (int index = 0; index < count; index++) {
                // placed indexes spots, so a member that fails to spawn leaves its spot for the
                // next try. Spawning stops once spots run out or MAX_ENTITIES is reached.
                if (placed >= spots.size() || placed >= AmbushSafetyConfig.MAX_ENTITIES.get()) {
                    Ambush.LOGGER.warn("Ship {} has no deck room for more crew", record.structureKey);
                    return placed;
                }
                if (crewMember(level, record, ship, spec, spots.get(placed), airship, faction)) placed++;
            }
        }
        return placed;
    }

    private static boolean crewMember(ServerLevel level, ShipRecord record, ServerSubLevel ship, JsonObject spec, BlockPos local,
                                      boolean airship, ResourceLocation faction) {
        // Crew stand in plot coordinates, not world ones. Track.set below binds them to the
        // sub-level.
        Vec3 spot = Vec3.atBottomCenterOf(ship.getPlot().getCenterBlock().offset(local));
        Entity crew = AmbushRuntime.prepareMob(level, spec, spot, record.ownerId, record.actionId, faction);
        if (crew == null) return false;
        crew.setNoGravity(true);
        JsonObject action = record.action();
        crew.addTag("ambush_ship_deck_crew");
        if (airship) crew.addTag("ambush_airship_aggro");
        // The range is taken from the spec's crossbow_range, then the action's crossbow_range,
        // then aggro_range. It is clamped into the tag, so 1000 gives ambush_aggro_range_512; 0
        // adds no tag.
        double range = number(spec, "crossbow_range", number(action, "crossbow_range", number(action, "aggro_range", 0)));
        if (range > 0) crew.addTag("ambush_aggro_range_" + (int) Math.max(4, Math.min(512, range)));
        if (action.has("friendly_fire") && !action.get("friendly_fire").getAsBoolean()) crew.addTag("ambush_no_friendly_fire");
        if (crew instanceof Mob mob) mob.setPersistenceRequired();
        Track.set(crew, ship);
        // Only a member the level accepted is recorded as owned, so health and capture count just
        // these.
        return level.addFreshEntity(crew) && record.resources.ownedEntityIds.add(crew.getUUID());
    }

    // ---- tick -------------------------------------------------------------------------------------------------------

    @Override
    public void tick(ServerLevel level) {
        MinecraftServer server = this.server = level.getServer();
        ShipOperationJournal journal = ShipOperationJournal.get(server);
        String dimension = level.dimension().location().toString();
        // Overworld time is the one clock, so records in every dimension share a timeline.
        long now = server.overworld().getGameTime();
        boolean any = false;
        // The loop runs over a copy because close removes records from the journal during it.
        for (ShipRecord record : List.copyOf(journal.entries())) {
            if (!dimension.equals(record.dimension)) continue;
            any = true;
            // One ship's failure does not stop the others. It is marked terminal and removed
            // through the cleanup path on the next tick.
            try {
                tickShip(level, journal, record, now);
            } catch (RuntimeException failure) {
                Ambush.LOGGER.error("Ship {} failed and is removed: {}", record.actionId, failure.toString());
                record.terminalFailure = true;
                record.failureReason = "failed: " + failure;
            }
        }
        // The journal is marked changed whenever any ship of this level ticked, since every tick
        // may change record fields.
        if (any) journal.changed();
    }

    private void tickShip(ServerLevel level, ShipOperationJournal journal, ShipRecord record, long now) {
        // Removal may take several ticks. The record is closed only once ShipCleanup.remove
        // reports it done, and a failure shows as FAILED rather than CLEANING.
        if (record.cleanupRequested || record.terminalFailure) {
            record.enterPhase(record.terminalFailure ? ShipPhase.FAILED : ShipPhase.CLEANING, now);
            if (ShipCleanup.remove(level, record, SableTicketTypes.cleanRoomShip())) close(journal, record);
            return;
        }
        JsonObject action = record.action();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(record.ownerId);
        JsonObject departure = object(action, "depart_then_despawn");
        // With no departure block the trigger is "", so departure never starts and the lifetime
        // simply ends below. With the block, the trigger defaults to "lifetime".
        String departOn = departure == null ? "" : str(departure, "trigger", "lifetime");
        boolean departing = record.eventLastFired.containsKey("departure:started");
        // time waits after_ticks (12000) after operational. success waits for a
        // departure:requested mark set outside this method. lifetime waits for cleanupAt.
        if (!departing && (departOn.equals("time") && now >= record.operationalAt + integer(departure, "after_ticks", 12_000)
                || departOn.equals("success") && record.eventLastFired.containsKey("departure:requested")
                || departOn.equals("lifetime") && record.cleanupAt > 0 && now >= record.cleanupAt)) {
            record.eventLastFired.put("departure:started", now);
            departing = true;
        } else if (!departing && record.cleanupAt > 0 && now >= record.cleanupAt
                || departing && now - record.eventLastFired.get("departure:started") >= integer(departure, "timeout_ticks", 2_400)) {
            requestCleanup(record, departing ? "departed" : "lifetime ended");
            return;
        }
        // Rebound before the sub-level lookup, so a split is followed on the same tick.
        rebindDominant(record);
        ServerSubLevel ship = ShipCleanup.ownedSubLevel(level, record);
        if (ship == null) return; // not loaded (or lost): the record waits for its cleanup time
        Vec3 centre = centre(ship);
        if (departing) {
            // Departure ends early once the ship is 256 horizontal blocks from its owner.
            if (owner != null && horizontal(centre, owner.position()) >= number(departure, "minimum_distance", 256)) {
                requestCleanup(record, "departed");
                return;
            }
            // "forward", or no owner online, heads along the ship's own forward, since centre
            // minus (centre minus forward) is forward. Otherwise the ship heads straight away from
            // the owner, aiming 16 blocks ahead each tick with no climb.
            Vec3 from = owner == null || str(departure, "direction", "away_from_player").equals("forward") ? centre.subtract(forward(ship)) : owner.position();
            move(level, record, ship, centre, centre.add(new Vec3(centre.x - from.x, 0, centre.z - from.z).normalize().scale(16)), 0);
        } else if (!record.captured) {
            steer(level, record, action, ship, centre, owner, now);
        }
        // Health is read once, before the sequences and cannons act this tick. events, capture and
        // destroyed all see that same snapshot.
        int[] health = health(ship, record);
        sequences(level, record, action, ship, centre, now);
        releasePulses(record, ship, now);
        crewTargets(level, record, action, centre, owner);
        // These three need the owner online, so they pause while the owner is away.
        if (owner != null) cannons(level, record, action, ship, owner, now);
        if (owner != null) events(level, record, action, centre, owner, health, now);
        if (owner != null) capture(record, action, owner, health, now);
        // shipDestroyed runs once, because the next tick takes the cleanup path.
        if (destroyed(action, health)) {
            AmbushRuntime.shipDestroyed(level.getServer(), record);
            requestCleanup(record, "destroyed");
        }
    }

    /** No hull left, or at least destroyed_cleanup_percent of it gone. */
    private static boolean destroyed(JsonObject action, int[] health) {
        // 0 turns off the percent test. With 60 and 40% of the hull left, 100 - 40 = 60 ≥ 60 and
        // the ship counts as destroyed.
        double at = number(action, "destroyed_cleanup_percent", 0);
        return health[0] <= 0 || at > 0 && 100 - health[0] >= at;
    }

    /** Closes a removed ship's record. */
    private void close(ShipOperationJournal journal, ShipRecord record) {
        // Drops the per-ship HARDWARE, running and pulses entries. An empty failureReason is
        // logged as a plain cleanup.
        if (record.placement != null) record.placement.consume();
        journal.remove(record.actionId);
        SableSplitFailures.clearAction(record.actionId);
        HARDWARE.remove(record.actionId);
        running.remove(record.actionId);
        pulses.remove(record.actionId);
        Ambush.LOGGER.info("Ship {} of {} removed ({}); journal record {} closed", record.structureKey, record.ownerId,
                record.failureReason.isEmpty() ? "cleanup" : record.failureReason, record.actionId);
    }

    private static void requestCleanup(ShipRecord record, String reason) {
        // The first reason wins: a ship whose lifetime ended and which is then destroyed keeps
        // "lifetime ended".
        if (record.cleanupRequested) return;
        record.cleanupRequested = true;
        record.failureReason = reason;
    }

    /** Follows a split fragment that kept two thirds of the authored hull; the old hull becomes a child. */
    private static void rebindDominant(ShipRecord record) {
        UUID old = record.handle.subLevelId;
        UUID next = old == null ? null : SableSplitRebind.dominantSuccessor(old);
        // null means no split has a dominant successor for the current sub-level.
        if (next == null) return;
        SableSplitFailures.followedDominant(old);
        record.resources.childSubLevelIds.remove(next);
        // The old hull becomes a child, so cleanup still removes it. The successor leaves the
        // child list because it is now the handle.
        record.resources.childSubLevelIds.add(old);
        record.handle.subLevelId = next;
        SableSplitFailures.rebound(old, next);
        // The cached control positions belong to the old plot and would be wrong on the successor.
        HARDWARE.remove(record.actionId);
    }

    /** Faction targeting, then the standoff from the target (ship_ai), else the patrol, and the altitude controller. */
    private static void steer(ServerLevel level, ShipRecord record, JsonObject action, ServerSubLevel ship, Vec3 centre,
                              ServerPlayer owner, long now) {
        JsonObject ai = object(action, "ship_ai");
        Vec3 target = null;
        boolean flee = false;
        // Faction targeting runs only for ships with a faction or a parent. Its decision is kept
        // on the record even when it picks no target.
        if (action.has("faction") || record.parentActionId != null) {
            FactionTargeting.Decision decision = FactionTargeting.evaluate(level, record, centre,
                    FactionTargeting.engagementRange(action), now, inSector(action, ship, centre));
            record.factionDecision = decision;
            // A decision steers only while engaging or fleeing.
            if (decision.target() != null && (decision.engaging() || decision.fleeing())) {
                target = decision.target().navigationPosition();
                flee = decision.fleeing();
            }
        }
        ResourceLocation faction = ShipOperationJournal.get(level.getServer()).faction(record).faction();
        // A convoy follower keeps its slot by the leader (ConvoyRuntime); a holding convoy's leader stays where it is.
        ConvoyRuntime.Convoy convoy = ConvoyRuntime.of(ShipOperationJournal.get(level.getServer()), record);
        Vec3 slot = convoy == null ? null : ConvoyRuntime.formationSlot(level, convoy,
                convoy.members().stream().filter(member -> member.record().actionId.equals(record.actionId)).findFirst().orElse(null));
        // A holding convoy's leader gets neither a slot nor the owner as target, so it falls
        // through to patrol.
        boolean hold = convoy != null && ConvoyRuntime.navigationMode(convoy).equals("hold");
        // The owner becomes the target only when nothing else steers the ship. The owner must also
        // be in this level, within player_engage_range (default: the faction engagement range),
        // and allowed as a target by the ship's faction.
        if (target == null && slot == null && !hold && owner != null && owner.serverLevel() == level
                && centre.distanceTo(owner.position()) <= number(action, "player_engage_range", FactionTargeting.engagementRange(action))
                && (faction == null || AmbushRuntime.factions().mayAttackPlayer(owner, faction)))
            target = SableCompat.worldPosition(owner);
        Vec3 goal = null;
        double goalY = Double.NaN;
        // Fleeing aims 16 blocks straight away, sideways only. goalY stays NaN, so the altitude
        // controller below does nothing.
        if (target != null && flee) {
            goal = centre.add(new Vec3(centre.x - target.x, 0, centre.z - target.z).normalize().scale(16));
        } else if (target != null && ai != null && !str(ai, "mode", "chase").equals("disabled")) {
            double want = number(ai, "distance", 48), slack = number(ai, "distance_tolerance", 8), apart = horizontal(centre, target);
            // The ship moves only when off by more than the tolerance: with want 48 and tolerance
            // 8, it closes in at 70 blocks but holds still at 52. Its goal lies on the line from
            // the target at exactly 48.
            if (Math.abs(apart - want) > slack) goal = target.add(new Vec3(centre.x - target.x, 0, centre.z - target.z).normalize().scale(want));
            // It climbs to the target's y plus height_offset, falling back to target_height_offset
            // and then 16.
            goalY = target.y + number(ai, "height_offset", number(action, "target_height_offset", 16));
        } else if (slot != null) {
            goal = slot;
            goalY = slot.y;
        } else {
            PatrolRuntime.Objective objective = PatrolRuntime.currentObjective(level, record, action, now);
            if (objective != null) {
                goal = PatrolRuntime.patrolPoint(level, record, action, objective, centre, now);
                double offset = PatrolRuntime.altitudeOffset(action);
                // Patrol sets a height only when the objective has a centre and the offset is
                // finite.
                if (objective.centre() != null && Double.isFinite(offset)) goalY = objective.centre().y + offset;
            }
        }
        JsonObject altitude = object(action, "altitude_controller");
        double dy = 0;
        if (altitude != null && Double.isFinite(goalY)) {
            int min = integer(altitude, "minimum_signal", 0), max = integer(altitude, "maximum_signal", 15);
            int hover = integer(altitude, "hover_signal", (min + max) / 2);
            double floor = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(centre.x), (int) Math.floor(centre.z))
                    + number(altitude, "minimum_ground_clearance", 8);
            // Clamp order matters because the maximum is applied last and wins. Ground at 70 with
            // clearance 8 raises a goal of 60 to 78, but maximum_target_y 75 brings it back to 75.
            goalY = Math.max(Math.max(goalY, floor), number(altitude, "minimum_target_y", -2048));
            goalY = Math.min(goalY, number(altitude, "maximum_target_y", 2048));
            double deadband = number(altitude, "deadband", 1);
            int desired = ShipControlMath.altitudeSignal(goalY, centre.y, deadband, number(altitude, "gain", 1), min, hover, max);
            // When no hold signal is stored (below 0), the hover signal is the starting point.
            int signal = AltitudeSignalController.choose(record, now, centre.y, goalY, record.verticalVelocity, desired,
                    record.altitudeHoldSignal < 0 ? hover : record.altitudeHoldSignal, integer(action, "max_signal_step", 15), deadband, false);
            record.altitudeHoldSignal = signal;
            record.normalTargetY = goalY;
            // A signal above hover climbs, up to 0.2 a tick at max, and one below sinks, down to
            // 0.2 at min. With 0/15/7, signal 11 gives 0.2*4/8 = 0.1 and signal 3 gives -0.2*4/7 ≈
            // -0.114.
            dy = signal > hover ? 0.2 * (signal - hover) / Math.max(1, max - hover) : -0.2 * (hover - signal) / Math.max(1, hover - min);
        }
        record.verticalVelocity = dy;
        // With no goal but a climb, the ship moves only vertically, because the goal falls back to
        // its own centre.
        if (goal != null || dy != 0) move(level, record, ship, centre, goal == null ? centre : goal, dy);
    }

    /**
     * Living crew without a target take the owner in the ship's level within aggro_range (64) of the ship, as the
     * ship's faction allows, and let the owner go beyond deaggro_range (aggro_range) or in another level; a ship with
     * a player_engage_range (a skirmish's) only within it.
     */
    private static void crewTargets(ServerLevel level, ShipRecord record, JsonObject action, Vec3 centre, ServerPlayer owner) {
        double engage = number(action, "player_engage_range", Double.MAX_VALUE);
        // Both ranges are capped by the engage range. A skirmish ship with engage range 0 gets
        // aggro and deaggro of 0, while aggro 64 with no engage range stays 64.
        double aggro = Math.min(engage, number(action, "aggro_range", 64)), deaggro = Math.min(engage, number(action, "deaggro_range", aggro));
        // An owner offline or in another level counts as infinitely far. Crew on that owner are
        // dropped only when the owner is known, and no new target is picked.
        double apart = owner != null && owner.serverLevel() == level ? centre.distanceTo(SableCompat.worldPosition(owner)) : Double.MAX_VALUE;
        ResourceLocation faction = ShipOperationJournal.get(level.getServer()).faction(record).faction();
        for (Entity crew : living(level, record)) {
            if (!(crew instanceof Mob mob)) continue;
            // Only crew already on the owner are released, crew with other targets are left alone,
            // and idle crew pick the owner up.
            if (owner != null && mob.getTarget() == owner && apart > deaggro) mob.setTarget(null);
            else if (mob.getTarget() == null && apart <= aggro && (faction == null || AmbushRuntime.factions().mayAttackPlayer(owner, faction)))
                mob.setTarget(owner);
        }
    }

    /** Whether a weapon sector of the ship (cannon_swivel_aiming) faces the target; true when none is authored. */
    private static Predicate<CombatTarget> inSector(JsonObject action, ServerSubLevel ship, Vec3 centre) {
        // A missing or non-array cannon_swivel_aiming means no sector limits, so every target is
        // in.
        JsonArray turrets = action.has("cannon_swivel_aiming") && action.get("cannon_swivel_aiming").isJsonArray()
                ? action.getAsJsonArray("cannon_swivel_aiming") : new JsonArray();
        return target -> {
            if (turrets.isEmpty()) return true;
            Vec3 to = target.combatPosition().subtract(centre);
            Vector3d local = ship.logicalPose().orientation().transformInverse(new Vector3d(to.x, to.y, to.z));
            // The bearing is in the ship's own frame: 0 is local -Z (the forward used elsewhere),
            // 90 is +X, and -90 is -X.
            double bearing = Math.toDegrees(Math.atan2(local.x, -local.z));
            for (JsonElement turret : turrets) if (TurretFiringSector.contains(turret.getAsJsonObject(), bearing)) return true;
            return false;
        };
    }

    /**
     * Moves the pose a cruise step toward the goal and by dy; a boat keeps to water and a car to ground of its own
     * height, an airship to clear air.
     */
    private static void move(ServerLevel level, ShipRecord record, ServerSubLevel ship, Vec3 centre, Vec3 goal, double dy) {
        double dx = goal.x - centre.x, dz = goal.z - centre.z, length = Math.sqrt(dx * dx + dz * dz);
        // Each step is capped at CRUISE: a goal 10 blocks east gives a step of 0.3, and one 0.2
        // blocks away gives 0.2. Under 0.05 there is no sideways step.
        double stepX = length < 0.05 ? 0 : dx / length * Math.min(CRUISE, length), stepZ = length < 0.05 ? 0 : dz / length * Math.min(CRUISE, length);
        BoundingBox3dc box = ship.boundingBox();
        // The probe is half a block above the hull's bottom, at the stepped and climbed position.
        BlockPos under = BlockPos.containing(centre.x + stepX, box.minY() + 0.5 + dy, centre.z + stepZ);
        String placement = str(record.action(), "placement", "air");
        boolean ok = switch (placement) {
            // A boat's probe must be in fluid. A car's probe must be the first free block above
            // the ground. An airship needs both the probe and its new centre in air.
            case "water" -> !level.getFluidState(under).isEmpty();
            case "surface" -> level.getHeight(Heightmap.Types.MOTION_BLOCKING, under.getX(), under.getZ()) == under.getY();
            default -> level.getBlockState(under).isAir() && level.getBlockState(BlockPos.containing(centre.x + stepX, centre.y + dy, centre.z + stepZ)).isAir();
        };
        // A refused move drops the climb as well, so the pose stays unchanged this tick.
        if (!ok) return;
        // The pose position is changed in place. There is no velocity; the ship simply moves.
        ship.logicalPose().position().add(stepX, dy, stepZ);
        record.lastAltitudeY = centre.y + dy;
        record.lastAltitudeTick = level.getGameTime();
    }

    // ---- cannons (Create Big Cannons) ------------------------------------------------------------------------------

    /**
     * The hull's cannon mounts are assembled as a micro-structure's are, then loaded once with {@code initial_cannon_loads}
     * after {@code initial_cannon_load_after_ticks}. Each fire activation ({@code redstone_activations} with
     * {@code fire_mount_local}) fires its cannon at the owner within its {@code range} every {@code repeat_ticks} once
     * its cycle allows, pitched by a matching {@code cannon_mount_aiming} or {@code cannon_mechanical_aiming} (through the
     * mount's own pitch; held when a reachable solution is required and none exists) and held to its {@code cannon_alignment} arc;
     * a spent cannon is loaded again {@code reload_after_ticks} after the shot (or the last failed try) by its
     * {@code cannon_reloads} entry.
     */
    private static void cannons(ServerLevel level, ShipRecord record, JsonObject action, ServerSubLevel ship, ServerPlayer owner, long now) {
        if (!CbcCannonController.supportedVersion()) return;
        // Plot centre minus the pivot is the plot position of the template's (0,0,0) corner. Mount
        // and activation positions are therefore template coordinates.
        BlockPos anchor = ship.getPlot().getCenterBlock().subtract(BlockPos.containing(record.anchor).subtract(record.placement.origin));
        long age = now - record.operationalAt;
        // Assembly is retried every tick until it reports complete, and nothing else
        // cannon-related runs until then.
        if (!record.eventLastFired.containsKey("cannons:assembled")) {
            JsonObject assembly = new JsonObject();
            assembly.add("mount_positions", mounts(level, record, anchor));
            assembly.addProperty("lever_delay_ticks", 0);
            if (RuntimeStructureInitializer.assembleCannons(level, anchor, assembly, null, age).complete())
                record.eventLastFired.put("cannons:assembled", now);
            return;
        }
        if (!record.eventLastFired.containsKey("cannons:loaded")) {
            if (age < integer(action, "initial_cannon_load_after_ticks", 0)) return;
            JsonArray loads = new JsonArray();
            for (JsonElement raw : action.has("initial_cannon_loads") ? action.getAsJsonArray("initial_cannon_loads") : new JsonArray()) {
                JsonObject load = raw.getAsJsonObject();
                // An apply_to_all load is copied once per mount found in the hull.
                if (!load.has("apply_to_all") || !load.get("apply_to_all").getAsBoolean()) loads.add(load);
                else for (JsonElement mount : mounts(level, record, anchor)) {
                    JsonObject each = load.deepCopy();
                    each.add("mount_local", mount);
                    loads.add(each);
                }
            }
            // The loaded mark is written before loading, so initial loads are attempted just once
            // whatever they achieve.
            record.eventLastFired.put("cannons:loaded", now);
            int loaded = RuntimeStructureInitializer.loadCannons(level, anchor, loads).affected();
            if (action.has("initial_cannon_loads")) Ambush.LOGGER.info("Ship {} loaded {} of {} cannons", record.structureKey, loaded, loads.size());
        }
        // The aim point is the owner's mid-body.
        Vec3 target = owner.position().add(0, owner.getBbHeight() / 2, 0);
        for (JsonElement raw : action.has("redstone_activations") ? action.getAsJsonArray("redstone_activations") : new JsonArray()) {
            JsonObject fire = raw.getAsJsonObject();
            if (!fire.has("fire_mount_local")) continue;
            BlockPos local = position(fire.getAsJsonArray("fire_mount_local")), mountPos = anchor.offset(local);
            BlockEntity mount = level.getBlockEntity(mountPos);
            Entity cannon = CbcCannonController.contraptionEntity(mount);
            if (cannon == null) continue;
            CannonCycleState cycle = CANNONS.computeIfAbsent(cannon.getUUID(), id -> new CannonCycleState());
            CbcCannonController.CannonLoadState load = CbcCannonController.inspectLoad(level, mount);
            // A loaded cannon is recorded. An empty cannon is reloaded only while its cycle awaits
            // a spent state.
            if (load != null && load.loaded()) cycle.observeLoaded(now, load.hashCode());
            else if (cycle.awaitingSpentState) {
                cycle.observeSpent(now);
                Long tried = record.eventLastFired.get("reload:" + local.toShortString());
                for (JsonElement reload : action.has("cannon_reloads") ? action.getAsJsonArray("cannon_reloads") : new JsonArray())
                    if (position(reload.getAsJsonObject().getAsJsonArray("mount_local")).equals(local)
                            && now - Math.max(cycle.lastFireTick, tried == null ? Long.MIN_VALUE : tried) >= integer(reload.getAsJsonObject(), "reload_after_ticks", 100)) {
                        record.eventLastFired.put("reload:" + local.toShortString(), now);
                        JsonArray one = new JsonArray();
                        one.add(reload);
                        RuntimeStructureInitializer.loadCannons(level, anchor, one);
                    }
            }
            Long last = record.eventLastFired.get("cannon:" + local.toShortString());
            // The mount's plot position is turned into a world position through the ship's pose.
            Vec3 from = ship.logicalPose().transformPosition(Vec3.atCenterOf(mountPos));
            // A shot needs after_ticks since operational and repeat_ticks (100) since the last
            // request. It also needs the cycle's permission, the owner in this level within range
            // (128) of the mount, and, when required, living crew.
            if (age < integer(fire, "after_ticks", 0) || last != null && now - last < integer(fire, "repeat_ticks", 100)
                    || !cycle.mayFire(now) || owner.serverLevel() != level || from.distanceTo(target) > number(fire, "range", 128)
                    || fire.has("require_living_crew") && fire.get("require_living_crew").getAsBoolean() && living(level, record).isEmpty()) continue;
            double horizontal = horizontal(from, target);
            boolean unreachable = false;
            for (String field : List.of("cannon_mount_aiming", "cannon_mechanical_aiming"))
                for (JsonElement rawAim : action.has(field) ? action.getAsJsonArray(field) : new JsonArray()) {
                    JsonObject aim = rawAim.getAsJsonObject();
                    if (!position(aim.getAsJsonArray("mount_local")).equals(local)) continue;
                    double degrees = Math.toDegrees(CannonTrajectory.angle(horizontal, target.y - from.y, number(aim, "velocity", number(action, "velocity", 1)),
                            number(aim, "gravity", number(action, "gravity", 0.05)), number(aim, "drag", 0),
                            CannonTrajectory.useHighArc(str(aim, "trajectory", "low"), horizontal, number(aim, "high_trajectory_min_range", Double.NaN))));
                    // Each matching aim entry pitches the mount, clamped to its pitch limits. A
                    // non-finite angle means no solution, and skips the shot only when a reachable
                    // solution is required.
                    if (Double.isFinite(degrees)) CbcCannonController.setMountPitch(mount,
                            (float) Math.max(number(aim, "min_pitch_degrees", -90), Math.min(number(aim, "max_pitch_degrees", 90), degrees)));
                    else unreachable |= aim.has("require_reachable_firing_solution") && aim.get("require_reachable_firing_solution").getAsBoolean();
                }
            if (unreachable) continue;
            JsonObject alignment = object(fire, "cannon_alignment");
            if (alignment != null) {
                JsonArray aim = alignment.getAsJsonArray("aim_local");
                Vector3d axis = ship.logicalPose().transformNormal(new Vector3d(aim.get(0).getAsDouble(), aim.get(1).getAsDouble(), aim.get(2).getAsDouble()));
                // Both angles use atan2(x, -z), so the wrapped difference is the yaw between the
                // cannon's world axis and the line to the target. The cannon fires only within
                // arc_degrees (5).
                double off = ShipControlMath.wrapDegrees(Math.toDegrees(Math.atan2(axis.x, -axis.z) - Math.atan2(target.x - from.x, from.z - target.z)));
                if (Math.abs(off) > number(alignment, "arc_degrees", 5)) continue;
            }
            // The request and repeat time are stored before firing, so a failed shot also waits
            // repeat_ticks.
            cycle.requestedFire(now);
            record.eventLastFired.put("cannon:" + local.toShortString(), now);
            CbcCannonController.AssembledCannonFireResult result = CbcCannonController.fireAssembledCannon(level, mount, mountPos, null, 2, List.of(), List.of());
            if (Boolean.TRUE.equals(result.successfulShot()))
                Ambush.LOGGER.info("Ship {} fired its cannon at {} at {}", record.structureKey, owner.getGameProfile().getName(), local.toShortString());
        }
    }

    /** The hull's cannon mounts, as positions [x, y, z] from the anchor. */
    private static JsonArray mounts(ServerLevel level, ShipRecord record, BlockPos anchor) {
        JsonArray mounts = new JsonArray();
        for (long packed : record.resources.baselineBlocks)
            if (CbcCannonController.isCannonMountBlock(level.getBlockState(BlockPos.of(packed)))) {
                BlockPos local = BlockPos.of(packed).subtract(anchor);
                mounts.add(JsonParser.parseString("[" + local.getX() + "," + local.getY() + "," + local.getZ() + "]"));
            }
        return mounts;
    }

    // ---- hull, hardware, redstone -------------------------------------------------------------------------------------

    /** {percent of the authored hull still standing, living crew, crew spawned}. */
    private static int[] health(ServerSubLevel ship, ShipRecord record) {
        EmbeddedPlotLevelAccessor accessor = ship.getPlot().getEmbeddedLevelAccessor();
        BlockPos origin = record.resources.baselinePlotOrigin;
        int standing = 0;
        for (long packed : record.resources.baselineBlocks)
            if (!accessor.getBlockState(BlockPos.of(packed).subtract(origin)).isAir()) standing++;
        int total = record.resources.baselineBlocks.size();
        // The percent uses integer division: 137 of 200 standing gives 68. An empty baseline
        // counts as 100. The third value counts every member ever spawned, dead ones included.
        return new int[] {total == 0 ? 100 : standing * 100 / total, living(ship.getLevel(), record).size(), record.resources.ownedEntityIds.size()};
    }

    private static List<Entity> living(ServerLevel level, ShipRecord record) {
        List<Entity> crew = new ArrayList<>();
        for (UUID id : record.resources.ownedEntityIds) {
            // A null level yields no living crew.
            Entity entity = level == null ? null : level.getEntity(id);
            if (entity != null && entity.isAlive()) crew.add(entity);
        }
        return crew;
    }

    /** Plot-local positions of the hull's powered controls (levers, buttons), found once per ship. */
    private static List<BlockPos> hardware(ShipRecord record, ServerSubLevel ship) {
        // Found once per ship, then served from the cache until a split or close drops it.
        // Positions are plot-local, baseline minus plot origin.
        return HARDWARE.computeIfAbsent(record.actionId, id -> {
            List<BlockPos> found = new ArrayList<>();
            EmbeddedPlotLevelAccessor accessor = ship.getPlot().getEmbeddedLevelAccessor();
            for (long packed : record.resources.baselineBlocks) {
                BlockPos local = BlockPos.of(packed).subtract(record.resources.baselinePlotOrigin);
                if (accessor.getBlockState(local).hasProperty(BlockStateProperties.POWERED)) found.add(local);
            }
            return found;
        });
    }

    /** The controls a selector names: template positions, a component (levers, buttons) or a block id. */
    private static List<BlockPos> select(ShipRecord record, ServerSubLevel ship, JsonObject selector) {
        List<BlockPos> controls = hardware(record, ship);
        EmbeddedPlotLevelAccessor accessor = ship.getPlot().getEmbeddedLevelAccessor();
        if (selector.has("position") || selector.has("positions")) {
            // Authored positions are template coordinates and are made local by subtracting the
            // pivot. They are not filtered to powered controls here; step and the analog test skip
            // other blocks.
            BlockPos pivot = BlockPos.containing(record.anchor).subtract(record.placement.origin);
            JsonArray positions = selector.has("positions") ? selector.getAsJsonArray("positions") : new JsonArray();
            if (positions.isEmpty()) positions.add(selector.get("position"));
            List<BlockPos> chosen = new ArrayList<>();
            for (JsonElement p : positions) chosen.add(position(p.getAsJsonArray()).subtract(pivot));
            return chosen;
        }
        String component = str(selector, "component", "levers");
        String block = str(selector, "block", "");
        return controls.stream().filter(local -> {
            String id = BuiltInRegistries.BLOCK.getKey(accessor.getBlockState(local).getBlock()).toString();
            // A block id, when given, must match exactly. Otherwise "levers" takes ids ending in
            // lever, "buttons" ids ending in _button, and any other component matches nothing.
            return block.isEmpty() ? component.equals("levers") ? id.endsWith("lever") : component.equals("buttons") && id.endsWith("_button") : id.equals(block);
        }).toList();
    }

    private static void setPowered(ServerSubLevel ship, BlockPos local, boolean powered) {
        EmbeddedPlotLevelAccessor accessor = ship.getPlot().getEmbeddedLevelAccessor();
        BlockState state = accessor.getBlockState(local);
        // Already in the wanted state, or with no POWERED property: nothing is set.
        if (!state.hasProperty(BlockStateProperties.POWERED) || state.getValue(BlockStateProperties.POWERED) == powered) return;
        // The set happens inside a scope that suppresses advancements for automated ship changes.
        try (AmbushAdvancementGuard.Scope ignored = AmbushAdvancementGuard.suppressAutomatedShipAwards()) {
            accessor.setBlock(local, state.setValue(BlockStateProperties.POWERED, powered), Block.UPDATE_ALL);
        }
    }

    /** One redstone step: set_powered, toggle, pulse or set_analog (powered when the signal is above 0). */
    private void step(ShipRecord record, ServerSubLevel ship, JsonObject step, long now) {
        // The default operation is toggle, which flips each selected control.
        String operation = str(step, "operation", "toggle");
        for (BlockPos local : select(record, ship, step)) {
            BlockState state = ship.getPlot().getEmbeddedLevelAccessor().getBlockState(local);
            if (!state.hasProperty(BlockStateProperties.POWERED)) continue;
            boolean on = switch (operation) {
                // set_powered requires a powered key; its absence throws.
                case "set_powered" -> step.get("powered").getAsBoolean();
                case "set_analog" -> integer(step, "signal", 0) > 0;
                case "pulse" -> true;
                default -> !state.getValue(BlockStateProperties.POWERED);
            };
            setPowered(ship, local, on);
            // A pulse powers now and is switched off by releasePulses pulse_ticks (20) later.
            // Pulsing again moves the off tick.
            if (operation.equals("pulse")) pulses.computeIfAbsent(record.actionId, id -> new HashMap<>()).put(local, now + integer(step, "pulse_ticks", 20));
        }
    }

    private void releasePulses(ShipRecord record, ServerSubLevel ship, long now) {
        Map<BlockPos, Long> due = pulses.get(record.actionId);
        if (due == null) return;
        // Due pulses are switched off and removed in one pass. Later ones stay for a coming tick.
        due.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) return false;
            setPowered(ship, entry.getKey(), false);
            return true;
        });
    }

    /** conditional_redstone_sequences: the highest-priority due sequence whose {@code when} holds runs its steps in order. */
    private void sequences(ServerLevel level, ShipRecord record, JsonObject action, ServerSubLevel ship, Vec3 centre, long now) {
        if (!action.has("conditional_redstone_sequences")) return;
        JsonArray sequences = action.getAsJsonArray("conditional_redstone_sequences");
        long[] run = running.get(record.actionId);
        if (run == null) {
            int pick = ConditionalRedstoneSequence.select(sequences, sequence -> {
                Long last = record.eventLastFired.get("sequence:" + str(sequence, "id", ""));
                long repeat = integer(sequence, "repeat_ticks", 0);
                // A sequence is eligible if it never ran, or if it repeats and repeat_ticks have
                // passed since it last finished. Its when must also hold.
                return (last == null || repeat > 0 && now - last >= repeat)
                        && (!sequence.has("when") || holds(level, record, ship, centre, sequence.getAsJsonObject("when")));
            });
            if (pick < 0) return;
            JsonArray steps = sequences.get(pick).getAsJsonObject().getAsJsonArray("steps");
            // A run starts at step 0, due after the first step's delay.
            run = new long[] {pick, 0, now + integer(steps.get(0).getAsJsonObject(), "delay_ticks", 0)};
            running.put(record.actionId, run);
        }
        JsonObject sequence = sequences.get((int) run[0]).getAsJsonObject();
        JsonArray steps = sequence.getAsJsonArray("steps");
        // Every due step runs in one tick, and each delay counts from the previous step. Delays 0,
        // 10, 0 run step 0 at t and steps 1 and 2 together at t+10.
        while (run[1] < steps.size() && now >= run[2]) {
            JsonObject step = steps.get((int) run[1]).getAsJsonObject();
            // A step whose when fails is skipped but still advances the sequence.
            if (!step.has("when") || holds(level, record, ship, centre, step.getAsJsonObject("when"))) step(record, ship, step, now);
            if (++run[1] < steps.size()) run[2] = now + integer(steps.get((int) run[1]).getAsJsonObject(), "delay_ticks", 0);
        }
        if (run[1] >= steps.size()) {
            running.remove(record.actionId);
            // The finish time is what repeat_ticks counts from. Sequences without an id share the
            // same key.
            record.eventLastFired.put("sequence:" + str(sequence, "id", ""), now);
        }
    }

    /** A sequence condition: all, any, not, ship_y, nearby (players, ships), biome, analog, structure_collision. */
    private static boolean holds(ServerLevel level, ShipRecord record, ServerSubLevel ship, Vec3 centre, JsonObject c) {
        // All keys combine with AND: all needs every entry, any at least one, and an empty any
        // array fails.
        if (c.has("all")) for (JsonElement e : c.getAsJsonArray("all")) if (!holds(level, record, ship, centre, e.getAsJsonObject())) return false;
        boolean any = !c.has("any");
        if (c.has("any")) for (JsonElement e : c.getAsJsonArray("any")) any |= holds(level, record, ship, centre, e.getAsJsonObject());
        if (!any) return false;
        if (c.has("not") && holds(level, record, ship, centre, c.getAsJsonObject("not"))) return false;
        if (c.has("ship_y")) {
            JsonObject range = c.getAsJsonObject("ship_y");
            if (centre.y < number(range, "min", -4096) || centre.y > number(range, "max", 4096)) return false;
        }
        // structure_collision must equal whether a structure stands at the ship's centre.
        if (c.has("structure_collision") && c.get("structure_collision").getAsBoolean() != level.structureManager().hasAnyStructureAt(BlockPos.containing(centre)))
            return false;
        if (c.has("biome")) {
            var biome = level.getBiome(BlockPos.containing(centre));
            boolean match = false;
            // biome may be one id or an array. A leading # names a biome tag.
            for (String id : c.get("biome").isJsonArray() ? AmbushDefinition.strings(c, "biome") : List.of(str(c, "biome", "")))
                match |= id.startsWith("#") ? biome.is(TagKey.create(Registries.BIOME, ResourceLocation.parse(id.substring(1)))) : biome.is(ResourceLocation.parse(id));
            if (!match) return false;
        }
        if (c.has("analog")) {
            JsonObject analog = c.getAsJsonObject("analog");
            int min = analog.has("signal") ? integer(analog, "signal", 0) : integer(analog, "min", 0);
            int max = analog.has("signal") ? min : integer(analog, "max", 15);
            boolean all = !str(analog, "match", "all").equals("any"), seen = false;
            for (BlockPos local : select(record, ship, analog)) {
                BlockState state = ship.getPlot().getEmbeddedLevelAccessor().getBlockState(local);
                // Controls read as 15 when powered and 0 otherwise. signal demands an exact value,
                // and min/max default to 0..15.
                int signal = state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED) ? 15 : 0;
                if (all && (signal < min || signal > max)) return false;
                seen |= signal >= min && signal <= max;
            }
            // In all mode an empty selection passes. In any mode it fails.
            if (!all && !seen) return false;
        }
        // nearby is tested last and its result is returned directly.
        if (c.has("nearby")) {
            JsonObject nearby = c.getAsJsonObject("nearby");
            double range = number(nearby, "range", 32);
            boolean flat = nearby.has("horizontal_only") && nearby.get("horizontal_only").getAsBoolean();
            Set<String> targets = new HashSet<>(AmbushDefinition.strings(nearby, "targets"));
            Set<String> relations = new HashSet<>(AmbushDefinition.strings(nearby, "relations"));
            boolean found = false;
            if (targets.contains("players"))
                for (ServerPlayer player : level.players()) found |= (flat ? horizontal(centre, player.position()) : centre.distanceTo(player.position())) <= range;
            if (targets.contains("ships") && !found) {
                ShipOperationJournal journal = ShipOperationJournal.get(level.getServer());
                ResourceLocation mine = journal.faction(record).faction();
                for (ShipRecord other : journal.entries()) {
                    ServerSubLevel hull = other == record ? null : ShipCleanup.ownedSubLevel(level, other);
                    ResourceLocation theirs = journal.faction(other).faction();
                    // A missing faction on either ship counts as neutral.
                    String relation = mine == null || theirs == null ? "neutral" : AmbushRuntime.factions().relation(mine, theirs).name().toLowerCase(Locale.ROOT);
                    found |= hull != null && (relations.isEmpty() || relations.contains(relation))
                            && (flat ? horizontal(centre, centre(hull)) : centre.distanceTo(centre(hull))) <= range;
                }
            }
            return found;
        }
        return true;
    }

    // ---- events and capture -----------------------------------------------------------------------------------------

    /**
     * sable_events: each fires once (or every repeat_ticks) while its trigger holds: spawn, time (after_ticks), range
     * (owner within range), player_y (owner y within min..max), block_percent (hull at or below at_or_below_percent),
     * death (every crew member dead), destroyed, crew_state (living crew at most living_at_most); with a chance.
     * It sends its {@code message} to the owner and runs its actions.
     */
    private void events(ServerLevel level, ShipRecord record, JsonObject action, Vec3 centre, ServerPlayer owner, int[] health, long now) {
        if (!action.has("sable_events")) return;
        int index = 0;
        for (JsonElement raw : action.getAsJsonArray("sable_events")) {
            JsonObject event = raw.getAsJsonObject();
            // Default ids follow the event's position, event_0, event_1 and so on, because the
            // counter increments for every event.
            String id = str(event, "id", "event_" + index++);
            // The trigger may be a nested object or the event object itself.
            JsonObject trigger = event.has("trigger") && event.get("trigger").isJsonObject() ? event.getAsJsonObject("trigger") : event;
            long repeat = integer(event, "repeat_ticks", integer(trigger, "repeat_ticks", 0));
            Long last = record.eventLastFired.get(id);
            // Without a repeat an event fires once; with one, it waits repeat_ticks after it last
            // fired.
            if (last != null && (repeat <= 0 || now - last < repeat)) continue;
            // An event with no trigger type fires on the first tick its owner is online.
            boolean ready = switch (str(trigger, "type", "spawn")) {
                case "time" -> now - record.operationalAt >= integer(trigger, "after_ticks", 0);
                case "range" -> owner.serverLevel() == level && centre.distanceTo(owner.position()) <= number(trigger, "range", number(trigger, "distance", 32));
                case "player_y" -> owner.getY() >= number(trigger, "min", -4096) && owner.getY() <= number(trigger, "max", 4096);
                case "block_percent" -> health[0] <= number(trigger, "at_or_below_percent", 50);
                // death and crew_state need at least one member spawned, so a crewless ship never
                // meets them.
                case "death" -> health[2] > 0 && health[1] == 0;
                case "destroyed" -> destroyed(action, health);
                case "crew_state" -> health[2] > 0 && health[1] <= integer(trigger, "living_at_most", 0);
                default -> true;
            };
            if (!ready) continue;
            // The chance check receives a copy carrying the resolved id.
            JsonObject keyed = event.deepCopy();
            keyed.addProperty("id", id);
            if (!ShipEventChance.allowed(record, keyed, now, level.random.nextDouble())) continue;
            // The fire time is stored before the actions run, so an event that fails partway is
            // not repeated early.
            record.eventLastFired.put(id, now);
            Ambush.debug("Ship event {} of {} fired", id, record.actionId);
            if (event.has("message")) owner.sendSystemMessage(Component.literal(str(event, "message", "")));
            runAll(owner, record, event.getAsJsonArray("actions"));
        }
    }

    private void runAll(ServerPlayer owner, ShipRecord record, JsonArray actions) {
        if (actions == null) return;
        for (JsonElement nested : actions) {
            // Each action is copied and stamped with this ship's id, so executeEvent resolves it
            // to this ship, and encounter ids carry over.
            JsonObject stamped = nested.getAsJsonObject().deepCopy();
            stamped.addProperty(SHIP_KEY, record.actionId.toString());
            EncounterIds.inherit(record.action(), stamped);
            executeEvent(owner, stamped);
        }
    }

    /** capture: once every crew member is dead with at most max_destroyed_percent of the hull lost, the ship is the owner's. */
    private void capture(ShipRecord record, JsonObject action, ServerPlayer owner, int[] health, long now) {
        JsonObject capture = object(action, "capture");
        // Capture needs crew spawned, none alive, and at most max_destroyed_percent (25) of the
        // hull lost: at 80% standing, 20 lost passes.
        if (capture == null || record.captured || health[2] == 0 || health[1] > 0 || 100 - health[0] > number(capture, "max_destroyed_percent", 25)) return;
        record.captured = true;
        Ambush.LOGGER.info("Ship {} captured by {}", record.structureKey, owner.getGameProfile().getName());
        runAll(owner, record, capture.getAsJsonArray("actions"));
        if (capture.has("rewards")) EncounterRewards.apply(owner, capture.get("rewards"));
        if (capture.has("captured_reward_ambush")) AmbushRuntime.triggerChained(owner, str(capture, "captured_reward_ambush", ""), true);
        // post_capture_cleanup_ticks replaces any earlier cleanupAt.
        if (capture.has("post_capture_cleanup_ticks")) record.cleanupAt = now + integer(capture, "post_capture_cleanup_ticks", 0);
    }

    /**
     * A ship event or capture action, at its ship (named by {@link #SHIP_KEY}, else source_structure, else the player's
     * last ship): particle, message, cleanup, redstone, effect (players, or crew, within radius), nested ships; any
     * other type runs through the action runner at the ship.
     */
    @Override
    public int executeEvent(ServerPlayer player, JsonObject action) {
        ShipRecord record = source(player, action);
        ServerLevel level = record == null ? player.serverLevel() : levelOf(player.server, record);
        ServerSubLevel ship = record == null || level == null ? null : ShipCleanup.ownedSubLevel(level, record);
        if (level == null) return 0;
        // The origin is the ship's centre if it is loaded, else its placement anchor, else the
        // player.
        Vec3 origin = ship != null ? centre(ship) : record != null && record.anchor != null ? record.anchor : player.position();
        String type = str(action, "type", "");
        if (type.equals("particle")) return ParticleBurstAction.spawn(level, origin, action) > 0 ? 1 : 0;
        if (type.equals("message")) player.sendSystemMessage(Component.literal(str(action, "message", "")));
        else if (type.equals("cleanup") && record != null) requestCleanup(record, "cleanup event");
        else if (type.equals("redstone") && ship != null) step(record, ship, action, level.getServer().overworld().getGameTime());
        else if (type.equals("effect")) {
            var effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(str(action, "effect", "minecraft:glowing")));
            int applied = 0;
            // Targets are the crew, when "crew" is asked and a ship is known, else every player in
            // the level. Only those within radius (16) count, and an unknown effect applies to
            // none.
            for (Entity target : str(action, "target", "players").equals("crew") && record != null ? living(level, record) : List.copyOf(level.players()))
                if (effect.isPresent() && target instanceof LivingEntity living && SableCompat.worldPosition(living).distanceTo(origin) <= number(action, "radius", 16)
                        && living.addEffect(new MobEffectInstance(effect.get(), integer(action, "duration_ticks", 100), integer(action, "amplifier", 0))))
                    applied++;
            return applied > 0 ? 1 : 0;
        } else if (SHIP_TYPES.contains(type) || type.equals("sable_formation")) {
            JsonObject child = action.deepCopy();
            child.remove(SHIP_KEY);
            if (record != null) child.addProperty(PARENT_KEY, record.actionId.toString());
            // A nested ship carries this ship as parent and goes through queue with binding false,
            // so the per-player cap applies.
            return queue(player, child, false);
        } else if (Set.of("cleanup", "redstone").contains(type)) return 0;
        else AmbushRuntime.runActionAt(player, action, origin);
        return 1;
    }

    // ---- the rest of the adapter ------------------------------------------------------------------------------------

    @Override
    public ShipIntegrationFacade.CleanupResult clear(MinecraftServer server) {
        ShipOperationJournal journal = ShipOperationJournal.get(server);
        Set<UUID> encounters = new HashSet<>();
        int failures = 0;
        clearing = true;
        for (ShipRecord record : List.copyOf(journal.entries())) {
            // Encounters are counted once each. A ship without an encounter id counts as its own.
            encounters.add(record.encounterInstanceId == null ? record.actionId : record.encounterInstanceId);
            requestCleanup(record, "cleared");
            ServerLevel level = levelOf(server, record);
            // A record in an unknown level keeps its cleanup request, which keeps clearing set.
            if (level == null) continue;
            try {
                record.enterPhase(ShipPhase.CLEANING, server.overworld().getGameTime());
                if (ShipCleanup.remove(level, record, SableTicketTypes.cleanRoomShip())) close(journal, record);
                else if (ShipCleanup.ownedSubLevel(level, record) != null) failures++;
            } catch (RuntimeException failure) {
                Ambush.LOGGER.warn("Ship {} could not be removed: {}", record.actionId, failure.toString());
                failures++;
            }
        }
        journal.changed();
        return new ShipIntegrationFacade.CleanupResult(encounters.size(), failures);
    }

    @Override
    public boolean cleanupPending(MinecraftServer server) {
        // clearing stays set until no journal record still has a cleanup request pending.
        if (clearing && ShipOperationJournal.get(server).entries().stream().noneMatch(record -> record.cleanupRequested)) clearing = false;
        return clearing;
    }

    @Override
    public String inspect(ServerPlayer player) {
        StringBuilder text = new StringBuilder();
        long now = player.server.overworld().getGameTime();
        int count = 0;
        for (ShipRecord record : ShipOperationJournal.get(player.server).entries()) {
            if (!player.getUUID().equals(record.ownerId)) continue;
            count++;
            ServerLevel level = levelOf(player.server, record);
            ServerSubLevel ship = level == null ? null : ShipCleanup.ownedSubLevel(level, record);
            Vec3 at = ship == null ? record.anchor : centre(ship);
            // Crew and hull show 0 and "(sub-level not loaded)" while the hull is not loaded. The
            // position then falls back to the anchor.
            text.append(String.format("%n- %s %s phase=%s at %s crew=%d/%d %s", record.structureKey, record.actionId, record.phase,
                    at == null ? "?" : String.format("%.1f, %.1f, %.1f", at.x, at.y, at.z), ship == null ? 0 : living(level, record).size(),
                    record.resources.ownedEntityIds.size(), ship == null ? "(sub-level not loaded)" : "hull=" + health(ship, record)[0] + "%"));
            if (record.cleanupAt > 0) text.append(" cleanup in ").append(Math.max(0, record.cleanupAt - now)).append(" ticks");
            text.append(record.captured ? " captured" : "").append(record.cleanupRequested ? " removing (" + record.failureReason + ")" : "");
        }
        String refusal = refusals.get(player.getUUID());
        return "Ships of " + player.getGameProfile().getName() + ": " + count + text + (refusal == null ? "" : "\nLast refusal: " + refusal);
    }

    @Override
    public Vec3 origin(ServerPlayer player, JsonObject action) {
        ShipRecord record = source(player, action);
        ServerLevel level = record == null ? null : levelOf(player.server, record);
        ServerSubLevel ship = level == null ? null : ShipCleanup.ownedSubLevel(level, record);
        return ship != null ? centre(ship) : record == null ? null : record.anchor;
    }

    @Override
    public UUID actionId(ServerPlayer player, JsonObject action) {
        ShipRecord record = source(player, action);
        return record == null ? null : record.actionId;
    }

    @Override
    public List<Entity> crew(ServerPlayer player) {
        List<Entity> crew = new ArrayList<>();
        for (ShipRecord record : ShipOperationJournal.get(player.server).entries()) {
            ServerLevel level = levelOf(player.server, record);
            // Ships being removed are left out.
            if (player.getUUID().equals(record.ownerId) && !record.cleanupRequested && level != null) crew.addAll(living(level, record));
        }
        return crew;
    }

    @Override
    public boolean sourceHasLivingCrew(ServerPlayer player, JsonObject action) {
        ShipRecord record = source(player, action);
        ServerLevel level = record == null ? null : levelOf(player.server, record);
        return level != null && !living(level, record).isEmpty();
    }

    @Override
    public void resetServerState() {
        // Clears every cache, including CANNONS, which close leaves alone.
        HARDWARE.clear();
        CANNONS.clear();
        refusals.clear();
        running.clear();
        pulses.clear();
        clearing = false;
    }

    @Override
    public UUID cannonOperator(Entity cannon) {
        if (!(cannon.level() instanceof ServerLevel level)) return null;
        for (ShipRecord record : ShipOperationJournal.get(level.getServer()).entries()) {
            // Only a captured ship's cannons are credited to its owner.
            ServerSubLevel ship = record.captured ? ShipCleanup.ownedSubLevel(level, record) : null;
            if (ship != null && ship.getPlot().contains(cannon.position())) return record.ownerId;
        }
        return null;
    }

    @Override
    public BlockPos hullBlockAt(ServerLevel level, ShipRecord record, BlockPos hit) {
        ServerSubLevel ship = ShipCleanup.ownedSubLevel(level, record);
        if (ship == null) return null;
        // A hit already inside the plot is used as is. A world hit is carried into plot space
        // through the inverse pose.
        BlockPos plot = ship.getPlot().contains(Vec3.atCenterOf(hit)) ? hit
                : BlockPos.containing(ship.logicalPose().transformPositionInverse(Vec3.atCenterOf(hit)));
        return ship.getPlot().getEmbeddedLevelAccessor().getBlockState(plot.subtract(ship.getPlot().getCenterBlock())).isAir() ? null : plot;
    }

    /** An invasion objective's integrity: the percent of its authored hull still standing; NaN while its hull is not loaded. */
    @Override
    public double invasionIntegrity(ShipRecord record) {
        // Uses the server captured on tick, so the result is NaN before the first tick.
        ServerLevel level = server == null ? null : levelOf(server, record);
        ServerSubLevel ship = level == null ? null : ShipCleanup.ownedSubLevel(level, record);
        return ship == null ? Double.NaN : health(ship, record)[0];
    }

    /** Before a split that keeps the ship's dominant part: crew on the parent stay bound to it until carried over. */
    static void preserveCrewAcrossDominantSplit(ServerSubLevel parent, ShipRecord entry) {
        for (UUID id : entry.resources.ownedEntityIds) {
            Entity crew = parent.getLevel().getEntity(id);
            // Only living crew inside the parent's plot are rebound to it.
            if (crew != null && crew.isAlive() && parent.getPlot().contains(crew.position())) Track.set(crew, parent);
        }
        // The parent plot is remembered so carryGlueAcrossDominantSplit moves only crew from this
        // plot.
        entry.ownedEntityPlot = parent.getPlot().getCenterBlock();
    }

    /** Carries the crew standing on the split region, and any glue snapshot, over to the successor's plot. */
    static void carryGlueAcrossDominantSplit(ServerLevel level, ShipRecord entry, BlockPos sourceAnchor, BlockPos sourceMin,
                                             BlockPos sourceMax, ServerSubLevel successor) {
        if (entry.ownedEntityPlot != null) {
            for (UUID id : entry.resources.ownedEntityIds) {
                Entity crew = level.getEntity(id);
                SubLevel from = crew == null ? null : crew.sable$getTrackingSubLevel();
                // Crew must be tracked by that remembered parent and stand in the split region,
                // grown by 1 sideways and 2 upward.
                if (!(from instanceof ServerSubLevel parent) || !entry.ownedEntityPlot.equals(parent.getPlot().getCenterBlock())
                        || !new BoundingBox(sourceMin.getX() - 1, sourceMin.getY(), sourceMin.getZ() - 1, sourceMax.getX() + 1,
                        sourceMax.getY() + 2, sourceMax.getZ() + 1).isInside(crew.blockPosition())) continue;
                // The position is carried from parent plot to world, then into the successor's
                // plot.
                crew.setPos(successor.logicalPose().transformPositionInverse(parent.logicalPose().transformPosition(crew.position())));
                Track.set(crew, successor);
            }
            // Cleared so a later split does not carry crew with a stale plot.
            entry.ownedEntityPlot = null;
        }
        if (entry.glueSnapshot != null) {
            entry.glueSnapshotPlot = successor.getPlot().getCenterBlock();
            entry.glueSnapshotOrigin = sourceAnchor;
        }
    }

    static void invalidateHardware(UUID actionId) {
        if (actionId != null) HARDWARE.remove(actionId);
    }

    /** Starts a cannon's reload wait after a fire (Create Big Cannons); its next fire waits for a spend and a load. */
    static void noteCannonFired(Object cannonEntity) {
        if (cannonEntity instanceof Entity cannon)
            CANNONS.computeIfAbsent(cannon.getUUID(), id -> new CannonCycleState()).fired(cannon.level().getGameTime(), 0, 20L);
    }

    // ---- helpers ----------------------------------------------------------------------------------------------------

    /** Binds an entity to a ship it rides; apart so that this class links without Sable (CbcCannonReloadBridge). */
    private static final class Track {
        static void set(Entity entity, ServerSubLevel ship) {
            entity.sable$setTrackingSubLevel(ship);
        }
    }

    /** The ship an action names: SHIP_KEY, else the player's latest live ship with its source_structure(s) or structure_key. */
    private static ShipRecord source(ServerPlayer player, JsonObject action) {
        ShipOperationJournal journal = ShipOperationJournal.get(player.server);
        if (action.has(SHIP_KEY)) {
            // UUID.fromString throws on a malformed id. An id no longer journalled falls back to
            // the search below.
            ShipRecord named = journal.get(UUID.fromString(action.get(SHIP_KEY).getAsString()));
            if (named != null) return named;
        }
        Set<String> keys = new HashSet<>(AmbushDefinition.strings(action, "source_structures"));
        // source_structures wins. Otherwise the first of source_structure and structure_key
        // present is used.
        for (String key : List.of("source_structure", "structure_key")) if (keys.isEmpty() && action.has(key)) keys.add(str(action, key, ""));
        ShipRecord latest = null;
        for (ShipRecord record : journal.entries())
            if (player.getUUID().equals(record.ownerId) && !record.cleanupRequested && (keys.isEmpty() || keys.contains(record.structureKey))) latest = record;
        return latest;
    }

    private static ServerLevel levelOf(MinecraftServer server, ShipRecord record) {
        for (ServerLevel level : server.getAllLevels()) if (level.dimension().location().toString().equals(record.dimension)) return level;
        return null;
    }

    private static Vec3 centre(ServerSubLevel ship) {
        double[] b = SableCompat.worldBoundsOf(ship);
        // The middle of the world bounds, else the pose position when Sable gives no bounds.
        return b == null ? new Vec3(ship.logicalPose().position().x, ship.logicalPose().position().y, ship.logicalPose().position().z)
                : new Vec3((b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2);
    }

    private static Vec3 forward(ServerSubLevel ship) {
        // Local -Z is the ship's forward, flattened to the horizontal and not normalized.
        Vector3d front = ship.logicalPose().transformNormal(new Vector3d(0, 0, -1));
        return new Vec3(front.x, 0, front.z);
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    private static BlockPos position(JsonArray v) {
        return new BlockPos(v.get(0).getAsInt(), v.get(1).getAsInt(), v.get(2).getAsInt());
    }

    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key, String fallback) {
        // These readers accept a null object and fall back for missing or non-primitive values.
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject o, String key, int fallback) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject o, String key, double fallback) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
    }
}
