package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Places a micro_structure action near the player, mans it with its crew, and hands it to MicroStructureState,
 * which runs its runtime and restores the terrain when its lifetime ends. */
final class MicroStructureAction {
    /** One block the placement changed: what stood there before, and what it placed. */
    record PlacedChange(BlockPos position, BlockState before, BlockState placed) {
    }

    /** One block of the structure at its offset from the anchor; a null replace follows the action's replace_mode. */
    private record Piece(BlockPos offset, BlockState state, String replace, boolean blend, String nbt) {
    }

    private MicroStructureAction() {
    }

    /** Places the structure around the origin; returns how many things it started (the structure and its crew),
     * 0 when it could not be placed. */
    static int run(AmbushRuntime runtime, ServerPlayer player, JsonObject action, Vec3 origin) {
        ServerLevel level = player.serverLevel();
        MicroStructureState state = MicroStructureState.get(level.getServer());
        String name = player.getGameProfile().getName();
        // The cap is checked before pieces are read or spots searched, so a capped player costs
        // nothing.
        if (!state.canAdd(player.getUUID())) {
            Ambush.LOGGER.warn("Micro-structure for {} skipped: too many micro-structures are standing", name);
            return 0;
        }
        List<Piece> pieces = pieces(level, action);
        if (pieces == null) {
            return 0;
        }
        int attempts = integer(action, "attempts", 32);
        BlockPos anchor = null;
        List<PlacedChange> changes = null;
        // Each attempt asks for a fresh spot and stops at the first plan that fits. anchor holds
        // the last spot tried and is only meaningful once changes is non-null.
        for (int attempt = 0; attempt < attempts && changes == null; attempt++) {
            Vec3 spot = AmbushRuntime.findSpot(level, player, origin, integer(action, "min_radius", 8),
                    integer(action, "radius", 32), 1, "land", false);
            if (spot != null) {
                // surface_layer_y sinks the anchor below the spot found. With 1, offset-0 pieces
                // sit one block into the ground.
                anchor = BlockPos.containing(spot).below(integer(action, "surface_layer_y", 0));
                changes = plan(level, action, pieces, anchor);
            }
        }
        if (changes == null) {
            Ambush.LOGGER.info("Micro-structure for {} found no spot in {} attempts", name, attempts);
            return 0;
        }
        // Nothing is set until a whole plan has passed. plan only reads the world, so the failed
        // attempts above left it untouched.
        for (PlacedChange change : changes) {
            level.setBlock(change.position(), change.placed(), Block.UPDATE_ALL);
        }
        for (Piece piece : pieces) {
            BlockPos pos = anchor.offset(piece.offset());
            // Only a block the placement set takes the piece's nbt: a left-out or already standing one keeps its own.
            if (piece.nbt() != null && changes.stream().anyMatch(change -> change.position().equals(pos))) {
                loadNbt(level, pos, piece.nbt());
            }
        }
        // Cleanup walks the list in order: the last block placed goes first.
        Collections.reverse(changes);
        // lifetime_ticks wins over lifetime_seconds. The default is 6000 ticks, and 0 keeps the
        // structure until cleared by hand.
        long lifetime = action.has("lifetime_ticks") ? integer(action, "lifetime_ticks", 6000)
                : action.has("lifetime_seconds") ? Math.round(action.get("lifetime_seconds").getAsDouble() * 20.0) : 6000L;
        // Cleanup is timed on the overworld's clock whatever dimension holds the structure. 0
        // stays 0 to mean no cleanup time.
        long cleanupAt = lifetime == 0L ? 0L : level.getServer().overworld().getGameTime() + lifetime;
        UUID id = state.add(player.getUUID(), level, cleanupAt, changes, EncounterIds.ensure(action),
                action.has("faction") ? action.get("faction").getAsString() : null,
                action.has("runtime") ? action.getAsJsonObject("runtime") : null, anchor);
        state.rememberPlacement(player.getUUID(), anchor);
        // The crew spawns only after the blocks are set, so the heightmap it stands on includes
        // the structure.
        List<UUID> crew = crew(runtime, level, player, action, anchor);
        state.recordCrew(id, crew);
        Ambush.LOGGER.info("Micro-structure placed for {} at {}: {} blocks, {} crew, {}", name, anchor.toShortString(),
                changes.size(), crew.size(), cleanupAt == 0L ? "kept until /ambush clear" : "cleanup at tick " + cleanupAt);
        // This counts only crew members that actually spawned, plus one for the structure.
        return 1 + crew.size();
    }

    /** The authored blocks, or the template's, at their offsets from the anchor; null (logged) when one can't be read. */
    private static List<Piece> pieces(ServerLevel level, JsonObject action) {
        List<Piece> pieces = new ArrayList<>();
        if (action.has("template")) {
            ResourceLocation id = ResourceLocation.tryParse(action.get("template").getAsString());
            NbtStructureSnapshot template = id == null ? null : AmbushPreflight.snapshotTemplate(level, id);
            if (template == null) {
                Ambush.LOGGER.warn("Micro-structure template {} is missing", action.get("template").getAsString());
                return null;
            }
            // Template pieces have no replace override, no blend and no nbt. Every one follows
            // replace_mode, and one refused block fails the spot.
            template.blocks().forEach((offset, state) -> pieces.add(new Piece(offset, state, null, false, null)));
            return pieces;
        }
        for (JsonElement raw : action.getAsJsonArray("blocks")) {
            JsonObject block = raw.getAsJsonObject();
            ResourceLocation id = ResourceLocation.tryParse(block.get("block").getAsString());
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                Ambush.LOGGER.warn("Micro-structure block {} is unknown", block.get("block").getAsString());
                return null;
            }
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", id.toString());
            if (block.has("properties")) {
                CompoundTag properties = new CompoundTag();
                for (Map.Entry<String, JsonElement> property : block.getAsJsonObject("properties").entrySet()) {
                    properties.putString(property.getKey(), property.getValue().getAsString());
                }
                tag.put("Properties", properties);
            }
            JsonArray offset = block.getAsJsonArray("offset");
            pieces.add(new Piece(new BlockPos(offset.get(0).getAsInt(), offset.get(1).getAsInt(), offset.get(2).getAsInt()),
                    NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), tag),
                    block.has("replace") ? block.get("replace").getAsString() : null, bool(block, "blend"),
                    block.has("nbt") ? block.get("nbt").getAsString() : null));
        }
        return pieces;
    }

    /**
     * What placing the pieces at the anchor changes, or null when the spot is not fit: a piece may not replace what
     * stands there (a blending piece is left out instead), the clearance above the structure is blocked, or a
     * player's build is near.
     */
    private static List<PlacedChange> plan(ServerLevel level, JsonObject action, List<Piece> pieces, BlockPos anchor) {
        if (nearPlayerBuild(level, action, anchor)) {
            return null;
        }
        String mode = action.has("replace_mode") ? action.get("replace_mode").getAsString() : "replaceable";
        boolean clearOvergrowth = bool(action, "clear_natural_overgrowth");
        List<PlacedChange> changes = new ArrayList<>();
        Map<Long, BlockPos> tops = new HashMap<>();
        for (Piece piece : pieces) {
            BlockPos pos = anchor.offset(piece.offset());
            BlockState before = level.getBlockState(pos);
            // Block states are shared instances, so identity is enough here. A piece already
            // matching the world is not recorded and so is not restored at cleanup.
            if (before != piece.state()) {
                if (level.isOutsideBuildHeight(pos)
                        || !replaceable(level, pos, before, piece.replace() == null ? mode : piece.replace(), clearOvergrowth)) {
                    if (piece.blend()) {
                        continue;
                    }
                    return null;
                }
                changes.add(new PlacedChange(pos, before, piece.state()));
            }
            // This keeps the highest piece per x/z column, with y zeroed in the key. Blended-out
            // pieces skipped above never count as a top.
            tops.merge(BlockPos.asLong(pos.getX(), 0, pos.getZ()), pos, (a, b) -> a.getY() >= b.getY() ? a : b);
        }
        int clearance = integer(action, "build_clearance", 0);
        for (BlockPos top : tops.values()) {
            // This checks up to build_clearance blocks above each column top, and at least one
            // when overgrowth is cleared. Overgrowth is removed at any checked height, but other
            // non-replaceable blocks only fail the spot within the clearance.
            for (int dy = 1; dy <= Math.max(clearance, clearOvergrowth ? 1 : 0); dy++) {
                BlockState there = level.getBlockState(top.above(dy));
                if (clearOvergrowth && overgrowth(there)) {
                    changes.add(new PlacedChange(top.above(dy), there, Blocks.AIR.defaultBlockState()));
                } else if (dy <= clearance && !there.canBeReplaced()) {
                    return null;
                }
            }
        }
        // An empty plan counts as unfit, so a spot where every block already matches is tried
        // again.
        return changes.isEmpty() ? null : changes;
    }

    /** Whether a replace mode lets a piece take the place of a state: air only; replaceable blocks (plants, snow,
     * fluids); those or the terrain's top block; or any terrain but bedrock and blocks holding a block entity.
     * Natural overgrowth may always go when the action clears it. */
    private static boolean replaceable(ServerLevel level, BlockPos pos, BlockState state, String mode, boolean clearOvergrowth) {
        if (clearOvergrowth && overgrowth(state)) {
            return true;
        }
        // Modes are case-insensitive, and any unknown mode acts as "replaceable".
        return switch (mode.toLowerCase(Locale.ROOT)) {
            case "air" -> state.isAir();
            // && binds tighter than ||. With the heightmap at 64, a block-entity-free state at y
            // 63 or above may go, which is the top block itself.
            case "surface" -> state.canBeReplaced() || level.getBlockEntity(pos) == null
                    && pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) - 1;
            case "terrain" -> level.getBlockEntity(pos) == null && !state.is(Blocks.BEDROCK);
            default -> state.canBeReplaced();
        };
    }

    private static boolean overgrowth(BlockState state) {
        // Leaves, or non-air replaceable blocks with no fluid, count as overgrowth. Water and lava
        // never do.
        return state.is(BlockTags.LEAVES) || !state.isAir() && state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** With player_build_chunk_radius or player_build_inhabited_ticks, a spot is refused when a chunk within the
     * radius (2) of the anchor's has had players near it for the ticks (72000) or longer. */
    private static boolean nearPlayerBuild(ServerLevel level, JsonObject action, BlockPos anchor) {
        // Neither key set turns the check off.
        if (!action.has("player_build_chunk_radius") && !action.has("player_build_inhabited_ticks")) {
            return false;
        }
        int radius = integer(action, "player_build_chunk_radius", 2);
        long ticks = integer(action, "player_build_inhabited_ticks", 72_000);
        ChunkPos center = new ChunkPos(anchor);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // (2r+1)² chunks are fetched, 25 at the default radius 2, and the first one over
                // the tick threshold refuses the spot.
                if (level.getChunk(center.x + dx, center.z + dz).getInhabitedTime() >= ticks) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void loadNbt(ServerLevel level, BlockPos pos, String snbt) {
        BlockEntity entity = level.getBlockEntity(pos);
        // A piece whose block holds no block entity has its nbt ignored without a log.
        if (entity == null) {
            return;
        }
        try {
            entity.loadWithComponents(TagParser.parseTag(snbt), level.registryAccess());
            entity.setChanged();
        } catch (Exception invalid) {
            Ambush.LOGGER.warn("Micro-structure block nbt at {} can't be read: {}", pos.toShortString(), invalid.getMessage());
        }
    }

    /** Spawns the crew as the ground wave is spawned: one member per offset from the anchor, else {@code count}
     * (1) standing on the structure at the anchor; members take the action's faction unless they name their own. */
    private static List<UUID> crew(AmbushRuntime runtime, ServerLevel level, ServerPlayer player, JsonObject action, BlockPos anchor) {
        List<UUID> spawned = new ArrayList<>();
        if (!action.has("entities")) {
            return spawned;
        }
        for (JsonElement raw : action.getAsJsonArray("entities")) {
            // The copy is filled in, so the action's own JSON never gains a faction.
            JsonObject spec = raw.getAsJsonObject().deepCopy();
            if (!spec.has("faction") && action.has("faction")) {
                spec.add("faction", action.get("faction"));
            }
            JsonArray offsets = spec.has("offsets") ? spec.getAsJsonArray("offsets") : new JsonArray();
            // An explicit count wins. Otherwise there is one member per offset, and at least 1.
            // Offsets repeat when count exceeds them: count 5 with 2 offsets uses 0,1,0,1,0.
            int count = spec.has("count") && spec.get("count").isJsonPrimitive() ? spec.get("count").getAsInt() : Math.max(1, offsets.size());
            for (int index = 0; index < count; index++) {
                // With no offsets, members stand on the highest motion-blocking block over the
                // anchor, which is the top of the structure.
                BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, anchor);
                if (!offsets.isEmpty()) {
                    JsonArray offset = offsets.get(index % offsets.size()).getAsJsonArray();
                    at = anchor.offset(offset.get(0).getAsInt(), offset.get(1).getAsInt(), offset.get(2).getAsInt());
                }
                Entity member = runtime.spawnMob(level, player, spec, Vec3.atBottomCenterOf(at), EncounterIds.ensure(action), action);
                if (member != null) {
                    spawned.add(member.getUUID());
                }
            }
        }
        return spawned;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static boolean bool(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }
}
