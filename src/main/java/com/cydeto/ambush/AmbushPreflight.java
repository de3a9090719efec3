/*
 * Runs a dry run of an ambush definition's JSON and returns a multi-line text report without
 * spawning anything. inspect walks the "actions" array through inspectActions, which sends each
 * sable_* action to inspectSable; that method records structure_key names, loads each referenced
 * template once into a cached NbtStructureSnapshot, and checks declared local positions, block
 * selectors and hardware minimums against the snapshot's blocks. All findings go into
 * insertion-ordered sets and one-element int arrays that are created once per inspect call and
 * shared by every recursive helper. After the walk, wave sources are checked against the collected
 * names, and AmbushPlan's estimate errors and limit failures are added before the result is set to
 * PASS or FAIL.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.ModList;

/**
 * Holds only static methods; the private constructor stops instances from being created.
 */
final class AmbushPreflight {
    private AmbushPreflight() {
    }

    /**
     * Reports whether ShipActionProfileRegistry knows the given profile id; it only delegates to
     * ShipActionProfileRegistry.contains.
     */
    static boolean profileExists(ResourceLocation id) {
        return ShipActionProfileRegistry.contains(id);
    }

    /**
     * Builds the dry-run report for one definition. The status is PASS only when the failure set
     * is empty at the end; warnings never change it. A definition with two warnings and no
     * failures therefore prints PASS, with a WARN line after the OK line. The sets are
     * LinkedHashSets, so identical messages are printed once and messages keep the order in which
     * they were found.
     */
    static String inspect(MinecraftServer server, AmbushDefinition definition, ServerPlayer player) {
        Set<String> ok = new LinkedHashSet<>();
        Set<String> warnings = new LinkedHashSet<>();
        Set<String> failures = new LinkedHashSet<>();
        Set<String> members = new LinkedHashSet<>();
        Set<String> templates = new LinkedHashSet<>();
        Set<String> sources = new LinkedHashSet<>();
        // Caches snapshots by template id, so a template used by several actions or merged members
        // is read and scanned only once per inspect call.
        Map<ResourceLocation, NbtStructureSnapshot> structureSnapshots = new HashMap<>();
        // Each one-element array is a mutable counter that the recursive helpers update in place:
        // crew sums entity counts, events counts sable_events objects, analog counts control
        // inputs, and loot counts container_loot rules.
        int[] crew = {0};
        int[] events = {0};
        int[] analog = {0};
        int[] loot = {0};

        // When "actions" is absent, JsonNull is passed, so inspectActions returns at once and
        // records nothing except the summary lines added below.
        inspectActions(
            server.overworld(),
            definition.raw().has("actions") ? definition.raw().get("actions") : JsonNull.INSTANCE,
            "$.actions",
            members,
            templates,
            sources,
            crew,
            events,
            analog,
            loot,
            structureSnapshots,
            ok,
            warnings,
            failures
        );

        // Runs only after the whole walk, so the check does not depend on order. A wave source
        // "escort" found in action 0 still matches a structure_key "escort" declared in action 3
        // or inside a nested inline ambush.
        for (String source : sources) {
            if (!members.contains(source)) {
                failures.add("wave source '" + source + "' does not match any structure_key in this definition");
            }
        }
        // The placement values are only echoed as an OK line; no range check is made on them here.
        ok.add("placement: radius=" + definition.radius() + ", attempts=" + definition.attempts()
            + ", Y=" + definition.minY() + ".." + definition.maxY());
        ok.add("templates=" + templates.size() + ", named members=" + members
            + ", configured crew=" + crew[0] + ", lifecycle events=" + events[0]
            + ", analog controls=" + analog[0] + ", loot rules=" + loot[0]);

        // The estimate is computed separately from the raw JSON and the player. Its errors and
        // limit failures go into the same failure set, so either one alone is enough to turn the
        // status to FAIL.
        AmbushPlan.Estimate estimate = AmbushPlan.inspect(definition.raw(), player);
        failures.addAll(estimate.errors());
        failures.addAll(AmbushPlan.limitFailures(estimate));

        String status = failures.isEmpty() ? "PASS" : "FAIL";
        // Each list section always begins with "- ", so an empty structures, spawns or hardware
        // list prints a lone dash. WARN and ERROR lines appear only when their sets are non-empty.
        return "Ambush true dry-run " + definition.id() + ": " + status
            + "\nESTIMATE: ships=" + estimate.ships()
            + ", entities=" + estimate.entities()
            + ", projectiles=" + estimate.projectiles()
            + ", scheduledActions=" + estimate.scheduledActions()
            + ", chunks=" + estimate.chunks()
            + ", maxChunkLoadingDistance=" + estimate.maxChunkDistance()
            + ", nestedFleetDepth=" + estimate.nestedFleetDepth()
            + "\nSTRUCTURES:\n- " + String.join("\n- ", estimate.structures())
            + "\nSPAWNS:\n- " + String.join("\n- ", estimate.spawnPositions())
            + "\nHARDWARE REQUIREMENTS:\n- " + String.join("\n- ", estimate.hardware())
            + "\nOK: " + String.join("; ", ok)
            + (warnings.isEmpty() ? "" : "\nWARN: " + String.join("; ", warnings))
            + (failures.isEmpty() ? "" : "\nERROR: " + String.join("; ", failures))
            + "\nNo entities, structures, waves, loot, or scheduled actions were created.";
    }

    /**
     * Walks one actions array, recursing into inline ambushes with the same shared collections. A
     * value that is not an array returns without effect. This covers both a missing key, passed in
     * as JsonNull, and an object used by mistake.
     */
    private static void inspectActions(
        ServerLevel level,
        JsonElement raw,
        String path,
        Set<String> members,
        Set<String> templates,
        Set<String> sources,
        int[] crew,
        int[] events,
        int[] analog,
        int[] loot,
        Map<ResourceLocation, NbtStructureSnapshot> structureSnapshots,
        Set<String> ok,
        Set<String> warnings,
        Set<String> failures
    ) {
        if (!raw.isJsonArray()) {
            return;
        }
        int index = 0;
        for (JsonElement element : raw.getAsJsonArray()) {
            // The index still advances for entries that are not objects, so a path like
            // "$.actions[2]" always names the third array element, not the third object.
            if (!element.isJsonObject()) { index++; continue; }
            JsonObject action = element.getAsJsonObject();
            // A missing type becomes an empty string. It matches neither branch below, but
            // collectSources still runs on the action.
            String type = string(action, "type", "");
            String here = path + "[" + index + "]";
            // The four sable action types are checked even when that mod is not loaded. Its
            // absence adds only a warning, so such a definition can still PASS.
            if (Set.of("sable_structure", "sable_boat", "sable_car", "sable_formation").contains(type)) {
                if (!ModList.get().isLoaded("sable")) {
                    warnings.add(here + ": Sable is not installed; generic Ambush remains usable but this action cannot assemble");
                }
                inspectSable(
                    level, action, here, members, templates, sources, crew,
                    events, analog, loot, structureSnapshots, ok, warnings,
                    failures
                );
            }
            // Runs for every object action whatever its type, but reads only top-level source
            // keys. Sources are searched in nested JSON only under sable_events, in countPayload.
            collectSources(action, sources);
            if ("inline_ambush".equals(type)) {
                // Uses the "definition" object when one is present. Otherwise the action itself is
                // treated as the definition and its own "actions" field is walked; the reported
                // path says ".definition.actions" in both cases.
                JsonObject nested = action.has("definition") && action.get("definition").isJsonObject()
                    ? action.getAsJsonObject("definition")
                    : action;
                // The recursion shares the member set, so a structure_key reused inside an inline
                // ambush is reported as a duplicate, just like a reuse at the same level.
                inspectActions(
                    level, nested.has("actions") ? nested.get("actions") : JsonNull.INSTANCE,
                    here + ".definition.actions", members, templates,
                    sources, crew, events, analog, loot, structureSnapshots,
                    ok, warnings, failures
                );
            }
            index++;
        }
    }

    /**
     * Checks one sable action, then each of its members. It registers the structure_key, validates
     * the template, counts payload, and reports envelope and flatness settings. Members are then
     * merged over the parent and checked by recursion, so any level of nested members is handled.
     */
    private static void inspectSable(
        ServerLevel level,
        JsonObject action,
        String path,
        Set<String> members,
        Set<String> templates,
        Set<String> sources,
        int[] crew,
        int[] events,
        int[] analog,
        int[] loot,
        Map<ResourceLocation, NbtStructureSnapshot> structureSnapshots,
        Set<String> ok,
        Set<String> warnings,
        Set<String> failures
    ) {
        if (action.has("structure_key")) {
            addUnique(members, action.get("structure_key").getAsString(), path + ".structure_key", failures);
        }
        // For a group that has "members" but no "template", checkTemplate records nothing. Each
        // merged member is checked against its own or its inherited template in the recursion
        // below.
        checkTemplate(level, action, path, templates, structureSnapshots, ok, failures);
        countPayload(action, path, crew, events, analog, loot, sources, warnings);
        // A declared envelope_fill always produces both an OK line and a warning, because lift
        // depends on craft mass that is known only after assembly at runtime.
        if (action.has("envelope_fill")) {
            double fill = action.get("envelope_fill").getAsDouble();
            ok.add(path + ": envelope_fill=" + fill + " declared; runtime will verify every resulting envelope value");
            warnings.add(path + ": lift cannot be proven before Sable assembles and calculates craft mass/envelope capacity");
        }
        if (action.has("surface_flatness") && action.get("surface_flatness").isJsonObject()) {
            // Defaults are applied inside SurfaceFlatnessConfig.parse. The resolved values are
            // only echoed here and not range-checked.
            SurfaceFlatnessConfig config = SurfaceFlatnessConfig.parse(
                action.getAsJsonObject("surface_flatness")
            );
            ok.add(path + ": surface flatness configured padding=" + config.padding()
                + " sample_step=" + config.sampleStep()
                + " max_height_delta=" + config.maxHeightDelta()
                + " max_neighbor_delta=" + config.maxNeighborDelta()
                + " minimum_support_fraction=" + config.minimumSupportFraction()
                + " maximum_fluid_fraction=" + config.maximumFluidFraction());
        }
        // Each member object is laid over a copy of the parent without "members", so member fields
        // replace parent fields of the same name. Parent template "ns:ship" plus member
        // {"structure_key":"b"} is checked as template ns:ship with name b. Fields the member does
        // not replace are inherited. These include the parent's structure_key, which addUnique
        // then reports as a duplicate, and its entities and events, which countPayload counts
        // again for each member.
        if (action.has("members") && action.get("members").isJsonArray()) {
            int index = 0;
            for (JsonElement rawMember : action.getAsJsonArray("members")) {
                if (rawMember.isJsonObject()) {
                    // The copy keeps merging from changing the definition's raw JSON, which
                    // AmbushPlan.inspect reads afterwards. The deep copy of each member value does
                    // the same for the member's own fields.
                    JsonObject merged = action.deepCopy();
                    merged.remove("members");
                    for (Map.Entry<String, JsonElement> field : rawMember.getAsJsonObject().entrySet()) {
                        merged.add(field.getKey(), field.getValue().deepCopy());
                    }
                    inspectSable(
                        level, merged, path + ".members[" + index + "]", members,
                        templates, sources, crew, events, analog, loot,
                        structureSnapshots, ok, warnings, failures
                    );
                }
                // Advances for entries that are not objects too, so member paths match their array
                // positions.
                index++;
            }
        }
    }

    /**
     * Adds this action's crew, events, analog controls and loot rules to the shared counters. It
     * also collects wave sources from event actions and warns about settings that can only be
     * checked with live physics.
     */
    private static void countPayload(
        JsonObject action,
        String path,
        int[] crew,
        int[] events,
        int[] analog,
        int[] loot,
        Set<String> sources,
        Set<String> warnings
    ) {
        // Values from before this action let the final check tell whether this action, and not an
        // earlier one, added events without adding crew.
        int crewBefore = crew[0], eventsBefore = events[0];
        if (action.has("entities") && action.get("entities").isJsonArray()) {
            for (JsonElement raw : action.getAsJsonArray("entities")) {
                if (raw.isJsonObject()) {
                    JsonObject entity = raw.getAsJsonObject();
                    // An entity counts as crew unless it has "crew": false; a missing flag means
                    // true.
                    if (!entity.has("crew") || entity.get("crew").getAsBoolean()) {
                        // A count of {"min":2,"max":5} adds 5, {"min":2} adds 2, -3 adds 0, and an
                        // entity with no count adds 1.
                        crew[0] += count(entity);
                    }
                }
            }
        }
        if (action.has("sable_events") && action.get("sable_events").isJsonArray()) {
            for (JsonElement raw : action.getAsJsonArray("sable_events")) {
                if (raw.isJsonObject()) {
                    // Only object entries count as events. Their nested actions are searched at
                    // any depth, so a source_structure buried inside an event's action tree still
                    // reaches the source check in inspect.
                    events[0]++;
                    JsonObject event = raw.getAsJsonObject();
                    if (event.has("actions")) {
                        collectSourcesDeep(event.get("actions"), sources);
                    }
                }
            }
        }
        if (action.has("redstone_activations") && action.get("redstone_activations").isJsonArray()) {
            // Adds one per activation entry, including entries that are not objects.
            analog[0] += action.getAsJsonArray("redstone_activations").size();
        }
        // These three keys add one analog control in total, even when more than one of them is
        // present.
        if (action.has("throttle_signal") || action.has("throttle_signal_by_y")
            || action.has("altitude_controller")) {
            analog[0]++;
        }
        if (action.has("altitude_controller") && action.get("altitude_controller").isJsonObject()) {
            JsonObject altitude = action.getAsJsonObject("altitude_controller");
            // The values shown are the ones that apply when keys are absent: mode player_offset,
            // offset 0 and tolerance 4.
            warnings.add(path + ": altitude controller mode=" + string(altitude, "mode", "player_offset")
                + " offset=" + number(altitude, "offset", 0.0D)
                + " tolerance=" + number(altitude, "tolerance", 4.0D)
                + " requires live Sable physics verification");
        }
        if (action.has("ship_ai") && action.get("ship_ai").isJsonObject()) {
            JsonObject ai = action.getAsJsonObject("ship_ai");
            warnings.add(path + ": ship AI mode=" + string(ai, "mode", "chase")
                + " distance=" + number(ai, "distance", 48.0D)
                + " height_offset=" + number(ai, "height_offset", 0.0D)
                + " requires live steering verification");
        }
        // An array adds one rule per entry; any other value, such as a single object, adds one.
        if (action.has("container_loot")) {
            JsonElement value = action.get("container_loot");
            loot[0] += value.isJsonArray() ? value.getAsJsonArray().size() : 1;
        }
        // Reports actions that declare lifecycle events but add no crew. This includes entities
        // whose count resolves to 0 and entities marked crew false.
        if (events[0] > eventsBefore && crew[0] == crewBefore) {
            warnings.add(path + ": lifecycle events default to a living-crew gate but no configured crew was found");
        }
    }

    /**
     * Resolves the action's template, caches its snapshot and runs the hardware checks. A missing
     * template is a failure only when the action is not a member group.
     */
    private static void checkTemplate(
        ServerLevel level,
        JsonObject action,
        String path,
        Set<String> templates,
        Map<ResourceLocation, NbtStructureSnapshot> structureSnapshots,
        Set<String> ok,
        Set<String> failures
    ) {
        if (!action.has("template")) {
            if (!action.has("members")) {
                failures.add(path + ": missing template");
            }
            return;
        }
        String raw = action.get("template").getAsString();
        // Records the raw string, so "ship" and "minecraft:ship" count as two templates in the
        // summary, even though both parse to the same id and share one cached snapshot.
        templates.add(raw);
        try {
            ResourceLocation id = ResourceLocation.parse(raw);
            // HashMap.computeIfAbsent stores nothing when the function returns null, so a missing
            // template is looked up again each time it is referenced and reported at each path.
            NbtStructureSnapshot snapshot = structureSnapshots.computeIfAbsent(
                id,
                templateId -> snapshotTemplate(level, templateId)
            );
            if (snapshot == null) {
                failures.add(path + ": missing template resource " + id);
                return;
            }
            ok.add(path + ": template " + raw + " exists");
            inspectTemplateHardware(snapshot, action, path, ok, failures);
        } catch (RuntimeException invalid) {
            // Tells two cases apart. If tryParse also fails, the string is not a valid resource
            // location. Otherwise the exception came from loading or checking the template and is
            // shown by its toString.
            failures.add(ResourceLocation.tryParse(raw) == null
                ? path + ".template: invalid resource location '" + raw + "'"
                : path + ": template check failed: " + invalid);
        }
    }

    /**
     * Loads a template through the level's structure manager and copies its size and block states
     * into a snapshot. It returns null when the manager has no template with this id. Positions
     * are template-local, starting at BlockPos.ZERO, with default place settings.
     */
    static NbtStructureSnapshot snapshotTemplate(
        ServerLevel level,
        ResourceLocation templateId
    ) {
        StructureTemplate template = level.getStructureManager().get(templateId).orElse(null);
        if (template == null) {
            return null;
        }
        Vec3i size = template.getSize();
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        StructurePlaceSettings settings = new StructurePlaceSettings();
        // Filters the template once for each registered block type. Entries are gathered in
        // registry order, and in template order within each type, into the LinkedHashMap.
        for (Block block : BuiltInRegistries.BLOCK) {
            for (StructureTemplate.StructureBlockInfo info
                : template.filterBlocks(BlockPos.ZERO, settings, block)) {
                // Stores an immutable copy of the position so the map key cannot change later.
                blocks.put(info.pos().immutable(), info.state());
            }
        }
        return new NbtStructureSnapshot(
            templateId, size.getX(), size.getY(), size.getZ(), blocks
        );
    }

    /**
     * Counts hardware categories across all template blocks and then runs every position and
     * selector validator for the action. One block can fall into several categories, and it adds
     * one to each of them.
     */
    private static void inspectTemplateHardware(
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path,
        Set<String> ok,
        Set<String> failures
    ) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.blocks().entrySet()) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock());
            for (String category : ShipHardwareClassifier.categories(
                id.toString(), entry.getValue()
            )) {
                counts.merge(category, 1, Integer::sum);
            }
        }
        // Hardware counts are reported even when the size check below fails.
        ok.add(path + ": template hardware observed " + counts);
        // Stops here when any dimension is zero or negative, because every validator below checks
        // positions against these bounds through snapshot.contains.
        if (snapshot.sizeX() <= 0 || snapshot.sizeY() <= 0 || snapshot.sizeZ() <= 0) {
            failures.add("template " + snapshot.templateId() + " has invalid size "
                + snapshot.sizeX() + "x" + snapshot.sizeY() + "x" + snapshot.sizeZ());
            return;
        }
        // The assembly origin must lie inside the template and must not be air; no control or
        // mount type is required.
        validateLocalField(
            failures, snapshot, action, "assembly_origin", path, true, false,
            false
        );
        validateCarControls(failures, snapshot, action, path);
        validateRedstoneActivations(failures, snapshot, action, path);
        validateCannonAssembly(failures, snapshot, action, path);
        validateCannonReferences(failures, snapshot, action, path);
        validateAdditionalLocalPositions(failures, snapshot, action, path);
        validateContainerLoot(failures, snapshot, action, path);
        validateSeatSelectors(failures, snapshot, action, path);
        validateConditionalSequences(failures, snapshot, action, path);
        validateHardwareRequirements(failures, snapshot, action, counts, path);
    }

    /**
     * Each car control key that is present must name a non-air block inside the template that
     * ShipHardwareClassifier accepts as a redstone control.
     */
    private static void validateCarControls(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        if (!action.has("car_controls") || !action.get("car_controls").isJsonObject()) {
            return;
        }
        JsonObject controls = action.getAsJsonObject("car_controls");
        for (String key : List.of(
            "left_turn_lever",
            "right_turn_lever",
            "forward_lever",
            "reverse_lever",
            "directional_gearshift",
            "control_local"
        )) {
            if (controls.has(key)) {
                validateLocalField(
                    failures, snapshot, controls, key, path + ".car_controls",
                    true, true, false
                );
            }
        }
    }

    /**
     * Checks each activation. "positions" and "position" must be redstone controls, while
     * "power_positions" only need to be non-air. Weapon references and block selectors are checked
     * as well. Entries that are not objects are skipped but still take an index.
     */
    private static void validateRedstoneActivations(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        if (!action.has("redstone_activations")
            || !action.get("redstone_activations").isJsonArray()) {
            return;
        }
        int index = 0;
        for (JsonElement raw : action.getAsJsonArray("redstone_activations")) {
            if (!raw.isJsonObject()) {
                index++;
                continue;
            }
            JsonObject activation = raw.getAsJsonObject();
            String base = path + ".redstone_activations[" + index + "]";
            validateLocalList(
                failures, snapshot, activation, "positions",
                base, true, true, false
            );
            validateLocalField(
                failures, snapshot, activation, "position",
                base, true, true, false
            );
            validateLocalList(
                failures, snapshot, activation, "power_positions",
                base, true, false, false
            );
            // The activation's own fire_mount_local is checked against the activation's fire_mode.
            // A nested cannon_alignment.mount_local uses the same fire_mode, which is why the
            // activation is passed separately from the object that holds the key.
            validateActivationWeapon(
                failures, snapshot, activation, activation,
                "fire_mount_local", base
            );
            if (activation.has("cannon_alignment")
                && activation.get("cannon_alignment").isJsonObject()) {
                validateActivationWeapon(
                    failures, snapshot, activation,
                    activation.getAsJsonObject("cannon_alignment"),
                    "mount_local", base + ".cannon_alignment"
                );
            }
            validateSelectorBlockIntersection(
                failures, snapshot, activation, base
            );
            index++;
        }
    }

    /**
     * Assembly positions must be redstone controls, mount positions must be cannon mount blocks,
     * and any block selector on the assembly must match the template.
     */
    private static void validateCannonAssembly(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        if (!action.has("cannon_assembly")
            || !action.get("cannon_assembly").isJsonObject()) {
            return;
        }
        JsonObject assembly = action.getAsJsonObject("cannon_assembly");
        String base = path + ".cannon_assembly";
        validateLocalList(
            failures, snapshot, assembly, "positions",
            base, true, true, false
        );
        validateLocalList(
            failures, snapshot, assembly, "mount_positions",
            base, true, false, true
        );
        validateSelectorBlockIntersection(
            failures, snapshot, assembly, base
        );
    }

    /**
     * For each of the five aiming and loading arrays, mount_local must be a cannon mount,
     * steering_wheel_local must be non-air, and button_local must be a redstone control. Keys that
     * are absent or not arrays are skipped.
     */
    private static void validateCannonReferences(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        for (String key : List.of(
            "cannon_mount_aiming",
            "cannon_mechanical_aiming",
            "cannon_swivel_aiming",
            "initial_cannon_loads",
            "cannon_reloads"
        )) {
            if (!action.has(key) || !action.get(key).isJsonArray()) {
                continue;
            }
            int index = 0;
            for (JsonElement raw : action.getAsJsonArray(key)) {
                if (!raw.isJsonObject()) {
                    index++;
                    continue;
                }
                JsonObject object = raw.getAsJsonObject();
                String base = path + "." + key + "[" + index + "]";
                validateLocalField(
                    failures, snapshot, object, "mount_local",
                    base, true, false, true
                );
                validateLocalField(
                    failures, snapshot, object, "steering_wheel_local",
                    base, true, false, false
                );
                validateLocalField(
                    failures, snapshot, object, "button_local",
                    base, true, true, false
                );
                if ("initial_cannon_loads".equals(key)
                    && object.has("apply_to_all")
                    && object.get("apply_to_all").getAsBoolean()) {
                    // no positional selector
                }
                index++;
            }
        }
        // Without a weapons object there are no fire controls to check, so the method ends after
        // the reference arrays.
        if (!action.has("weapons") || !action.get("weapons").isJsonObject()) {
            return;
        }
        JsonObject weapons = action.getAsJsonObject("weapons");
        // Each fire control needs mount_local on a cannon mount and button_local on a redstone
        // control, the same rules used for the reference arrays above.
        if (weapons.has("fire_controls")
            && weapons.get("fire_controls").isJsonArray()) {
            int index = 0;
            for (JsonElement raw : weapons.getAsJsonArray("fire_controls")) {
                if (raw.isJsonObject()) {
                    JsonObject control = raw.getAsJsonObject();
                    String base = path + ".weapons.fire_controls[" + index + "]";
                    validateLocalField(
                        failures, snapshot, control, "mount_local",
                        base, true, false, true
                    );
                    validateLocalField(
                        failures, snapshot, control, "button_local",
                        base, true, true, false
                    );
                }
                index++;
            }
        }
    }

    /**
     * Checks further position fields, under aiming wheels, mechanical pitch drives, clutch drives,
     * ship AI motion clutches and winch drivetrains, only for being inside the template and
     * non-air. No control or mount type is required.
     */
    private static void validateAdditionalLocalPositions(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        validateLocalFieldsInArray(
            failures, snapshot, action, "cannon_mount_aiming",
            path, List.of("yaw_wheel_local", "pitch_wheel_local")
        );
        if (action.has("cannon_mechanical_aiming")
            && action.get("cannon_mechanical_aiming").isJsonArray()) {
            int index = 0;
            for (JsonElement raw : action.getAsJsonArray("cannon_mechanical_aiming")) {
                if (raw.isJsonObject()) {
                    JsonObject aiming = raw.getAsJsonObject();
                    String base = path + ".cannon_mechanical_aiming[" + index + "]";
                    if (aiming.has("pitch") && aiming.get("pitch").isJsonObject()) {
                        JsonObject pitch = aiming.getAsJsonObject("pitch");
                        for (String key : List.of(
                            "engine_local", "gearshift_control_local",
                            "gearshift_local", "clutch_control_local", "clutch_local"
                        )) {
                            // The full path, with ".pitch." and the key, is built here because
                            // validateLocalFieldAtPath uses the text it is given as the field
                            // name.
                            validateLocalFieldAtPath(
                                failures, snapshot, pitch, key,
                                base + ".pitch." + key, true, false, false
                            );
                        }
                    }
                }
                index++;
            }
        }
        if (action.has("directional_clutch_drives")
            && action.get("directional_clutch_drives").isJsonObject()) {
            validateLocalFieldsInArray(
                failures, snapshot, action.getAsJsonObject("directional_clutch_drives"),
                "drives", path + ".directional_clutch_drives",
                List.of("clutch_local")
            );
        }
        if (action.has("ship_ai") && action.get("ship_ai").isJsonObject()) {
            JsonObject ai = action.getAsJsonObject("ship_ai");
            validateLocalFieldsInArray(
                failures, snapshot, ai, "motion_clutches",
                path + ".ship_ai", List.of("clutch_local", "engine_local", "lever_local")
            );
        }
        if (action.has("rope_winch_controller")
            && action.get("rope_winch_controller").isJsonObject()) {
            JsonObject winch = action.getAsJsonObject("rope_winch_controller");
            validateLocalFieldsInArray(
                failures, snapshot, winch, "drivetrains",
                path + ".rope_winch_controller",
                List.of("engine_local", "clutch_local", "gearshift_local")
            );
        }
    }

    /**
     * Applies validateLocalFieldAtPath to every listed key of every object in owner[arrayKey]. For
     * example, entry 1 with key clutch_local is reported as path.drives[1].clutch_local.
     */
    private static void validateLocalFieldsInArray(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject owner,
        String arrayKey,
        String path,
        List<String> keys
    ) {
        if (!owner.has(arrayKey) || !owner.get(arrayKey).isJsonArray()) {
            return;
        }
        int index = 0;
        for (JsonElement raw : owner.getAsJsonArray(arrayKey)) {
            if (raw.isJsonObject()) {
                JsonObject object = raw.getAsJsonObject();
                for (String key : keys) {
                    validateLocalFieldAtPath(
                        failures, snapshot, object, key,
                        path + "." + arrayKey + "[" + index + "]." + key,
                        true, false, false
                    );
                }
            }
            index++;
        }
    }

    /**
     * Performs the same checks as validateLocalField, but takes the whole field path instead of
     * building it from a base and the key. An absent key is not a failure.
     */
    private static void validateLocalFieldAtPath(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject object,
        String key,
        String field,
        boolean requireNonAir,
        boolean requireControl,
        boolean requireMount
    ) {
        if (!object.has(key)) {
            return;
        }
        BlockPos position = localPosition(object.get(key));
        if (position == null) {
            failures.add(field + " must be a local block position");
            return;
        }
        if (!validateLocalBlockPosition(
            failures, snapshot, field, position, requireNonAir
        )) {
            return;
        }
        // The mount and control checks are separate, so one position can produce both failures.
        BlockState state = snapshot.state(position);
        if (requireMount && !CbcCannonController.isCannonMountBlock(state)) {
            failures.add(field + " " + position
                + " is not a CBC cannon mount; found " + blockId(state));
        }
        if (requireControl && !ShipHardwareClassifier.isRedstoneControl(state)) {
            failures.add(field + " " + position
                + " is not a supported redstone control; found " + blockId(state));
        }
    }

    /**
     * Only the array form of container_loot has positions checked, and each loot position only
     * needs to be non-air inside the template. A single object, though counted as one loot rule,
     * gets no position check here.
     */
    private static void validateContainerLoot(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        if (!action.has("container_loot")) return;
        JsonElement rawLoot = action.get("container_loot");
        if (!rawLoot.isJsonArray()) return;
        int index = 0;
        for (JsonElement raw : rawLoot.getAsJsonArray()) {
            if (raw.isJsonObject()) {
                validateLocalList(
                    failures, snapshot, raw.getAsJsonObject(),
                    "positions", path + ".container_loot[" + index + "]",
                    true, false, false
                );
            }
            index++;
        }
    }

    /**
     * For each entity, checks every seat predicate that names a block: at least one block of that
     * type must exist somewhere in the template. Seat positions are not checked.
     */
    private static void validateSeatSelectors(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        if (!action.has("entities") || !action.get("entities").isJsonArray()) {
            return;
        }
        int entityIndex = 0;
        for (JsonElement raw : action.getAsJsonArray("entities")) {
            if (!raw.isJsonObject()) {
                entityIndex++;
                continue;
            }
            JsonObject entity = raw.getAsJsonObject();
            if (entity.has("seat_predicates")
                && entity.get("seat_predicates").isJsonArray()) {
                int predicateIndex = 0;
                for (JsonElement predicate
                    : entity.getAsJsonArray("seat_predicates")) {
                    if (predicate.isJsonObject()
                        && predicate.getAsJsonObject().has("block")) {
                        validateBlockSelector(
                            failures, snapshot, predicate.getAsJsonObject(),
                            path + ".entities[" + entityIndex
                                + "].seat_predicates[" + predicateIndex + "]"
                        );
                    }
                    predicateIndex++;
                }
            }
            entityIndex++;
        }
    }

    /**
     * Each step of each conditional sequence is checked like a redstone activation: positions must
     * be redstone controls, and any block selector must match the template.
     */
    private static void validateConditionalSequences(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        String path
    ) {
        if (!action.has("conditional_redstone_sequences")
            || !action.get("conditional_redstone_sequences").isJsonArray()) {
            return;
        }
        int sequenceIndex = 0;
        for (JsonElement rawSequence
            : action.getAsJsonArray("conditional_redstone_sequences")) {
            if (!rawSequence.isJsonObject()) {
                sequenceIndex++;
                continue;
            }
            JsonObject sequence = rawSequence.getAsJsonObject();
            if (sequence.has("steps") && sequence.get("steps").isJsonArray()) {
                int stepIndex = 0;
                for (JsonElement rawStep : sequence.getAsJsonArray("steps")) {
                    if (rawStep.isJsonObject()) {
                        JsonObject step = rawStep.getAsJsonObject();
                        String base = path
                            + ".conditional_redstone_sequences["
                            + sequenceIndex + "].steps[" + stepIndex + "]";
                        validateLocalList(
                            failures, snapshot, step, "positions",
                            base, true, true, false
                        );
                        validateLocalField(
                            failures, snapshot, step, "position",
                            base, true, true, false
                        );
                        validateSelectorBlockIntersection(
                            failures, snapshot, step, base
                        );
                    }
                    stepIndex++;
                }
            }
            sequenceIndex++;
        }
    }

    /**
     * Compares each "minimum_<category>" entry against the observed category counts; other keys
     * are ignored. "minimum_cannons": 2 with counts {cannons=1} fails with required=2 actual=1. A
     * category the classifier never produced counts as 0.
     */
    private static void validateHardwareRequirements(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject action,
        Map<String, Integer> counts,
        String path
    ) {
        if (!action.has("hardware_requirements")
            || !action.get("hardware_requirements").isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> requirement
            : action.getAsJsonObject("hardware_requirements").entrySet()) {
            if (!requirement.getKey().startsWith("minimum_")) {
                continue;
            }
            int required = requirement.getValue().getAsInt();
            String component = requirement.getKey().substring("minimum_".length());
            int actual = counts.getOrDefault(component, 0);
            if (actual < required) {
                failures.add(path + ": template=" + snapshot.templateId()
                    + " hardware=" + component
                    + " required=" + required + " actual=" + actual);
            }
        }
    }

    /**
     * Adds at most one failure and returns false when the position lies outside the template
     * bounds, or when it is air and non-air is required. Callers then skip their type checks for
     * that position.
     */
    private static boolean validateLocalBlockPosition(
        Set<String> errors,
        NbtStructureSnapshot snapshot,
        String field,
        BlockPos localPos,
        boolean requireNonAir
    ) {
        if (!snapshot.contains(localPos)) {
            errors.add(field + " position " + localPos
                + " is outside template " + snapshot.templateId()
                + " size=" + snapshot.sizeX() + "x" + snapshot.sizeY()
                + "x" + snapshot.sizeZ());
            return false;
        }
        if (requireNonAir && snapshot.isAir(localPos)) {
            errors.add(field + " position " + localPos
                + " resolves to AIR in " + snapshot.templateId());
            return false;
        }
        return true;
    }

    /**
     * Accepts a weapon position that is inside the template and non-air, and that is either a
     * cannon mount block or a block ShipHardwareClassifier.isButtonFiredPotatoCannon accepts for
     * the activation's fire_mode. The fire_mode is "native" when absent.
     */
    private static void validateActivationWeapon(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject activation,
        JsonObject object,
        String key,
        String base
    ) {
        if (!object.has(key)) {
            return;
        }
        BlockPos pos = localPosition(object.get(key));
        String field = base + "." + key;
        if (pos == null) {
            failures.add(field + " must be a local block position");
            return;
        }
        if (!validateLocalBlockPosition(failures, snapshot, field, pos, true)) {
            return;
        }
        BlockState state = snapshot.state(pos);
        String mode = activation.has("fire_mode")
            ? activation.get("fire_mode").getAsString()
            : "native";
        if (!CbcCannonController.isCannonMountBlock(state)
            && !ShipHardwareClassifier.isButtonFiredPotatoCannon(
                blockId(state), mode
            )) {
            failures.add(field + " " + pos
                + " requires a CBC mount or a button-fired mounted potato cannon;"
                + " found " + blockId(state));
        }
    }

    /**
     * Checks the position at object[key] and reports it as base.key. An absent key is not a
     * failure. A value that cannot be read as a position fails. A position that passes the bounds
     * and air checks is then checked separately against the mount and control requirements.
     */
    private static void validateLocalField(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject object,
        String key,
        String base,
        boolean requireNonAir,
        boolean requireControl,
        boolean requireMount
    ) {
        if (!object.has(key)) {
            return;
        }
        BlockPos position = localPosition(object.get(key));
        String field = base + "." + key;
        if (position == null) {
            failures.add(field + " must be a local block position");
            return;
        }
        if (!validateLocalBlockPosition(
            failures, snapshot, field, position, requireNonAir
        )) {
            return;
        }
        BlockState state = snapshot.state(position);
        if (requireMount && !CbcCannonController.isCannonMountBlock(state)) {
            failures.add(field + " " + position
                + " is not a CBC cannon mount; found " + blockId(state));
        }
        if (requireControl && !ShipHardwareClassifier.isRedstoneControl(state)) {
            failures.add(field + " " + position
                + " is not a supported redstone control; found " + blockId(state));
        }
    }

    /**
     * Checks every entry of object[key] on its own, each reported with its index. A bad entry
     * never stops the checks on the entries after it.
     */
    private static void validateLocalList(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject object,
        String key,
        String base,
        boolean requireNonAir,
        boolean requireControl,
        boolean requireMount
    ) {
        if (!object.has(key) || !object.get(key).isJsonArray()) {
            return;
        }
        int index = 0;
        // Entries that are not arrays or objects fail to parse in localPosition and are reported
        // as "must be a local block position".
        for (JsonElement raw : object.getAsJsonArray(key)) {
            BlockPos position = localPosition(raw);
            String field = base + "." + key + "[" + index + "]";
            if (position == null) {
                failures.add(field + " must be a local block position");
            } else {
                if (validateLocalBlockPosition(
                    failures, snapshot, field, position, requireNonAir
                )) {
                    BlockState state = snapshot.state(position);
                    if (requireMount
                        && !CbcCannonController.isCannonMountBlock(state)) {
                        failures.add(field + " " + position
                            + " is not a CBC cannon mount; found " + blockId(state));
                    }
                    if (requireControl
                        && !ShipHardwareClassifier.isRedstoneControl(state)) {
                        failures.add(field + " " + position
                            + " is not a supported redstone control; found "
                            + blockId(state));
                    }
                }
            }
            index++;
        }
    }

    /**
     * Checks a selector whose "block" is a string id. An object-form block, or an id that cannot
     * be parsed, is skipped without a failure. Explicit positions are compared first. When a
     * component is given, or no explicit position exists, the template must also contain at least
     * one block of that id, and of that component category if one is set.
     */
    private static void validateSelectorBlockIntersection(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject selector,
        String path
    ) {
        if (!selector.has("block") || selector.get("block").isJsonObject()) {
            return;
        }
        ResourceLocation expected = ResourceLocation.tryParse(
            selector.get("block").getAsString()
        );
        if (expected == null) {
            return;
        }
        validateExplicitSelectorBlocks(
            failures, snapshot, selector, path, expected
        );
        // Normalizing lets singular names match classifier categories: component "lever" becomes
        // "levers", so only blocks of the id whose categories include "levers" are counted.
        String component = selector.has("component")
            ? normalizeComponent(selector.get("component").getAsString())
            : null;
        // Explicit positions without a component are covered by the per-position check above, so
        // the template-wide count is skipped.
        if (component == null
            && (selector.has("positions") || selector.has("position"))) {
            return;
        }
        long matches = 0;
        for (Map.Entry<BlockPos, BlockState> entry
            : snapshot.blocks().entrySet()) {
            ResourceLocation actual = BuiltInRegistries.BLOCK.getKey(
                entry.getValue().getBlock()
            );
            if (!expected.equals(actual)) {
                continue;
            }
            if (component != null && !ShipHardwareClassifier.categories(
                actual.toString(), entry.getValue()
            ).contains(component)) {
                continue;
            }
            matches++;
        }
        if (matches == 0) {
            failures.add(path + ": selector component=" + component
                + " block=" + expected + " resolves to zero blocks in template="
                + snapshot.templateId());
        }
    }

    private static void validateExplicitSelectorBlocks(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject selector,
        String path,
        ResourceLocation expected
    ) {
        if (selector.has("positions") && selector.get("positions").isJsonArray()) {
            int index = 0;
            for (JsonElement raw : selector.getAsJsonArray("positions")) {
                validateExplicitSelectorBlock(
                    failures, snapshot, raw,
                    path + ".positions[" + index + "]", expected
                );
                index++;
            }
        }
        if (selector.has("position")) {
            validateExplicitSelectorBlock(
                failures, snapshot, selector.get("position"),
                path + ".position", expected
            );
        }
    }

    /**
     * Positions that cannot be parsed, lie outside the template or are air are ignored here. Every
     * caller also checks the same "positions" and "position" fields with validateLocalList or
     * validateLocalField, which report those cases.
     */
    private static void validateExplicitSelectorBlock(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonElement raw,
        String path,
        ResourceLocation expected
    ) {
        BlockPos position = localPosition(raw);
        if (position == null || !snapshot.contains(position) || snapshot.isAir(position)) {
            return;
        }
        ResourceLocation actual = BuiltInRegistries.BLOCK.getKey(
            snapshot.state(position).getBlock()
        );
        if (!expected.equals(actual)) {
            failures.add(path + ": expected block=" + expected
                + " but found " + actual + " in template=" + snapshot.templateId());
        }
    }

    /**
     * Fails when the template contains no block of the named id. Ids that cannot be parsed are
     * skipped without a failure.
     */
    private static void validateBlockSelector(
        Set<String> failures,
        NbtStructureSnapshot snapshot,
        JsonObject selector,
        String path
    ) {
        ResourceLocation expected = ResourceLocation.tryParse(
            selector.get("block").getAsString()
        );
        if (expected == null) {
            return;
        }
        if (snapshot.countMatchingBlock(expected) == 0) {
            failures.add(path + ": block=" + expected
                + " resolves to zero blocks in template="
                + snapshot.templateId());
        }
    }

    /**
     * Formats a block state's registry id for messages and returns "<missing>" when the snapshot
     * has no state at that position.
     */
    private static String blockId(BlockState state) {
        return state == null
            ? "<missing>"
            : String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Maps singular component names to the plural category names used in hardware counts; engine
     * and propeller both map to engines_or_propellers. Other names are only trimmed and
     * lower-cased, so " Seat " becomes "seats" and "Custom" becomes "custom".
     */
    private static String normalizeComponent(String component) {
        return switch (component.trim().toLowerCase(Locale.ROOT)) {
            case "lever" -> "levers";
            case "button" -> "buttons";
            case "seat" -> "seats";
            case "carpet" -> "carpets";
            case "container" -> "containers";
            case "hopper" -> "hoppers";
            case "cannon" -> "cannons";
            case "cannon_mount" -> "cannon_mounts";
            case "analog_control" -> "analog_controls";
            case "steering_control" -> "steering_controls";
            case "engine", "propeller", "engine_or_propeller" -> "engines_or_propellers";
            case "balloon_component" -> "balloon_components";
            default -> component.trim().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Reads a local position from either [x, y, z], where elements after the third are ignored, or
     * {"x":..,"y":..,"z":..}. It returns null for null input, arrays shorter than three, other
     * JSON types, and any value whose coordinates are missing or cannot be read as ints.
     */
    private static BlockPos localPosition(JsonElement raw) {
        try {
            if (raw != null && raw.isJsonArray() && raw.getAsJsonArray().size() >= 3) {
                JsonArray array = raw.getAsJsonArray();
                return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
            }
            if (raw != null && raw.isJsonObject()) {
                JsonObject object = raw.getAsJsonObject();
                return new BlockPos(
                    object.get("x").getAsInt(),
                    object.get("y").getAsInt(),
                    object.get("z").getAsInt()
                );
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Collects wave sources from every object at any depth below value, including source keys on
     * the top object itself.
     */
    private static void collectSourcesDeep(JsonElement value, Set<String> sources) {
        if (value == null) {
            return;
        }
        if (value.isJsonObject()) {
            collectSources(value.getAsJsonObject(), sources);
            for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
                collectSourcesDeep(field.getValue(), sources);
            }
        } else if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) {
                collectSourcesDeep(child, sources);
            }
        }
    }

    /**
     * Adds source_structure and every entry of a source_structures array. The set removes repeats,
     * so a source named twice is checked once.
     */
    private static void collectSources(JsonObject action, Set<String> sources) {
        if (action.has("source_structure")) {
            sources.add(action.get("source_structure").getAsString());
        }
        if (action.has("source_structures") && action.get("source_structures").isJsonArray()) {
            for (JsonElement source : action.getAsJsonArray("source_structures")) {
                sources.add(source.getAsString());
            }
        }
    }

    /**
     * Records a member name. A blank name fails without being recorded, and a second use of a name
     * fails because Set.add returns false for it.
     */
    private static void addUnique(Set<String> values, String value, String path, Set<String> failures) {
        if (value.isBlank()) {
            failures.add(path + ": blank name");
        } else if (!values.add(value)) {
            failures.add(path + ": duplicate named member '" + value + "'");
        }
    }

    /**
     * Reads an entity count. A number is used directly, an object range uses max, then min, then
     * 1, and a missing key gives 1. Every result is at least 0.
     */
    private static int count(JsonObject value) {
        if (!value.has("count")) {
            return 1;
        }
        JsonElement raw = value.get("count");
        if (raw.isJsonPrimitive()) {
            return Math.max(0, raw.getAsInt());
        }
        JsonObject range = raw.getAsJsonObject();
        return Math.max(0, range.has("max") ? range.get("max").getAsInt()
            : range.has("min") ? range.get("min").getAsInt() : 1);
    }

    /**
     * Falls back only when the key is absent, not when its value has another JSON type.
     */
    private static String string(JsonObject value, String key, String fallback) {
        return value.has(key) ? value.get(key).getAsString() : fallback;
    }

    /**
     * Falls back only when the key is absent; a present value is always read with getAsDouble.
     */
    private static double number(JsonObject value, String key, double fallback) {
        return value.has(key) ? value.get(key).getAsDouble() : fallback;
    }
}
