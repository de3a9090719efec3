/*
 * Turns an ambush definition, given as a JSON object plus a string id, into an AmbushDefinition
 * record after expanding shorthand and checking fields against fixed ranges and key whitelists.
 * read expands the source through SimpleAmbushCompiler and copies the root default faction into
 * actions that lack one. It then hands the result to a Codec whose decode step runs
 * validateDocument with configured safety limits, and readValidated lifts the trigger, conditions
 * and wave into record components. readWithoutLimits and validateForBuild run the same document
 * checks without the configured plan limits, and a thread-local flag lets readWithoutLimits also
 * lift the raid entity and projectile caps. Nested formation members, skirmish sides, Sable
 * events, fleet health events and inline ambushes are wrapped into one-action definitions and sent
 * back through validateActions, with a depth counter capped at 8.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Parsed form of one definition. interval is the trigger's check_every_ticks, cooldown is held in
 * whole seconds rather than ticks, and chance is a percentage clamped to 0..100. raw keeps the
 * whole validated JSON so the accessors below can read underscore metadata that has no component
 * of its own. Height defaults to -64..320 and the time window to 0..24000. radius and attempts
 * come from the wave's radius and maximum_attempts_per_member, and spawns holds one SpawnSpec per
 * wave group.
 */
record AmbushDefinition(String id,int interval,int cooldown,String cooldownGroup,double chance,
ChancePolicy chancePolicy,double weight,int minY,int maxY,int minTime,int maxTime,List<String> biomes,List<String> dimensions,
List<String> activeBlocks,String trigger,int radius,int attempts,List<SpawnSpec> spawns,List<String> effects,List<String> sounds,JsonObject raw) {
/**
 * Prefers the _display_name metadata. Otherwise it drops everything up to and including the first
 * colon and turns underscores into spaces, so ambush:sky_raiders becomes "sky raiders". Without a
 * colon, indexOf returns -1, the substring starts at 0 and the whole id is used.
 */
String displayName(){return raw.has("_display_name")?raw.get("_display_name").getAsString():id.substring(id.indexOf(':')+1).replace('_',' ');}
/**
 * Underscore keys such as _description pass rejectUnknown, so they survive into raw. A missing
 * description yields an empty string, never null.
 */
String description(){return raw.has("_description")?raw.get("_description").getAsString():"";}
/**
 * Peaceful difficulty is opt-in: without the key this is false, and only a value that reads as
 * true enables it.
 */
boolean allowsPeaceful(){return raw.has("allow_peaceful")&&raw.get("allow_peaceful").getAsBoolean();}
/**
 * Top-level keys accepted at the root. validateDocument extends this set with success_events and
 * encounter_audio when it checks the root. Keys beginning with an underscore bypass the list
 * entirely as metadata.
 */
private static final Set<String>ROOT_KEYS=Set.of("actions","allow_peaceful","conditions","cooldown_group","default_faction","default_faction_behavior","effects","failure_events","first_unlock_weight","ftb_quests","kill_count","kill_entity","natural_airship","sounds","trigger","unlock","wave","weight","weight_scaling");
/**
 * Full key list for a type:'ambush' reference action. It is used both by rejectUnknown, through
 * actionKeys, and by validateAmbushReferenceFields, which is stricter about underscore keys.
 */
private static final Set<String>AMBUSH_REFERENCE_ALLOWED_KEYS=Set.of("type","ambush","required","after_ticks","delay_ticks","chance","conditions","_ambush_encounter_instance_id");
/**
 * A profile action may carry only its type, the profile to apply and an overrides object. Any
 * other non-underscore key on a profile action fails rejectUnknown.
 */
private static final Set<String>PROFILE_ACTION_KEYS=Set.of("type","profile","overrides");
/**
 * Shared whitelist for every action type. actionKeys layers type-specific extras on top of it, and
 * the static initializer registers the union with ActionOptionRegistry. A new action option
 * therefore has to appear here or in one of the extension sets before any definition using it can
 * pass rejectUnknown.
 */
private static final Set<String>ACTION_KEYS=Set.of("absolute_y","assembly_split_quiet_ms","operational_split_quiet_ms","glue_watch_ticks","surface","surface_analog_signal","bearing_never_place","spawn_hold_ticks","spawn_hold_max_ticks","child_cleanup_linger_ticks","velocity_lookahead_ticks","spawn_bearing_jitter_degrees",
"after_ticks","assembly_origin","aggro_range","air_search_attempts","air_step","allow_engine_direction_override","allow_partial_actions","altitude_controller","approach_effects","nether_clearance","cannon_mount_aiming","cannon_mount_aim_update_ticks",
"cannon_swivel_aiming","cannon_swivel_aim_update_ticks","cannon_swivel_settle_ticks","contraption_fire_radius","arc_degrees","arrow","attach_child_sublevels","at","avoid_line_of_sight","ballistic","between_waves_ticks","block","block_percent","boss_bar",
"boss_health_mode","bursts","cannon_broadside_split","cannon_alignment_tolerance_degrees","cannon_button_rest_ticks","cannon_button_ticks","car_controls","clutch_touch_range","clutch_vertical_tolerance","include_clutch_levers",
"cannon_fire_interval_seconds","cannon_fire_interval_ticks","minimum_cannon_fire_interval_ticks","cannon_fire_range","cannon_fire_vertical_tolerance","cannon_player_safety_range","cannon_reload_delay_ticks","cannon_reload_minimum_ticks","cannon_reloads",
"chase_controller","cleanup_at_health_percent","completion_actions","completion_delay_ticks","completion_sound","conditional_redstone_sequences","container_loot","convoy","convoy_role","convoy_slot","count","crossbow_range","cowardice","deaggro_range","definition","destroyed_cleanup_percent","distribute_lever_signals","physics_wake_interval_ticks","physics_wake_enabled","clearance_signal_margin","hold_release_blocks","altitude_hold_ticks","runaway_recovery_teleport","analog_hysteresis","recovery_turn_max_ticks","minimum_range","minimum_age_ticks","cannon_hull_aim_fraction","airworthiness_cleanup_enabled","airworthiness_shortfall_blocks"
,"airworthiness_grace_ticks","recovery_abandon_ticks","recovery_abandon_distance","direction","direction_tolerance_degrees","dimensions","effects","engine_burn_seconds","engine_burn_ticks","engine_direction","engine_direction_by_player_direction","engine_stress_management","engine_superheated",
"entities","entity","envelope_fill","equipment","face_player","facing","faction","faction_behavior","fire_mount_local","fleet_health","follow_distance","friendly_fire","fuze","fuze_ticks","fuze_detonation_distance","gravity","hardware_requirements","health_ignore_envelope","health_scan_budget","height","hopper_contents","horn",
"horn_delay_ticks","id","initial_cannon_load_after_ticks","initial_cannon_loads",
"initial_hopper_contents","interval","item","kill_entity","landing_controller","lifetime_seconds","lifetime_ticks","loot","maintenance_interval_ticks","max_generation_depth","maximum_signal","members","formation_shared_facing","members_inherit_parent","min_radius","minimum_water_depth","nearby_player_range","offset_x","offset_y","offset_z",
"origin_offset_x","origin_offset_z","passenger","patrol","persist_after_parent_cleanup","persistent","pickup","pitch","direct_pitch","placement","potion","potions","propellant_blocks","propellant_power","propellant_stack_snbt","propeller_direction",
"propeller_direction_by_player_direction","radius","attempts","range","reanchor_before_assembly","additional_glue","directional_clutch_drives","local_direction","clutch_local","drives","invert","repeat_ticks","required","rope_links","rotation","sable_events","schematic_front","schematic_rotation","schematic_rotation_degrees","seat_predicates","shared_boss_id","shared_boss_leader","separation","shell_stack_snbt","ship_ai","sides","player_engage_range","show_boss_bar","sound","source_delay_ticks","source_fallback",
"source_forward_offset","source_height","source_structure","source_structures","spawn_anchor","spawn_angle_degrees","spawn_bearing_degrees","spawn_distance","spawns","spread","steering_controls","steering_follows_propulsion_direction","clutch_align_degrees","clutch_align_range","clutch_target_speed","clutch_when_aligned","clutch_when_above","clutch_above_range","recover_runaway_enabled","recover_beyond_distance","recover_cooldown_ticks","recover_unseen_distance","control_target_range","power_mounts_directly","turn_altitude_boost","unattended_altitude_hold","keep_propulsion_when_unattended","integral_gain","integral_limit","stuck_clear_above_ground","stuck_climb_blocks","stuck_climb_ticks","stuck_detect_ticks","stuck_escape_enabled","stuck_forward_ticks","stuck_hold_ticks","stuck_lookahead_blocks","stuck_lookahead_step","stuck_move_tolerance","stuck_reverse_ticks","structure_key",
"suppress_when_player_within","tags","target","target_height_offset","target_range","target_safe_radius","target_spread","telegraph","template","throttle_signal","throttle_signal_by_y","type","unattended_force_forward_thrust","velocity","victory_name","volume","water_clearance_radius","waves","width","yaw","yaw_degrees","despawn_effect","split_fragment_cleanup","split_off_despawn","split_off_despawn_ticks");
/**
 * micro_structure actions also accept block lists, glue, replace modes, clearance settings and the
 * runtime block that validateStructureRuntime checks. Keeping these out of ACTION_KEYS means other
 * action types still reject them as unsupported.
 */
private static final Set<String>MICRO_STRUCTURE_ACTION_KEYS=extended(ACTION_KEYS,"attempts","blocks","glue","radius","replace_mode","runtime","build_clearance","player_build_chunk_radius","player_build_inhabited_ticks","clear_natural_overgrowth","surface_layer_y");
/**
 * fog actions add colour channels, fade timing and two alias pairs. The fog branch of
 * validateActions reads near_distance before fog_start and far_distance before render_distance.
 */
private static final Set<String>FOG_ACTION_KEYS=extended(ACTION_KEYS,"clear","color","duration_seconds","duration_ticks","fade_in_ticks","fade_out_ticks","far_distance","fog_start","green","near_distance","override_fluid_fog","red","render_distance","shape","blue");
/**
 * fireworks actions add colours, fade colours, flight duration and burst shape to the shared key
 * set.
 */
private static final Set<String>FIREWORKS_ACTION_KEYS=extended(ACTION_KEYS,"colors","fade_colors","flight","shape");
/**
 * Entry point for a definition known by its id. An id that ResourceLocation.parse rejects does not
 * fail the read. It only means the expander and the default-faction step receive a null source id.
 */
static AmbushDefinition read(String id,JsonObject o){
    ResourceLocation sourceId;
    try{sourceId=ResourceLocation.parse(id);}catch(RuntimeException invalid){sourceId=null;}
    // Expansion and default-faction copying happen before any check, so every rule below sees the
    // compiled form rather than the shorthand the author wrote.
    JsonObject expanded=normalizedForValidation(o,sourceId);
    return readExpanded(id,expanded);
}

/**
 * Does not expand or copy defaults itself; read passes it the output of normalizedForValidation.
 * Surface flatness is checked first on the expanded tree. The codec then runs validateDocument
 * with configured limits enforced, and only the codec's copy reaches readValidated.
 */
static AmbushDefinition readExpanded(String id,JsonObject expanded){
    validateSurfaceFlatnessFields(expanded,id);
    // Parsing through the codec converts any RuntimeException raised by validateDocument into a
    // DataResult error that carries the exception's message.
    DataResult<JsonObject>result=VALIDATED_JSON_CODEC.parse(JsonOps.INSTANCE,expanded);
    // On failure the id is prefixed to the codec's error message. The fallback text is used only
    // when the empty result carries no error.
    JsonObject decoded=result.result().orElseThrow(()->new JsonParseException(
            "Ambush definition "+id+" failed codec validation at "+result.error().map(error->error.message()).orElse("<unknown JSON path>: unknown validation failure")));
    // decoded comes from the deepCopy inside the codec, so the record's raw field does not share
    // structure with expanded.
    return readValidated(id,decoded);
}

/** Set while {@link #readWithoutLimits} reads, so a raid's own entity and projectile caps do not throw either. */
private static final ThreadLocal<Boolean> WITHOUT_LIMITS=ThreadLocal.withInitial(()->false);

/** Reads a definition without the configured safety limits, so a dry run can report what they would reject. */
static AmbushDefinition readWithoutLimits(String id,JsonObject o){
    // tryParse returns null for an invalid id, which gives the same null source id that read
    // produces when parse throws.
    JsonObject expanded=normalizedForValidation(o,ResourceLocation.tryParse(id));
    validateSurfaceFlatnessFields(expanded,id);
    // The flag must be set before validateDocument, because validateRaidAction reads it while
    // totalling raid spawns. Removing it in finally resets it even when validation throws, so a
    // failed dry run cannot leave caps disabled for later reads on this thread.
    WITHOUT_LIMITS.set(true);
    try{
        // Passing false skips AmbushPlan.limitFailures. Because the codec is bypassed,
        // readValidated works on expanded itself rather than on a copy, and the record's raw field
        // is that object.
        validateDocument(expanded,false);
        return readValidated(id,expanded);
    }finally{WITHOUT_LIMITS.remove();}
}

/**
 * Builds the record from a document that has already passed validateDocument. Missing sections
 * become empty objects so every lookup below falls back to its default. A string-valued
 * conditions.time is also mapped to an empty object here and handled by the shorthand branch
 * further down.
 */
private static AmbushDefinition readValidated(String id,JsonObject o){
    JsonObject trigger=o.getAsJsonObject("trigger");
    JsonObject conditions=o.has("conditions")?o.getAsJsonObject("conditions"):new JsonObject();
    JsonObject height=conditions.has("height")?conditions.getAsJsonObject("height"):new JsonObject();
    JsonObject time=conditions.has("time") && conditions.get("time").isJsonObject()?conditions.getAsJsonObject("time"):new JsonObject();
    JsonObject wave=o.has("wave")?o.getAsJsonObject("wave"):new JsonObject();
    validateActions(o);
    List<SpawnSpec>spawns=new ArrayList<>();
    // A missing wave.groups leaves the record with an empty spawn list. Otherwise each group
    // becomes one SpawnSpec in document order, and each entry must be an object.
    JsonArray groups=wave.has("groups")?wave.getAsJsonArray("groups"):null;
    if(groups!=null){for(JsonElement e:groups)spawns.add(SpawnSpec.read(e.getAsJsonObject()));}
    // A trigger without a type counts as interval. The same six names are accepted here as in
    // validateDocument.
    String triggerName=s(trigger,"type","interval");
    if(!Set.of("interval","portal","block_active","structure","kill","vanilla_raid_wave").contains(triggerName))throw new JsonParseException("unknown trigger type: "+triggerName);
    JsonObject chanceObject=trigger.has("chance")?trigger.getAsJsonObject("chance"):new JsonObject();
    // chancePolicy turns fractions into percentages, so a base of 0.05 yields chance 5.0 here.
    ChancePolicy chancePolicy=chancePolicy(chanceObject);
    double chance=chancePolicy.basePercent();
    // Without a time object the window spans the whole 0..24000 tick day.
    int minTime=i(time,"min",0),maxTime=i(time,"max",24000);
    // String shorthand replaces the defaults just computed: night sets 13000..23000 and day sets
    // 0..12000. Case is ignored, so "Night" works, and any other string fails the read.
    if(conditions.has("time") && conditions.get("time").isJsonPrimitive()){
        String shorthand=conditions.get("time").getAsString().toLowerCase(Locale.ROOT);
        if(shorthand.equals("night")){minTime=13000;maxTime=23000;}
        else if(shorthand.equals("day")){minTime=0;maxTime=12000;}
        else throw new JsonParseException("conditions.time must be an object or the shorthand 'day'/'night'");
    }
    // Weight defaults to 100. NaN and infinities fail the isFinite test, so only finite weights in
    // 0..1000000 are accepted.
    double weight=d(o,"weight",100.0);
    if(!Double.isFinite(weight) || weight<0.0 || weight>1_000_000.0)throw new JsonParseException("weight must be between 0 and 1000000");
    // The cooldown is converted from ticks to whole seconds, rounding up. The default 600 ticks
    // gives (600+19)/20 = 30 seconds, 21 ticks gives 40/20 = 2, and any value from 1 to 20 gives
    // 1. Zero or negative ticks mean no cooldown at all.
    int cooldownTicks=i(trigger,"cooldown_ticks",600);
    int cooldownSeconds=cooldownTicks<=0?0:Math.max(1,(cooldownTicks+19)/20);
    // Arguments must stay in the record header's order. chance is clamped to 0..100 percent.
    // cooldown_group defaults to "default", check_every_ticks to 20, wave radius to 56 and
    // attempts per member to 16.
    return new AmbushDefinition(id,i(trigger,"check_every_ticks",20),cooldownSeconds,s(o,"cooldown_group","default"),Math.max(0.0,Math.min(100.0,chance)),chancePolicy,weight,
            i(height,"min",-64),i(height,"max",320),minTime,maxTime,strings(conditions,"biomes"),strings(conditions,"dimensions"),strings(conditions,"active_blocks"),triggerName,i(wave,"radius",56),i(wave,"maximum_attempts_per_member",16),
            spawns,strings(o,"effects"),strings(o,"sounds"),o);
}

/**
 * Checks a source document as a read would, but with no source id for the expander and without
 * configured plan limits. WITHOUT_LIMITS stays false on this path, so raid entity and projectile
 * caps still apply.
 */
static void validateForBuild(JsonObject source){
    JsonObject normalized=normalizedForValidation(source);
    validateDocument(normalized,false);
}

/**
 * Every fraction is scaled to a percentage. max defaults to the raw base, so base 0.05 with
 * increase_on_failure 0.02 and no max yields 5, 2 and 5. after_success becomes -1 when absent, and
 * reset_on_success is true unless explicitly set to false.
 */
static ChancePolicy chancePolicy(JsonObject chanceObject){
    double base=d(chanceObject,"base",0.01)*100.0;
    double increase=d(chanceObject,"increase_on_failure",0.0)*100.0;
    double maximum=d(chanceObject,"max",base/100.0)*100.0;
    double after=chanceObject.has("after_success")?d(chanceObject,"after_success",0.0)*100.0:-1.0;
    return new ChancePolicy(s(chanceObject,"mode","flat"),base,increase,maximum,
            !chanceObject.has("reset_on_success") || chanceObject.get("reset_on_success").getAsBoolean(),after);
}

/**
 * Normalizes with no source id; used when a document is checked outside a named read.
 */
static JsonObject normalizedForValidation(JsonObject source){
    return normalizedForValidation(source,null);
}

/**
 * Runs the shorthand expander and deep-copies its output, so the insertions below only touch this
 * copy. It then pushes the root default_faction into actions. Only a primitive default_faction
 * together with an actions array triggers the copy; any other shape returns the expanded document
 * untouched for validateDocument to judge.
 */
static JsonObject normalizedForValidation(JsonObject source,ResourceLocation sourceId){
    JsonObject expanded=SimpleAmbushCompiler.expand(source,sourceId,null).deepCopy();
    if(!expanded.has("default_faction") || !expanded.get("default_faction").isJsonPrimitive() || !expanded.has("actions") || !expanded.get("actions").isJsonArray())return expanded;
    for(JsonElement raw:expanded.getAsJsonArray("actions")){
        // Non-object entries are skipped here; validateActions rejects them later with an indexed
        // message.
        if(!raw.isJsonObject())continue;
        JsonObject action=raw.getAsJsonObject();
        // An action that names its own faction keeps it and also keeps its own faction_behavior.
        // The root behavior is only copied together with the root faction.
        if(action.has("faction"))continue;
        // Deep copies keep each action's inherited faction independent of the root and of the
        // other actions.
        action.add("faction",expanded.get("default_faction").deepCopy());
        if(expanded.has("default_faction_behavior"))action.add("faction_behavior",expanded.get("default_faction_behavior").deepCopy());
    }
    return expanded;
}

/**
 * Checks the root in a fixed order. The order is: key whitelist, natural_airship metadata, faction
 * defaults, trigger and omen settings, chance, wave, reputation conditions, unlock, quest hooks,
 * failure and success events, weight scaling, actions, block ids, then the AmbushPlan estimate and
 * encounter audio. The first broken rule throws, so a document with several problems reports only
 * the earliest one in this order.
 */
private static void validateDocument(JsonObject o,boolean enforceConfiguredLimits){
    rejectUnknown(o,extended(ROOT_KEYS,"success_events","encounter_audio"),"root");
    validateNaturalAirship(o);
    if(o.has("default_faction") || o.has("default_faction_behavior")){
        // The defaults are copied into a scratch object under the action-level names faction and
        // faction_behavior, so validateFactionFields applies the same rules it uses for actions.
        // Those rules include that a behavior needs a faction beside it.
        JsonObject defaults=new JsonObject();
        if(o.has("default_faction"))defaults.add("faction",o.get("default_faction").deepCopy());
        if(o.has("default_faction_behavior"))defaults.add("faction_behavior",o.get("default_faction_behavior").deepCopy());
        validateFactionFields(defaults,"root default faction");
    }
    // Only the object form of trigger is accepted. Unlike most sections, the trigger is mandatory.
    if(!o.has("trigger") || !o.get("trigger").isJsonObject())throw new JsonParseException("root.trigger must be an object in the current datapack format");
    JsonObject trigger=o.getAsJsonObject("trigger");
    // The raid-specific keys chance_per_wave, final_wave_chance, maximum_per_raid and the omen
    // settings share the trigger whitelist with the ordinary interval settings.
    rejectUnknown(trigger,Set.of("chance","check_every_ticks","cooldown_ticks","type","chance_per_wave","final_wave_chance","final_wave_requires_entity","maximum_per_raid","minimum_omen_level","omen_level_chances"),"trigger");
    // The overall minimum_omen_level may be 0..5, while each tier's minimum_level below must be
    // 1..5.
    if(trigger.has("minimum_omen_level")){
        int minimumOmen=i(trigger,"minimum_omen_level",0);
        if(minimumOmen<0 || minimumOmen>5)throw new JsonParseException("trigger.minimum_omen_level must be 0..5");
    }
    if(trigger.has("omen_level_chances")){
        if(!trigger.get("omen_level_chances").isJsonArray())throw new JsonParseException("trigger.omen_level_chances must be an array");
        int tierIndex=0;
        for(JsonElement rawTier:trigger.getAsJsonArray("omen_level_chances")){
            // The post-increment takes the current index before advancing, so the first tier is
            // reported as trigger.omen_level_chances[0].
            String tierPath="trigger.omen_level_chances["+tierIndex+++"]";
            if(!rawTier.isJsonObject())throw new JsonParseException(tierPath+" must be an object");
            JsonObject tier=rawTier.getAsJsonObject();
            rejectUnknown(tier,Set.of("minimum_level","chance_per_wave","final_wave_chance"),tierPath);
            int minimum=i(tier,"minimum_level",1);
            if(minimum<1 || minimum>5)throw new JsonParseException(tierPath+".minimum_level must be 1..5");
            // Per-tier chances are fractions in 0..1 and are checked only when present.
            if(tier.has("chance_per_wave") && (d(tier,"chance_per_wave",0.0)<0.0 || d(tier,"chance_per_wave",0.0)>1.0))throw new JsonParseException(tierPath+".chance_per_wave must be 0..1");
            if(tier.has("final_wave_chance") && (d(tier,"final_wave_chance",0.0)<0.0 || d(tier,"final_wave_chance",0.0)>1.0))throw new JsonParseException(tierPath+".final_wave_chance must be 0..1");
        }
    }
    String triggerName=s(trigger,"type","interval");
    if(!Set.of("interval","portal","block_active","structure","kill","vanilla_raid_wave").contains(triggerName))throw new JsonParseException("unknown trigger type: "+triggerName);
    // Only kill triggers check kill_count, which defaults to 1 and must be 1..10000. They also
    // require a present kill_entity to be a single id rather than an object or array.
    if(triggerName.equals("kill")){int count=i(o,"kill_count",1);if(count<1 || count>10_000)throw new JsonParseException("kill_count must be 1..10000");if(o.has("kill_entity") && !o.get("kill_entity").isJsonPrimitive())throw new JsonParseException("kill_entity must be an entity ID");}
    // These bounds match what chancePolicy later scales: each value is a fraction in 0..1, and max
    // may not be below base. Base 0.1 with no max makes max 0.1 and passes, whereas base 0.1 with
    // max 0.05 fails.
    if(trigger.has("chance")){
        if(!trigger.get("chance").isJsonObject())throw new JsonParseException("trigger.chance must be an object");
        JsonObject chance=trigger.getAsJsonObject("chance");
        rejectUnknown(chance,Set.of("after_success","base","increase_on_failure","max","mode","reset_on_success"),"trigger.chance");
        String mode=s(chance,"mode","flat");
        // Only flat and build_up are accepted, compared as written, so "Flat" fails.
        if(!Set.of("flat","build_up").contains(mode))throw new JsonParseException("unknown chance mode: "+mode);
        double baseChance=d(chance,"base",0.01);
        if(!Double.isFinite(baseChance) || baseChance<0.0 || baseChance>1.0)throw new JsonParseException("trigger.chance.base must be 0..1");
        double increaseOnFailure=d(chance,"increase_on_failure",0.0);
        if(!Double.isFinite(increaseOnFailure) || increaseOnFailure<0.0 || increaseOnFailure>1.0)throw new JsonParseException("trigger.chance.increase_on_failure must be 0..1");
        double maximumChance=d(chance,"max",baseChance);
        if(!Double.isFinite(maximumChance) || maximumChance<0.0 || maximumChance>1.0)throw new JsonParseException("trigger.chance.max must be 0..1");
        if(maximumChance<baseChance)throw new JsonParseException("trigger.chance.max must be >= trigger.chance.base");
        // An absent after_success is tested as 0.0 and always passes.
        double after=chance.has("after_success")?d(chance,"after_success",0.0):0.0;
        if(!Double.isFinite(after) || after<0.0 || after>1.0)throw new JsonParseException("trigger.chance.after_success must be 0..1");
    }
    if(o.has("wave")){
        if(!o.get("wave").isJsonObject())throw new JsonParseException("root.wave must be an object");
        JsonObject wave=o.getAsJsonObject("wave");
        rejectUnknown(wave,Set.of("groups","maximum_attempts_per_member","minimum_radius","radius"),"wave");
        if(wave.has("groups") && !wave.get("groups").isJsonArray())throw new JsonParseException("wave.groups must be an array");
        // radius defaults to 56 and minimum_radius to the smaller of 40 and radius. A wave with
        // radius 30 and no minimum therefore gets 30 and passes, while an explicit minimum above
        // the radius fails.
        double radius=d(wave,"radius",56.0);
        double minimum=d(wave,"minimum_radius",Math.min(40.0,radius));
        if(radius<1.0 || radius>512.0 || minimum<0.0 || minimum>radius)throw new JsonParseException("wave minimum_radius/radius are invalid");
    }
    // Root reputation conditions, unlock, quest hooks and failure events each return early when
    // their key is absent.
    validateFactionReputationCondition(o,"root");
    validateUnlock(o);
    validateQuestHooks(o);
    validateFailureEvents(o);
    if(o.has("success_events")){
        JsonObject success=o.getAsJsonObject("success_events");
        rejectUnknown(success,Set.of("destroy_ships","protect_ships","timeout_ticks","rewards"),"success_events");
        // Each ship list holds at most 64 non-blank structure keys. The two lists are checked
        // independently.
        for(String key:List.of("destroy_ships","protect_ships"))if(success.has(key)){
            if(!success.get(key).isJsonArray() || success.getAsJsonArray(key).size()>64)throw new JsonParseException("success_events."+key+" must be an array of at most 64 structure keys");
            for(JsonElement value:success.getAsJsonArray(key))if(!value.isJsonPrimitive() || value.getAsString().isBlank())throw new JsonParseException("success_events empty structure key");
        }
        // The timeout is read as a long, defaults to 12000 ticks and must be 20..720000.
        long timeout=success.has("timeout_ticks")?success.get("timeout_ticks").getAsLong():12_000L;
        if(timeout<20 || timeout>720_000)throw new JsonParseException("success_events.timeout_ticks must be 20..720000");
        // A success_events block without rewards is rejected; the rewards themselves are validated
        // by EncounterRewards.
        if(!success.has("rewards"))throw new JsonParseException("success_events requires rewards");
        EncounterRewards.validate(success.get("rewards"),"success_events.rewards");
    }
    // validateConfiguredBlockIds runs after the action rules and reads _required_mods from this
    // same root to decide which unregistered namespaces to tolerate.
    validateWeightScaling(o);
    validateActions(o);
    validateConfiguredBlockIds(o);
    // AmbushPlan.inspect receives the whole checked document and a null second argument. Only the
    // first of its reported errors is thrown.
    AmbushPlan.Estimate estimate=AmbushPlan.inspect(o,null);
    if(!estimate.errors().isEmpty())throw new JsonParseException(estimate.errors().getFirst());
    // Configured hard limits apply only when the caller asks for them, which the codec path does
    // and readWithoutLimits and validateForBuild do not. All limit failures are joined into one
    // message separated by semicolons.
    if(enforceConfiguredLimits){
        List<String> limits=AmbushPlan.limitFailures(estimate);
        if(!limits.isEmpty())throw new JsonParseException("hard safety limit: "+String.join("; ",limits));
    }
    if(o.has("encounter_audio"))validateEncounterAudio(o.get("encounter_audio"),"encounter_audio");
}

/**
 * Checks the optional metadata used for natural airship encounters. curve and pool must be
 * primitives, threat_tier one of five names, progression_stage 0..32 and encounter_weight a finite
 * nonnegative number. budget must be normal or major, and every attitude must be a known name.
 * follow_up is delegated to validateFollowUp.
 */
private static void validateNaturalAirship(JsonObject definition){
    if(!definition.has("natural_airship"))return;
    if(!definition.get("natural_airship").isJsonObject())throw new JsonParseException("natural_airship must be an object");
    JsonObject meta=definition.getAsJsonObject("natural_airship");
    rejectUnknown(meta,Set.of("curve","pool","threat_tier","progression_stage","encounter_weight","budget","attitudes","follow_up"),"natural_airship");
    if(meta.has("curve") && !meta.get("curve").isJsonPrimitive())throw new JsonParseException("natural_airship.curve must be a resource ID");
    if(meta.has("pool") && !meta.get("pool").isJsonPrimitive())throw new JsonParseException("natural_airship.pool must be a string");
    // threat_tier is lowercased before the lookup, so "Heavy" is accepted. budget is compared
    // exactly as written, so "Major" fails.
    if(meta.has("threat_tier") && !Set.of("tiny","small","medium","heavy","elite").contains(s(meta,"threat_tier","").toLowerCase(Locale.ROOT)))throw new JsonParseException("natural_airship.threat_tier must be tiny, small, medium, heavy, or elite");
    if(meta.has("progression_stage") && (i(meta,"progression_stage",0)<0 || i(meta,"progression_stage",0)>32))throw new JsonParseException("natural_airship.progression_stage must be 0..32");
    if(meta.has("encounter_weight") && (!Double.isFinite(d(meta,"encounter_weight",0.0)) || d(meta,"encounter_weight",0.0)<0.0))throw new JsonParseException("natural_airship.encounter_weight must be nonnegative");
    if(meta.has("budget") && !Set.of("normal","major").contains(s(meta,"budget","normal")))throw new JsonParseException("natural_airship.budget must be normal or major");
    if(meta.has("attitudes")){
        if(!meta.get("attitudes").isJsonArray())throw new JsonParseException("natural_airship.attitudes must be an array");
        // Attitudes are lowercased one by one; any entry outside hostile, neutral, ally and none
        // fails the whole list.
        for(JsonElement value:meta.getAsJsonArray("attitudes"))if(!Set.of("hostile","neutral","ally","none").contains(value.getAsString().toLowerCase(Locale.ROOT)))throw new JsonParseException("natural_airship.attitudes contains an invalid attitude");
    }
    if(meta.has("follow_up"))validateFollowUp(meta.get("follow_up"),"natural_airship.follow_up");
}

/**
 * Package-visible; in this class it serves natural_airship.follow_up. Only the four listed keys
 * are allowed, and each is optional.
 */
static void validateFollowUp(JsonElement raw,String path){
    if(!raw.isJsonObject())throw new JsonParseException(path+" must be an object");
    JsonObject follow=raw.getAsJsonObject();
    rejectUnknown(follow,Set.of("chance_percent","delay_window","max_chain_depth","allow_same_encounter"),path);
    // chance_percent is a percentage in 0..100, unlike the 0..1 fractions used by trigger.chance.
    if(follow.has("chance_percent") && (!Double.isFinite(d(follow,"chance_percent",0.0)) || d(follow,"chance_percent",0.0)<0.0 || d(follow,"chance_percent",0.0)>100.0))throw new JsonParseException(path+".chance_percent must be 0..100");
    if(follow.has("max_chain_depth") && (i(follow,"max_chain_depth",1)<0 || i(follow,"max_chain_depth",1)>8))throw new JsonParseException(path+".max_chain_depth must be 0..8");
    if(follow.has("delay_window")){
        if(!follow.get("delay_window").isJsonObject())throw new JsonParseException(path+".delay_window must be an object");
        JsonObject window=follow.getAsJsonObject("delay_window");
        // All three delay bounds are required and must be ordered 0 < min <= mode <= max. For
        // example 200, 600, 1200 passes; 600, 200, 1200 fails because mode is below min; and a min
        // of 0 fails outright.
        for(String key:List.of("min_ticks","mode_ticks","max_ticks"))if(!window.has(key))throw new JsonParseException(path+".delay_window requires "+key);
        long min=window.get("min_ticks").getAsLong();
        long mode=window.get("mode_ticks").getAsLong();
        long max=window.get("max_ticks").getAsLong();
        if(min<=0 || mode<min || max<mode)throw new JsonParseException(path+".delay_window must satisfy 0 < min <= mode <= max");
        // distribution is optional and compared case-sensitively.
        if(window.has("distribution") && !Set.of("triangular","uniform","fixed").contains(window.get("distribution").getAsString()))throw new JsonParseException(path+".delay_window.distribution is invalid");
    }
}

/** Validates the optional faction_reputation clause, or array of clauses, under conditions. */
private static void validateFactionReputationCondition(JsonObject holder,String path){
    // Returns silently when conditions is missing or is not an object, and also when it has no
    // faction_reputation entry.
    if(!holder.has("conditions") || !holder.get("conditions").isJsonObject())return;
    JsonObject conditions=holder.getAsJsonObject("conditions");
    if(!conditions.has("faction_reputation"))return;
    JsonElement raw=conditions.get("faction_reputation");
    String base=path+".conditions.faction_reputation";
    // An array is validated clause by clause with its index in the path, such as
    // root.conditions.faction_reputation[1]. The array branch returns so the single-clause call
    // below does not run on the array itself.
    if(raw.isJsonArray()){int index=0;for(JsonElement element:raw.getAsJsonArray())validateFactionReputationClause(element,base+"["+(index++)+"]");return;}
    validateFactionReputationClause(raw,base);
}
private static void validateFactionReputationClause(JsonElement raw,String path){
    if(!raw.isJsonObject())throw new JsonParseException(path+" must be an object");
    JsonObject clause=raw.getAsJsonObject();
    rejectUnknown(clause,Set.of("faction","min","max","attitude"),path);
    // The faction must be a non-blank string that FactionDefinition.parseId accepts. Any
    // RuntimeException from parsing is rethrown as a path-prefixed JsonParseException.
    if(!clause.has("faction") || !clause.get("faction").isJsonPrimitive() || s(clause,"faction","").isBlank())throw new JsonParseException(path+".faction is required");
    try{FactionDefinition.parseId(s(clause,"faction",""));}catch(RuntimeException invalid){throw new JsonParseException(path+".faction is not a valid id: "+s(clause,"faction",""));}
    // min and max are compared as integers only when both are present, so min 10 with max 5 fails
    // while either bound alone passes.
    if(clause.has("min") && clause.has("max") && i(clause,"min",0)>i(clause,"max",0))throw new JsonParseException(path+".min must not exceed .max");
    if(clause.has("attitude") && !Set.of("ally","neutral","hostile").contains(s(clause,"attitude","").toLowerCase(Locale.ROOT))) throw new JsonParseException(path+".attitude must be ally, neutral, or hostile");
    // Besides its faction, a clause must carry at least one of min, max or attitude.
    if(!clause.has("min") && !clause.has("max") && !clause.has("attitude"))throw new JsonParseException(path+" must require at least one of min, max, or attitude");
}

/**
 * Checks a micro_structure's runtime block: proximity levers, crew requirements, redstone and
 * engine activation lists, cannon assembly, initial loads, weapons and their fire controls. Last,
 * it refuses flee responses in faction_behavior, because as the message states a static
 * emplacement cannot navigate. It is called for any action carrying runtime, so the type test is
 * what ties runtime to micro_structure.
 */
private static void validateStructureRuntime(JsonObject action,String path,String type){
    if(!action.get("runtime").isJsonObject())throw new JsonParseException(path+".runtime must be an object");
    if(!"micro_structure".equals(type))throw new JsonParseException(path+".runtime is only supported on a micro_structure action");
    JsonObject runtime=action.getAsJsonObject("runtime");
    rejectUnknown(runtime,Set.of("redstone_activations","engine_activations","cannon_assembly","initial_cannon_loads","cannon_reloads","weapons",
            "requires_crew","minimum_crew","proximity_levers"),path+".runtime");
    if(runtime.has("proximity_levers")){
        if(!runtime.get("proximity_levers").isJsonArray())throw new JsonParseException(path+".runtime.proximity_levers must be an array");
        int leverIndex=0;
        for(JsonElement raw:runtime.getAsJsonArray("proximity_levers")){
            String leverPath=path+".runtime.proximity_levers["+(leverIndex++)+"]";
            if(!raw.isJsonObject())throw new JsonParseException(leverPath+" must be an object");
            JsonObject lever=raw.getAsJsonObject();
            rejectUnknown(lever,Set.of("offset","local","range","powered_when_near","owner_only","one_shot"),leverPath);
            validateStructureOffset(lever,leverPath);
            // Lever range defaults to 64 and must be finite and 1..256.
            double range=d(lever,"range",64.0);
            if(!Double.isFinite(range) || range<1.0 || range>256.0)throw new JsonParseException(leverPath+".range must be 1..256");
        }
    }
    if(runtime.has("requires_crew") && !runtime.get("requires_crew").isJsonPrimitive())throw new JsonParseException(path+".runtime.requires_crew must be a boolean");
    // minimum_crew defaults to 1 when read and must be 1..32. Either crew setting requires a
    // non-empty entities array on the same micro_structure action.
    if(runtime.has("minimum_crew")){
        int minimum=i(runtime,"minimum_crew",1);
        if(minimum<1 || minimum>32)throw new JsonParseException(path+".runtime.minimum_crew must be 1..32");
        if(!action.has("entities") || !action.get("entities").isJsonArray() || action.getAsJsonArray("entities").isEmpty())
            throw new JsonParseException(path+".runtime.minimum_crew requires entities on the micro_structure to crew it");
    }
    // requires_crew is read with getAsBoolean only after the primitive check above has passed.
    // false imposes nothing, while true needs the same non-empty entities array.
    if(runtime.has("requires_crew") && runtime.get("requires_crew").getAsBoolean()
        && (!action.has("entities") || !action.get("entities").isJsonArray() || action.getAsJsonArray("entities").isEmpty()))
        throw new JsonParseException(path+".runtime.requires_crew requires entities on the micro_structure to crew it");
    // redstone_activations and engine_activations share one entry shape: an offset, local or
    // mount_local within ±48, and an optional signal 0..15.
    for(String list:List.of("redstone_activations","engine_activations")){
        if(!runtime.has(list))continue;
        if(!runtime.get(list).isJsonArray())throw new JsonParseException(path+".runtime."+list+" must be an array");
        int entryIndex=0;
        for(JsonElement raw:runtime.getAsJsonArray(list)){
            String entryPath=path+".runtime."+list+"["+(entryIndex++)+"]";
            if(!raw.isJsonObject())throw new JsonParseException(entryPath+" must be an object");
            JsonObject entry=raw.getAsJsonObject();
            rejectUnknown(entry,Set.of("offset","local","signal","force_redstone_edge"),entryPath);
            validateStructureOffset(entry,entryPath);
            if(entry.has("signal")){int signal=i(entry,"signal",15);if(signal<0 || signal>15)throw new JsonParseException(entryPath+".signal must be 0..15");}
        }
    }
    if(runtime.has("cannon_assembly")){
        if(!runtime.get("cannon_assembly").isJsonObject())throw new JsonParseException(path+".runtime.cannon_assembly must be an object");
        JsonObject assembly=runtime.getAsJsonObject("cannon_assembly");
        rejectUnknown(assembly,Set.of("mount_positions","assembly_tick_delay","levers","lever_signal","lever_delay_ticks","lever_gap_ticks"),path+".runtime.cannon_assembly");
        // At least one mount position is required. Each is a plain [x,y,z] array with every
        // component within -48..48, so [2,-1,48] passes and [0,49,0] fails.
        if(!assembly.has("mount_positions") || !assembly.get("mount_positions").isJsonArray() || assembly.getAsJsonArray("mount_positions").isEmpty())
            throw new JsonParseException(path+".runtime.cannon_assembly requires a non-empty mount_positions array");
        int mountIndex=0;
        for(JsonElement raw:assembly.getAsJsonArray("mount_positions")){
            String mountPath=path+".runtime.cannon_assembly.mount_positions["+(mountIndex++)+"]";
            if(!raw.isJsonArray() || raw.getAsJsonArray().size()!=3)throw new JsonParseException(mountPath+" must be [x,y,z]");
            for(JsonElement value:raw.getAsJsonArray())if(!value.isJsonPrimitive() || Math.abs(value.getAsInt())>48)throw new JsonParseException(mountPath+" offsets must be within -48..48");
        }
        // When present, assembly_tick_delay must be 1..40; it defaults to 2 when read.
        if(assembly.has("assembly_tick_delay")){int delay=i(assembly,"assembly_tick_delay",2);if(delay<1 || delay>40)throw new JsonParseException(path+".runtime.cannon_assembly.assembly_tick_delay must be 1..40");}
    }
    if(runtime.has("initial_cannon_loads")){
        if(!runtime.get("initial_cannon_loads").isJsonArray())throw new JsonParseException(path+".runtime.initial_cannon_loads must be an array");
        // Initial loads depend on cannon_assembly being present in this runtime. Its own shape has
        // already been checked above when present.
        if(!runtime.has("cannon_assembly"))throw new JsonParseException(path+".runtime.initial_cannon_loads requires cannon_assembly; an unassembled mount cannot be loaded");
        int loadIndex=0;
        for(JsonElement raw:runtime.getAsJsonArray("initial_cannon_loads")){
            String loadPath=path+".runtime.initial_cannon_loads["+(loadIndex++)+"]";
            if(!raw.isJsonObject())throw new JsonParseException(loadPath+" must be an object");
            JsonObject load=raw.getAsJsonObject();
            validateStructureOffset(load,loadPath);
            if(!load.has("shell_stack_snbt") || !load.get("shell_stack_snbt").isJsonPrimitive() || load.get("shell_stack_snbt").getAsString().isBlank())throw new JsonParseException(loadPath+" requires shell_stack_snbt");
            // Drop mortar shells, found by isDropMortarShell in the shell SNBT, are the only loads
            // allowed without propellant. All other loads need propellant_stack_snbt and a
            // propellant_type that defaults to big_cartridge.
            if(!isDropMortarShell(load) && !load.has("propellant_stack_snbt"))throw new JsonParseException(loadPath+" requires propellant_stack_snbt");
            if(!isDropMortarShell(load)){String propellantType=s(load,"propellant_type","big_cartridge").toLowerCase(Locale.ROOT);if(!Set.of("big_cartridge","powder_charge","custom").contains(propellantType))throw new JsonParseException(loadPath+".propellant_type must be big_cartridge, powder_charge, or custom");}
        }
    }
    if(runtime.has("weapons")){
        if(!runtime.get("weapons").isJsonObject())throw new JsonParseException(path+".runtime.weapons must be an object");
        JsonObject weapons=runtime.getAsJsonObject("weapons");
        rejectUnknown(weapons,Set.of("enabled","range","alignment_tolerance_degrees",
                "fire_interval_ticks","fire_pulse_ticks","reload_delay_ticks","reload_mode",
                "target_players","target_encounter_owner","target_mobs","priority","fire_controls","require_clear_path"),path+".runtime.weapons");
        // priority and reload_mode are lowercased before comparison; priority defaults to vessels
        // and reload_mode to once.
        if(weapons.has("priority") && !Set.of("vessels","nearest").contains(s(weapons,"priority","vessels").toLowerCase(Locale.ROOT)))throw new JsonParseException(path+".runtime.weapons.priority must be vessels or nearest");
        if(weapons.has("reload_mode") && !Set.of("once","repeat").contains(s(weapons,"reload_mode","once").toLowerCase(Locale.ROOT)))
            throw new JsonParseException(path+".runtime.weapons.reload_mode must be once or repeat");
        // enabled is false unless explicitly true. Enabled weapons need both a faction, because
        // targeting follows faction relationships, and a cannon_assembly in the runtime.
        boolean enabled=weapons.has("enabled") && weapons.get("enabled").getAsBoolean();
        if(enabled && !action.has("faction"))throw new JsonParseException(path+".runtime.weapons requires faction; targeting is decided by faction relationships");
        if(enabled && !runtime.has("cannon_assembly"))throw new JsonParseException(path+".runtime.weapons requires cannon_assembly");
        // range defaults to 128 and must be finite, positive and at most 512. The alignment
        // tolerance defaults to 12 and must be positive and at most 90 degrees.
        if(weapons.has("range")){double range=d(weapons,"range",128.0);if(!Double.isFinite(range) || range<=0.0 || range>512.0)throw new JsonParseException(path+".runtime.weapons.range must be 1..512");}
        if(weapons.has("alignment_tolerance_degrees")){double tolerance=d(weapons,"alignment_tolerance_degrees",12.0);if(!Double.isFinite(tolerance) || tolerance<=0.0 || tolerance>90.0)throw new JsonParseException(path+".runtime.weapons.alignment_tolerance_degrees must be 1..90");}
        // The fire interval defaults to 100 ticks within 20..72000. Pulse length defaults to 10
        // ticks within 1..40.
        if(weapons.has("fire_interval_ticks")){int ticks=i(weapons,"fire_interval_ticks",100);if(ticks<20 || ticks>72_000)throw new JsonParseException(path+".runtime.weapons.fire_interval_ticks must be 20..72000");}
        if(weapons.has("fire_pulse_ticks")){int ticks=i(weapons,"fire_pulse_ticks",10);if(ticks<1 || ticks>40)throw new JsonParseException(path+".runtime.weapons.fire_pulse_ticks must be 1..40");}
        if(weapons.has("fire_controls")){
            if(!weapons.get("fire_controls").isJsonArray())throw new JsonParseException(path+".runtime.weapons.fire_controls must be an array");
            int controlIndex=0;
            for(JsonElement raw:weapons.getAsJsonArray("fire_controls")){
                String controlPath=path+".runtime.weapons.fire_controls["+(controlIndex++)+"]";
                if(!raw.isJsonObject())throw new JsonParseException(controlPath+" must be an object");
                JsonObject control=raw.getAsJsonObject();
                rejectUnknown(control,Set.of("offset","local","mount_local","button_local","aim_local"),controlPath);
                // Each fire control needs a base offset through validateStructureOffset, in
                // addition to the optional button and aim vectors.
                validateStructureOffset(control,controlPath);
                // button_local and aim_local are optional, but when present they must be exactly
                // three finite numbers.
                for(String key:List.of("button_local","aim_local"))if(control.has(key)){
                    if(!control.get(key).isJsonArray() || control.getAsJsonArray(key).size()!=3)throw new JsonParseException(controlPath+"."+key+" must be [x,y,z]");
                    for(JsonElement value:control.getAsJsonArray(key))if(!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !Double.isFinite(value.getAsDouble()))throw new JsonParseException(controlPath+"."+key+" values must be finite numbers");
                }
                // button_local is also limited to ±48 per axis after integer conversion, matching
                // other structure offsets.
                if(control.has("button_local"))for(JsonElement value:control.getAsJsonArray("button_local"))if(Math.abs(value.getAsInt())>48)throw new JsonParseException(controlPath+".button_local offsets must be within -48..48");
                // The zero test uses the squared length against 1e-8. [0,0,0] and [0.00001,0,0],
                // whose squared length is 1e-10, both fail, while [0,0,1] passes.
                if(control.has("aim_local")){JsonArray aim=control.getAsJsonArray("aim_local");double length=aim.get(0).getAsDouble()*aim.get(0).getAsDouble()+aim.get(1).getAsDouble()*aim.get(1).getAsDouble()+aim.get(2).getAsDouble()*aim.get(2).getAsDouble();if(length<=1.0E-8)throw new JsonParseException(controlPath+".aim_local must not be zero");}
            }
        }
    }
    // Both direct hostile_response fields and every string entry under responses are checked
    // case-insensitively for flee. Any flee on a micro_structure is refused.
    if(action.has("faction_behavior") && action.get("faction_behavior").isJsonObject()){
        JsonObject behavior=action.getAsJsonObject("faction_behavior");
        for(String field:List.of("hostile_response","default_hostile_response"))if(behavior.has(field) && "flee".equalsIgnoreCase(s(behavior,field,"")))
            throw new JsonParseException(path+".faction_behavior."+field+" flee is not supported on a micro_structure; a static emplacement cannot navigate");
        if(behavior.has("responses") && behavior.get("responses").isJsonObject())for(Map.Entry<String,JsonElement>response:behavior.getAsJsonObject("responses").entrySet())
            if(response.getValue().isJsonPrimitive() && "flee".equalsIgnoreCase(response.getValue().getAsString()))
                throw new JsonParseException(path+".faction_behavior.responses."+response.getKey()+" flee is not supported on a micro_structure; a static emplacement cannot navigate");
    }
}

/**
 * Accepts the first present key of offset, local and mount_local, in that order. An entry carrying
 * both offset and local is therefore judged only by offset. The chosen array must hold three
 * primitives within ±48.
 */
private static void validateStructureOffset(JsonObject entry,String path){
    String key=entry.has("offset")?"offset":entry.has("local")?"local":entry.has("mount_local")?"mount_local":null;
    if(key==null)throw new JsonParseException(path+" requires offset [x,y,z]");
    if(!entry.get(key).isJsonArray() || entry.getAsJsonArray(key).size()!=3)throw new JsonParseException(path+"."+key+" must be [x,y,z]");
    for(JsonElement value:entry.getAsJsonArray(key))if(!value.isJsonPrimitive() || Math.abs(value.getAsInt())>48)throw new JsonParseException(path+"."+key+" offsets must be within -48..48");
}

/**
 * Validates each side as its own Sable action. The skirmish action is copied without sides and
 * separation, and the side's fields overwrite the copy except count and side_spread_degrees. The
 * merged object then goes through validateEmbeddedSableAction one level deeper.
 */
private static void validateSkirmish(JsonObject action,String path,int depth){
    if(!action.has("sides") || !action.get("sides").isJsonArray())throw new JsonParseException(path+".sides must be an array");
    JsonArray sides=action.getAsJsonArray("sides");
    // A skirmish needs 2..6 sides. Separation defaults to 160 and must be 16..2048.
    if(sides.size()<2 || sides.size()>6)throw new JsonParseException(path+".sides must contain 2..6 sides");
    double separation=d(action,"separation",160.0);
    if(!Double.isFinite(separation) || separation<16.0 || separation>2048.0)throw new JsonParseException(path+".separation must be 16..2048");
    // player_engage_range is optional; when present it must be finite and 0..2048.
    if(action.has("player_engage_range")){double range=d(action,"player_engage_range",0.0);if(!Double.isFinite(range) || range<0.0 || range>2048.0)throw new JsonParseException(path+".player_engage_range must be 0..2048");}
    Set<String>factions=new HashSet<>();
    int index=0;
    for(JsonElement raw:sides){
        String sidePath=path+".sides["+(index++)+"]";
        if(!raw.isJsonObject())throw new JsonParseException(sidePath+" must be an object");
        JsonObject side=raw.getAsJsonObject();
        // Side factions are collected as raw strings, so the distinct-faction test at the end
        // compares ids exactly as written.
        if(!side.has("faction"))throw new JsonParseException(sidePath+" requires faction; a skirmish is decided by faction relationships");
        factions.add(side.get("faction").getAsString());
        // count defaults to 1 and must be 1..8. It is not copied into the merged action.
        int count=i(side,"count",1);
        if(count<1 || count>8)throw new JsonParseException(sidePath+".count must be 1..8");
        JsonObject merged=action.deepCopy();
        merged.remove("sides");
        merged.remove("separation");
        for(Map.Entry<String,JsonElement>field:side.entrySet())if(!field.getKey().equals("count") && !field.getKey().equals("side_spread_degrees"))merged.add(field.getKey(),field.getValue().deepCopy());
        // The side's type wins, then the action's own. The action's type is skirmish, which is not
        // a Sable type, so a side without a type validates as sable_structure; any other unlisted
        // type is also coerced to sable_structure.
        String sideType=s(side,"type",s(action,"type","sable_structure"));
        merged.addProperty("type",Set.of("sable_structure","sable_boat","sable_car").contains(sideType)?sideType:"sable_structure");
        validateEmbeddedSableAction(merged,sidePath,depth+1);
    }
    // Two sides that both name faction red leave one entry in the set and fail here, even though
    // two sides passed the count check.
    if(factions.size()<2)throw new JsonParseException(path+".sides must use at least two different factions");
}

/**
 * Each link joins two distinct [x,y,z] positions, and no position may be the end of more than one
 * link across the whole list.
 */
private static void validateRopeLinks(JsonObject action,String path){
    if(!action.get("rope_links").isJsonArray())throw new JsonParseException(path+".rope_links must be an array");
    int index=0;
    Set<String> seen=new HashSet<>();
    for(JsonElement raw:action.getAsJsonArray("rope_links")){
        String linkPath=path+".rope_links["+(index++)+"]";
        if(!raw.isJsonObject())throw new JsonParseException(linkPath+" must be an object");
        JsonObject link=raw.getAsJsonObject();
        rejectUnknown(link,Set.of("from","to"),linkPath);
        for(String end:List.of("from","to")){
            if(!link.has(end) || !link.get(end).isJsonArray() || link.getAsJsonArray(end).size()!=3)throw new JsonParseException(linkPath+"."+end+" must be [x,y,z]");
            for(JsonElement value:link.getAsJsonArray(end))if(!value.isJsonPrimitive())throw new JsonParseException(linkPath+"."+end+" must be three integers");
        }
        // Endpoints are compared by their JSON text. Links [0,0,0]→[0,5,0] then [0,5,0]→[3,5,0]
        // fail on the second link, because [0,5,0] is already in seen. A link from a point to
        // itself fails before the reuse test.
        String from=link.getAsJsonArray("from").toString(),to=link.getAsJsonArray("to").toString();
        if(from.equals(to))throw new JsonParseException(linkPath+" links a position to itself");
        for(String end:List.of(from,to))if(!seen.add(end))throw new JsonParseException(linkPath+" reuses rope endpoint "+end+"; each holder can carry only one strand");
    }
}

/**
 * Checks a patrol block: mode, distance limits, timing, route shape, the hostile_response
 * shorthand and the required target with an optional fallback target.
 */
private static void validatePatrol(JsonObject action,String path){
    if(!action.get("patrol").isJsonObject())throw new JsonParseException(path+".patrol must be an object");
    JsonObject patrol=action.getAsJsonObject("patrol");
    rejectUnknown(patrol,Set.of("target","fallback_target","patrol_radius","radius","mode","intercept_range","max_pursuit_from_patrol","altitude_offset","point_interval_ticks","orbit_points","route","route_end","on_target_lost","hostile_response"),path+".patrol");
    // mode defaults to guard and is lowercased, so "Orbit" is accepted as orbit.
    String mode=s(patrol,"mode","guard").toLowerCase(Locale.ROOT);
    if(!Set.of("orbit","route","guard","sweep").contains(mode))throw new JsonParseException(path+".patrol.mode must be orbit, route, guard, or sweep");
    // Each of the four distances is optional; when present it must be finite, greater than zero
    // and at most 4096.
    for(String field:List.of("patrol_radius","radius","intercept_range","max_pursuit_from_patrol")){
        if(patrol.has(field)){double value=d(patrol,field,0.0);if(!Double.isFinite(value) || value<=0.0 || value>4096.0)throw new JsonParseException(path+".patrol."+field+" must be 1..4096");}
    }
    // The altitude offset may be -256..512, point_interval_ticks 20..72000 (default 200) and
    // orbit_points 3..32 (default 8).
    if(patrol.has("altitude_offset")){double offset=d(patrol,"altitude_offset",0.0);if(!Double.isFinite(offset) || offset<-256.0 || offset>512.0)throw new JsonParseException(path+".patrol.altitude_offset must be -256..512");}
    if(patrol.has("point_interval_ticks")){int ticks=i(patrol,"point_interval_ticks",200);if(ticks<20 || ticks>72_000)throw new JsonParseException(path+".patrol.point_interval_ticks must be 20..72000");}
    if(patrol.has("orbit_points")){int points=i(patrol,"orbit_points",8);if(points<3 || points>32)throw new JsonParseException(path+".patrol.orbit_points must be 3..32");}
    if(patrol.has("route_end") && !Set.of("loop","reverse","hold").contains(s(patrol,"route_end","loop").toLowerCase(Locale.ROOT)))throw new JsonParseException(path+".patrol.route_end must be loop, reverse, or hold");
    if(patrol.has("on_target_lost") && !Set.of("complete","hold_last_position","reacquire","return_to_parent").contains(s(patrol,"on_target_lost","reacquire").toLowerCase(Locale.ROOT)))throw new JsonParseException(path+".patrol.on_target_lost must be complete, hold_last_position, reacquire, or return_to_parent");
    // hostile_response on the patrol is a shorthand for faction_behavior.hostile_response. The two
    // may not appear together, and like any faction behavior the shorthand needs a faction.
    if(patrol.has("hostile_response")){
        String response=s(patrol,"hostile_response","").toLowerCase(Locale.ROOT);
        if(!Set.of("attack","defend","flee","ignore").contains(response))throw new JsonParseException(path+".patrol.hostile_response must be attack, defend, flee, or ignore");
        if(action.has("faction_behavior"))throw new JsonParseException(path+".patrol.hostile_response is shorthand for faction_behavior.hostile_response; author one or the other, not both");
        if(!action.has("faction"))throw new JsonParseException(path+".patrol.hostile_response requires faction");
    }
    // Route mode requires a non-empty route array. Other modes may carry a route, which is still
    // shape-checked below.
    if("route".equals(mode) && (!patrol.has("route") || !patrol.get("route").isJsonArray() || patrol.getAsJsonArray("route").isEmpty()))
        throw new JsonParseException(path+".patrol.mode route requires a non-empty route array");
    if(patrol.has("route")){
        if(!patrol.get("route").isJsonArray())throw new JsonParseException(path+".patrol.route must be an array");
        int pointIndex=0;
        for(JsonElement raw:patrol.getAsJsonArray("route")){
            String pointPath=path+".patrol.route["+(pointIndex++)+"]";
            if(!raw.isJsonObject())throw new JsonParseException(pointPath+" must be an object");
            // Route points may only use x, y and z; the presence of each axis is not enforced
            // here.
            rejectUnknown(raw.getAsJsonObject(),Set.of("x","y","z"),pointPath);
        }
    }
    // A target is mandatory and must be an object. fallback_target is optional but follows the
    // same rules.
    if(!patrol.has("target"))throw new JsonParseException(path+".patrol requires a target");
    if(!patrol.get("target").isJsonObject())throw new JsonParseException(path+".patrol.target must be an object");
    validatePatrolTarget(patrol.getAsJsonObject("target"),path+".patrol.target");
    if(patrol.has("fallback_target")){
        if(!patrol.get("fallback_target").isJsonObject())throw new JsonParseException(path+".patrol.fallback_target must be an object");
        validatePatrolTarget(patrol.getAsJsonObject("fallback_target"),path+".patrol.fallback_target");
    }
}

/**
 * There is no default that passes: a missing type becomes an empty string and fails the whitelist.
 */
private static void validatePatrolTarget(JsonObject target,String path){
    String targetType=s(target,"type","").toLowerCase(Locale.ROOT);
    if(!Set.of("ambush","structure","position","convoy","player").contains(targetType))throw new JsonParseException(path+".type must be ambush, structure, position, convoy, or player");
    rejectUnknown(target,Set.of("type","faction","template","convoy_role","structure","search_radius","position","use_spawn_anchor","x","y","z"),path);
    // A faction selector is optional on every target type, but when present it must parse as a
    // faction id.
    if(target.has("faction"))try{FactionDefinition.parseId(s(target,"faction",""));}catch(RuntimeException invalid){throw new JsonParseException(path+".faction is not a valid faction id: "+invalid.getMessage());}
    // Ambush and convoy targets need at least one selector among faction, template and
    // convoy_role. Position and player targets need none here.
    if(Set.of("ambush","convoy").contains(targetType) && !target.has("faction") && !target.has("template") && !target.has("convoy_role"))
        throw new JsonParseException(path+" type "+targetType+" requires at least one selector (faction, template, or convoy_role)");
    if("structure".equals(targetType)){
        String structure=s(target,"structure","");
        if(structure.isBlank())throw new JsonParseException(path+".structure is required for a structure patrol");
        // A leading # marks a structure tag and is stripped before parsing, so #example:ships is
        // checked as example:ships.
        try{ResourceLocation.parse(structure.startsWith("#") ? structure.substring(1) : structure);}
        catch(RuntimeException invalid){throw new JsonParseException(path+".structure is not a valid structure id or #tag");}
        if(target.has("search_radius")){
            // search_radius defaults to 1024 and must be finite and 16..32768.
            double radius=d(target,"search_radius",1024.0);
            if(!Double.isFinite(radius) || radius<16.0 || radius>32_768.0)throw new JsonParseException(path+".search_radius must be 16..32768");
        }
    }
}

/**
 * At depth 0, convoy is only legal on a sable_formation action. Deeper calls, reached through
 * embedded validation at depth one or more, skip that restriction. The rest checks leader loss,
 * navigation, the pursuit leash, the formation and each member's role and slot.
 */
private static void validateConvoy(JsonObject action,String path,String type,int depth){
    if(!action.get("convoy").isJsonObject())throw new JsonParseException(path+".convoy must be an object");
    if(depth==0 && !"sable_formation".equals(type))throw new JsonParseException(path+".convoy requires a sable_formation action; convoy members are its formation members");
    JsonObject convoy=action.getAsJsonObject("convoy");
    rejectUnknown(convoy,Set.of("formation","max_pursuit_from_convoy","leader_loss","navigation"),path+".convoy");
    // leader_loss and navigation are lowercased before the lookup.
    if(convoy.has("leader_loss") && !Set.of("fail","promote").contains(s(convoy,"leader_loss","promote").toLowerCase(Locale.ROOT)))throw new JsonParseException(path+".convoy.leader_loss must be fail or promote");
    if(convoy.has("navigation") && !Set.of("hold","follow_player","travel","escape").contains(s(convoy,"navigation","follow_player").toLowerCase(Locale.ROOT)))throw new JsonParseException(path+".convoy.navigation must be hold, follow_player, travel, or escape");
    if(convoy.has("max_pursuit_from_convoy")){
        double leash=d(convoy,"max_pursuit_from_convoy",0.0);
        // The pursuit leash must be finite, greater than zero and at most 4096.
        if(!Double.isFinite(leash) || leash<=0.0 || leash>4096.0)throw new JsonParseException(path+".convoy.max_pursuit_from_convoy must be 1..4096");
    }
    if(convoy.has("formation")){
        if(!convoy.get("formation").isJsonObject())throw new JsonParseException(path+".convoy.formation must be an object");
        JsonObject formation=convoy.getAsJsonObject("formation");
        rejectUnknown(formation,Set.of("mode","spacing","slots","tolerance"),path+".convoy.formation");
        // Formation mode defaults to column. A custom formation must provide a slots object.
        String mode=s(formation,"mode","column").toLowerCase(Locale.ROOT);
        if(!Set.of("column","line","custom").contains(mode))throw new JsonParseException(path+".convoy.formation.mode must be column, line, or custom");
        if(formation.has("spacing")){
            double spacing=d(formation,"spacing",24.0);
            // Spacing must be greater than zero and at most 512; tolerance may be 0..512.
            if(!Double.isFinite(spacing) || spacing<=0.0 || spacing>512.0)throw new JsonParseException(path+".convoy.formation.spacing must be 1..512");
        }
        if(formation.has("tolerance")){double tolerance=d(formation,"tolerance",12.0);if(!Double.isFinite(tolerance) || tolerance<0.0 || tolerance>512.0)throw new JsonParseException(path+".convoy.formation.tolerance must be 0..512");}
        if("custom".equals(mode) && (!formation.has("slots") || !formation.get("slots").isJsonObject()))throw new JsonParseException(path+".convoy.formation.mode custom requires slots");
        if(formation.has("slots")){
            if(!formation.get("slots").isJsonObject())throw new JsonParseException(path+".convoy.formation.slots must be an object");
            // Each slot must be an object whose only keys are x, y and z.
            for(Map.Entry<String,JsonElement>slot:formation.getAsJsonObject("slots").entrySet())if(!slot.getValue().isJsonObject())throw new JsonParseException(path+".convoy.formation.slots."+slot.getKey()+" must be an object");
            else rejectUnknown(slot.getValue().getAsJsonObject(),Set.of("x","y","z"),path+".convoy.formation.slots."+slot.getKey());
        }
    }
    // Slots are resolved again here with empty fallbacks, so when the convoy has no formation,
    // every convoy_slot reference fails the lookup below.
    if(action.has("members") && action.get("members").isJsonArray()){
        JsonObject formation=convoy.has("formation") && convoy.get("formation").isJsonObject()?convoy.getAsJsonObject("formation"):new JsonObject();
        JsonObject slots=formation.has("slots") && formation.get("slots").isJsonObject()?formation.getAsJsonObject("slots"):new JsonObject();
        int memberIndex=0;
        for(JsonElement raw:action.getAsJsonArray("members")){
            String memberPath=path+".members["+(memberIndex++)+"]";
            // Non-object members are skipped here. The sable_formation branch later in
            // validateActions rejects them.
            if(!raw.isJsonObject())continue;
            JsonObject member=raw.getAsJsonObject();
            if(member.has("convoy_role")){
                String role=s(member,"convoy_role","support").toLowerCase(Locale.ROOT);
                if(!Set.of("leader","cargo","escort","support").contains(role))throw new JsonParseException(memberPath+".convoy_role must be leader, cargo, escort, or support");
            }
            // A slot name must be a key of convoy.formation.slots: convoy_slot "left" passes only
            // if slots.left exists, and a blank name fails before the lookup.
            if(member.has("convoy_slot")){
                String slot=s(member,"convoy_slot","");
                if(slot.isBlank())throw new JsonParseException(memberPath+".convoy_slot must not be blank");
                if(!slots.has(slot))throw new JsonParseException(memberPath+".convoy_slot '"+slot+"' has no matching entry in convoy.formation.slots");
            }
        }
    }
}

/**
 * Shared by actions and the root defaults. The faction must be a non-blank primitive accepted by
 * FactionDefinition.parseId. faction_behavior needs a faction beside it and must parse through
 * FactionBehavior.parse. Exceptions from either parser are rethrown with the path and the parser's
 * message.
 */
private static void validateFactionFields(JsonObject action,String path){
    if(action.has("faction")){
        if(!action.get("faction").isJsonPrimitive() || action.get("faction").getAsString().isBlank())throw new JsonParseException(path+".faction must be a non-blank faction id");
        try{FactionDefinition.parseId(action.get("faction").getAsString());}catch(RuntimeException invalid){throw new JsonParseException(path+".faction is not a valid faction id: "+invalid.getMessage());}
    }
    if(action.has("faction_behavior")){
        if(!action.has("faction"))throw new JsonParseException(path+".faction_behavior requires faction");
        try{FactionBehavior.parse(action.get("faction_behavior"));}catch(RuntimeException invalid){throw new JsonParseException(path+".faction_behavior is invalid: "+invalid.getMessage());}
    }
}


/**
 * Only the three task-tag hooks are accepted. Each hook present must be a non-blank string; absent
 * hooks are not checked.
 */
private static void validateQuestHooks(JsonObject o){if(!o.has("ftb_quests"))return;if(!o.get("ftb_quests").isJsonObject())throw new JsonParseException("ftb_quests must be an object");JsonObject hooks=o.getAsJsonObject("ftb_quests");rejectUnknown(hooks,Set.of("on_start_task_tag","on_success_task_tag","on_failure_task_tag"),"ftb_quests");
    for(String key:hooks.keySet())if(!hooks.get(key).isJsonPrimitive() || hooks.get(key).getAsString().isBlank())throw new JsonParseException("ftb_quests."+key+" must be a non-blank task tag");}

/**
 * Checks the failure block. timeout_ticks defaults to 12000 within 20..720000, and
 * minimum_kill_percent defaults to 100 within 0..100. At least one action is required.
 */
private static void validateFailureEvents(JsonObject o){
    if(!o.has("failure_events"))return;
    if(!o.get("failure_events").isJsonObject())throw new JsonParseException("failure_events must be an object");
    JsonObject failure=o.getAsJsonObject("failure_events");
    rejectUnknown(failure,Set.of("actions","minimum_kill_percent","timeout_ticks"),"failure_events");
    int timeout=i(failure,"timeout_ticks",12_000);
    double percent=d(failure,"minimum_kill_percent",100.0);
    if(timeout<20 || timeout>720_000)throw new JsonParseException("failure_events.timeout_ticks must be 20..720000");
    if(!Double.isFinite(percent) || percent<0.0 || percent>100.0)throw new JsonParseException("failure_events.minimum_kill_percent must be 0..100");
    if(!failure.has("actions") || !failure.get("actions").isJsonArray() || failure.getAsJsonArray("actions").isEmpty())throw new JsonParseException("failure_events.actions must be a non-empty array");
    int index=0;
    for(JsonElement raw:failure.getAsJsonArray("actions")){
        if(!raw.isJsonObject())throw new JsonParseException("failure_events.actions["+index+"] must be an object");
        JsonObject action=raw.getAsJsonObject();
        String type=s(action,"type","");
        // Only ambush and command entries are allowed. Ambush entries go through
        // validateAmbushReferenceFields, which throws IllegalArgumentException rather than
        // JsonParseException. Command entries may only carry type, command and ambush.
        if(!Set.of("ambush","command").contains(type))throw new JsonParseException("failure_events action type must be command or ambush");
        if(type.equals("ambush"))validateAmbushReferenceFields(null,action);
        else rejectUnknown(action,Set.of("ambush","command","type"),"failure_events.actions["+index+"]");
        // The required payload depends on the type: an ambush entry needs a non-blank ambush id,
        // and a command entry a non-blank command string.
        String required=type.equals("ambush")?"ambush":"command";
        if(!action.has(required) || !action.get(required).isJsonPrimitive() || action.get(required).getAsString().isBlank())throw new JsonParseException("failure_events "+type+" action requires "+required);
        // index is advanced only after an entry passes. That keeps paths aligned because every
        // failure throws.
        index++;
    }
}


/**
 * These helpers return the default only when the key is absent. A present value of the wrong kind,
 * including JSON null, makes Gson throw instead of falling back. i truncates a fractional number
 * toward zero.
 */
static int i(JsonObject o,String k,int d){return o.has(k)?o.get(k).getAsInt():d;}
static double d(JsonObject o,String k,double d){return o.has(k)?o.get(k).getAsDouble():d;}
static String s(JsonObject o,String k,String d){return o.has(k)?o.get(k).getAsString():d;}

/**
 * Substring test on the shell SNBT text: the drop mortar shell id anywhere in the string,
 * including inside nested tags, marks the load as needing no propellant.
 */
private static boolean isDropMortarShell(JsonObject load){return s(load,"shell_stack_snbt","").contains("createbigcannons:drop_mortar_shell");}
/**
 * An absent key gives an immutable empty list and a present one a new mutable ArrayList. The value
 * must be an array whose elements read as strings.
 */
static List<String> strings(JsonObject o,String k){if(!o.has(k))return List.of();List<String>r=new ArrayList<>();o.getAsJsonArray(k).forEach(x->r.add(x.getAsString()));return r;}
/**
 * The fallback list is returned only when the key is absent. An empty array yields an empty list,
 * not the fallback.
 */
static List<String> strings(JsonObject o,String k,List<String> fallback){return o.has(k)?strings(o,k):fallback;}

/**
 * Within this class only parse is used. PASSTHROUGH carries the raw Dynamic, and the decode
 * function converts it to a Gson element, rejects non-objects and runs validateDocument with
 * limits enforced. Any RuntimeException becomes a DataResult error, and success returns a deep
 * copy. The encode direction wraps a JsonObject back into a Dynamic without checks.
 */
private static final Codec<JsonObject> VALIDATED_JSON_CODEC=Codec.PASSTHROUGH.comapFlatMap(dynamic->{
    JsonElement value=dynamic.convert(JsonOps.INSTANCE).getValue();
    if(!value.isJsonObject())return DataResult.error(()->"Ambush definition must be a JSON object");
    try{JsonObject object=value.getAsJsonObject();validateDocument(object,true);return DataResult.success(object.deepCopy());}
    catch(RuntimeException failure){return DataResult.error(failure::getMessage);}
},json->new Dynamic<>(JsonOps.INSTANCE,json));

static {
    // Runs at class initialization after the key sets declared above are assigned; placed above
    // those declarations, it would see null sets. The union of accepted keys is registered with
    // ActionOptionRegistry and then checked against its registered options, and JsonDeepMerge
    // checks its own behaviour. An exception from any of these stops the class from initializing.
    Set<String> accepted=acceptedActionKeys();
    ActionOptionRegistry.registerAccepted(accepted);
    ActionOptionRegistry.verifyRegisteredOptions(accepted);
    JsonDeepMerge.verifyCoreSemantics();
}

/**
 * Depth 0 means the root actions array of a document.
 */
private static void validateActions(JsonObject definition){
    validateActions(definition,0);
}

/**
 * Checks each entry of an actions array and recurses with depth+1 into nested actions. Nested
 * actions include raid completion and follow-up actions, formation members, skirmish sides,
 * rope-suspended children, fleet health events, Sable event actions and inline ambushes. Nesting
 * deeper than 8 fails. Checks within an action run in a fixed order, so the first broken rule
 * decides the message.
 */
private static void validateActions(JsonObject definition,int depth){
    if(depth>8)throw new JsonParseException("nested action depth cannot exceed 8");
    // A definition without actions passes; a non-array value does not.
    if(!definition.has("actions"))return;
    if(!definition.get("actions").isJsonArray())throw new JsonParseException("actions must be an array");
    // Whitelist of action type names. acceptedActionKeys lists the same names when it builds the
    // set given to ActionOptionRegistry.
    Set<String> types=Set.of("raid","ambush","directional_cbc_shell_rain","directional_entity_wave","directional_arrow_rain","directional_entity_rain",
        "directional_potion_rain","conditional_spawn","micro_structure","inline_ambush","sound","fog",
        "fireworks","entity_wave",
        "structure","block_platform","potion_rain","arrow_rain","entity_rain","cbc_shell_rain","sable_structure","sable_boat","sable_car","sable_formation","skirmish","profile");
    int index=0;
    for(JsonElement raw:definition.getAsJsonArray("actions")){
        if(!raw.isJsonObject())throw new JsonParseException("actions["+index+"] must be an object");
        JsonObject action=raw.getAsJsonObject();
        // Keys are checked against this type's set before the type itself is validated. An unknown
        // or missing type falls through to the generic set in actionKeys, so its error may name an
        // unsupported field rather than the type.
        String type=s(action,"type","");
        rejectUnknown(action,actionKeys(type),"actions["+index+"]");
        // rejectUnknown lets any underscore key through, but validateAmbushReferenceFields only
        // allows underscore keys that start with _ambush_. An ambush reference carrying _note is
        // therefore rejected here.
        if(type.equals("ambush"))validateAmbushReferenceFields(null,action);
        // container_loot is either one rule object or an array of rule objects, each passed to
        // ContainerLootContract.validate.
        if(action.has("container_loot")){
            JsonElement loot=action.get("container_loot");
            if(loot.isJsonObject())ContainerLootContract.validate(loot.getAsJsonObject());
            else if(loot.isJsonArray())for(JsonElement rule:loot.getAsJsonArray())ContainerLootContract.validate(rule.getAsJsonObject());
            else throw new JsonParseException("container_loot must be an object or array");
        }
        if(action.has("destroyed_rewards"))EncounterRewards.validate(action.get("destroyed_rewards"),"destroyed_rewards");
        // ship_destroy_reputation must be a real JSON boolean; a string "true" fails.
        if(action.has("ship_destroy_reputation") && (!action.get("ship_destroy_reputation").isJsonPrimitive() || !action.getAsJsonPrimitive("ship_destroy_reputation").isBoolean()))throw new JsonParseException("ship_destroy_reputation must be boolean");
        // The tilt limit must be finite and 0..90 degrees.
        if(action.has("cannon_max_ship_tilt_degrees") && (!Double.isFinite(d(action,"cannon_max_ship_tilt_degrees",0.0)) || d(action,"cannon_max_ship_tilt_degrees",0.0)<0.0 || d(action,"cannon_max_ship_tilt_degrees",0.0)>90.0))throw new JsonParseException("cannon_max_ship_tilt_degrees must be 0..90");
        // depart_then_despawn must be an object with at most the five listed keys. Its trigger
        // defaults to lifetime and its direction to away_from_player.
        if(action.has("depart_then_despawn")){
            JsonObject departure=action.getAsJsonObject("depart_then_despawn");
            rejectUnknown(departure,Set.of("trigger","after_ticks","direction","minimum_distance","timeout_ticks"),"depart_then_despawn");
            if(!Set.of("lifetime","time","success").contains(s(departure,"trigger","lifetime")))throw new JsonParseException("invalid departure trigger");
            if(!Set.of("away_from_player","forward").contains(s(departure,"direction","away_from_player")))throw new JsonParseException("invalid departure direction");
            // Defaults are a 256-block minimum distance, a 2400-tick timeout and a 12000-tick
            // delay. Distance must be 16..2048, timeout 20..24000 and delay 0..1728000.
            double distance=d(departure,"minimum_distance",256.0);int timeout=i(departure,"timeout_ticks",2_400),delay=i(departure,"after_ticks",12_000);
            if(!Double.isFinite(distance)||distance<16||distance>2048||timeout<20||timeout>24_000||delay<0||delay>1_728_000)throw new JsonParseException("departure distance/timing out of bounds");
        }
        // These legacy names are refused with a message that calls them removed, naming the field
        // and the action index.
        for(String removed:List.of("attack_range","force_endpoint_blocks","force_endpoint_lookahead_ticks"))if(action.has(removed))throw new JsonParseException("actions["+index+"] uses removed legacy field "+removed);
        if(!types.contains(type) && !"profile".equals(type))throw new JsonParseException("unknown action type at actions["+index+"]: "+type);
        if(type.equals("raid"))validateRaidAction(action,"actions["+index+"]");
        // control_lease_ticks must be a whole number: 40 and 40.0 pass because rint leaves them
        // unchanged, 40.5 fails, and the value must then be 0..72000.
        if(action.has("control_lease_ticks")){
            JsonElement lease=action.get("control_lease_ticks");
            if(!lease.isJsonPrimitive() || !lease.getAsJsonPrimitive().isNumber() || lease.getAsDouble()!=Math.rint(lease.getAsDouble()))
                throw new JsonParseException("control_lease_ticks must be an integer at actions["+index+"]");
            long ticks=lease.getAsLong();
            if(ticks<0 || ticks>72_000)throw new JsonParseException("control_lease_ticks must be 0..72000 at actions["+index+"]");
        }
        // max_signal_step is a redstone signal increment, so it must be 1..15.
        if(action.has("max_signal_step")){int step=i(action,"max_signal_step",1);if(step<1 || step>15)throw new JsonParseException("max_signal_step must be 1..15 at actions["+index+"]");}
        // Type-specific structure checks follow: micro_structure blocks, reputation conditions and
        // the runtime block. Sable types that name a template must also give an assembly_origin in
        // the 0..4095 local grid.
        if(type.equals("micro_structure"))validateMicroStructureAction(action,"actions["+index+"]");
        validateFactionReputationCondition(action,"actions["+index+"]");
        if(action.has("runtime"))validateStructureRuntime(action,"actions["+index+"]",type);
        if((Set.of("sable_structure","sable_boat","sable_car","sable_formation").contains(type)) && action.has("template"))validateAssemblyOrigin(action,"actions["+index+"]");
        // A sable_boat must use placement water and carry ship_ai. It may not use
        // altitude_controller or envelope_fill.
        if(type.equals("sable_boat")){
            if(!"water".equals(s(action,"placement","")))throw new JsonParseException("sable_boat requires placement: water at actions["+index+"]");
            if(!action.has("ship_ai"))throw new JsonParseException("sable_boat requires ship_ai at actions["+index+"]");
            if(action.has("altitude_controller"))
                throw new JsonParseException("sable_boat cannot use altitude_controller; AMBUSH does not control boat physics");
            if(action.has("envelope_fill"))
                throw new JsonParseException("sable_boat cannot use envelope_fill; AMBUSH does not control boat physics");
            // minimum_water_depth defaults to 2 and must be 1..256.
            int waterDepth=i(action,"minimum_water_depth",2);
            if(waterDepth<1 || waterDepth>256)throw new JsonParseException("sable_boat minimum_water_depth must be 1..256 at actions["+index+"]");
        }
        // A sable_car must use placement surface, carry ship_ai and have a car_controls object. It
        // may not use altitude_controller or envelope_fill.
        if(type.equals("sable_car")){
            if(!"surface".equals(s(action,"placement","")))throw new JsonParseException("sable_car requires placement: surface at actions["+index+"]");
            if(!action.has("ship_ai"))throw new JsonParseException("sable_car requires ship_ai at actions["+index+"]");
            if(action.has("altitude_controller") || action.has("envelope_fill"))
                throw new JsonParseException("sable_car is ground-based and cannot use altitude_controller or envelope_fill");
            if(!action.has("car_controls") || !action.get("car_controls").isJsonObject())
                throw new JsonParseException("sable_car requires car_controls");
            JsonObject carControls=action.getAsJsonObject("car_controls");
            // forward_lever, when given, is a three-element array. turn_mode defaults to
            // differential and is compared case-insensitively.
            if(carControls.has("forward_lever") && (!carControls.get("forward_lever").isJsonArray() || carControls.getAsJsonArray("forward_lever").size()!=3))
                throw new JsonParseException("car_controls.forward_lever must be [x,y,z]");
            if(carControls.has("turn_mode") && !Set.of("differential","direct").contains(s(carControls,"turn_mode","differential").toLowerCase(Locale.ROOT)))
                throw new JsonParseException("car_controls.turn_mode must be differential or direct");
        }
        // absolute_y must lie within ±2048.
        if(action.has("absolute_y")){int y=i(action,"absolute_y",0);if(y<-2048 || y>2048)throw new JsonParseException("absolute_y must be between -2048 and 2048 at actions["+index+"]");}
        // schematic_front and schematic_rotation are lowercased before comparison.
        // schematic_rotation_degrees only needs to be finite.
        if(action.has("schematic_front") && !Set.of("north","east","south","west").contains(s(action,"schematic_front","north").toLowerCase(Locale.ROOT)))throw new JsonParseException("schematic_front must be north, east, south, or west");
        if(action.has("schematic_rotation") && !Set.of("none","clockwise_90","clockwise_180","counterclockwise_90").contains(s(action,"schematic_rotation","none").toLowerCase(Locale.ROOT)))throw new JsonParseException("unknown schematic_rotation at actions["+index+"]");
        if(action.has("schematic_rotation_degrees") && !Double.isFinite(d(action,"schematic_rotation_degrees",0.0)))throw new JsonParseException("schematic_rotation_degrees must be finite");
        // nearby_player_range defaults to 32 when read and must be 0..512.
        if(action.has("nearby_player_range")){double range=d(action,"nearby_player_range",32.0);if(!Double.isFinite(range) || range<0.0 || range>512.0)throw new JsonParseException("nearby_player_range must be 0..512");}
        // The aggro check runs only when both ranges are set: aggro 32 with deaggro 24 fails, and
        // aggro 32 with deaggro 32 passes.
        if(action.has("deaggro_range") && action.has("aggro_range") && d(action,"deaggro_range",0.0)<d(action,"aggro_range",0.0))throw new JsonParseException("deaggro_range must be greater than or equal to aggro_range");
        // cowardice must be an object; its despawn_after_ticks defaults to 600 and may not be
        // below 20.
        if(action.has("cowardice")){if(!action.get("cowardice").isJsonObject())throw new JsonParseException("cowardice must be an object");JsonObject cowardice=action.getAsJsonObject("cowardice");if(i(cowardice,"despawn_after_ticks",600)<20)throw new JsonParseException("cowardice.despawn_after_ticks must be at least 20");}
        // Faction, convoy, patrol, rope, conditional sequence, redstone and cannon selector, audio
        // and telegraph checks are delegated in this order.
        if(action.has("faction") || action.has("faction_behavior"))validateFactionFields(action,"actions["+index+"]");
        if(action.has("convoy"))validateConvoy(action,"actions["+index+"]",type,depth);
        if(action.has("patrol"))validatePatrol(action,"actions["+index+"]");
        if(action.has("rope_links"))validateRopeLinks(action,"actions["+index+"]");
        if(action.has("conditional_redstone_sequences"))ConditionalRedstoneSequence.validate(action.get("conditional_redstone_sequences"),"actions["+index+"].conditional_redstone_sequences");
        validateRedstoneAndCannonSelectors(action,"actions["+index+"]");
        if(action.has("encounter_audio"))validateEncounterAudio(action.get("encounter_audio"),"actions["+index+"].encounter_audio");
        if(action.has("telegraph"))validateTelegraph(action.get("telegraph"),"actions["+index+"].telegraph");
        // Both axes of the suppression gate default to 0 and must be finite and 0..2048.
        if(action.has("suppress_when_player_within")){
            if(!action.get("suppress_when_player_within").isJsonObject())throw new JsonParseException("suppress_when_player_within must be an object at actions["+index+"]");
            JsonObject gate=action.getAsJsonObject("suppress_when_player_within");
            double horizontal=d(gate,"horizontal",0.0),vertical=d(gate,"vertical",0.0);
            if(!Double.isFinite(horizontal) || horizontal<0.0 || horizontal>2048.0 || !Double.isFinite(vertical) || vertical<0.0 || vertical>2048.0)throw new JsonParseException("suppress_when_player_within horizontal/vertical must be 0..2048 at actions["+index+"]");
        }
        // Every reload needs a unique id, a mount_local triple and a shell SNBT. Propellant is
        // needed unless the shell is a drop mortar shell.
        if(action.has("cannon_reloads")){
            if(!action.get("cannon_reloads").isJsonArray())throw new JsonParseException("cannon_reloads must be an array");
            Set<String>reloadIds=new HashSet<>();
            for(JsonElement reloadRaw:action.getAsJsonArray("cannon_reloads")){
                if(!reloadRaw.isJsonObject())throw new JsonParseException("cannon_reloads entries must be objects");
                JsonObject reload=reloadRaw.getAsJsonObject();
                // A missing id defaults to cannon_ plus the number of ids already accepted. An
                // explicit cannon_1 followed by an unnamed reload therefore makes the second
                // default cannon_1, which fails as a duplicate.
                String reloadId=s(reload,"id","cannon_"+reloadIds.size());
                if(!reloadIds.add(reloadId))throw new JsonParseException("duplicate cannon reload id: "+reloadId);
                if(!reload.has("mount_local") || !reload.get("mount_local").isJsonArray() || reload.getAsJsonArray("mount_local").size()!=3)throw new JsonParseException("cannon reload "+reloadId+" requires mount_local [x,y,z]");
                // reload_after_ticks defaults to 100 and must be at least 1.
                if(i(reload,"reload_after_ticks",100)<1)throw new JsonParseException("reload_after_ticks must be at least 1");
                if(!reload.has("shell_stack_snbt") || !reload.get("shell_stack_snbt").isJsonPrimitive() || reload.get("shell_stack_snbt").getAsString().isBlank())throw new JsonParseException("cannon reload "+reloadId+" requires shell_stack_snbt");
                if(!isDropMortarShell(reload) && !reload.has("propellant_stack_snbt"))throw new JsonParseException("cannon reload "+reloadId+" requires propellant_stack_snbt");
                if(!isDropMortarShell(reload)){String propellantType=s(reload,"propellant_type","big_cartridge").toLowerCase(Locale.ROOT);if(!Set.of("big_cartridge","powder_charge","custom").contains(propellantType))throw new JsonParseException("cannon reload "+reloadId+" propellant_type must be big_cartridge, powder_charge, or custom");}
            }
        }
        // initial_cannon_load_after_ticks may be zero but not negative.
        if(action.has("initial_cannon_load_after_ticks") && i(action,"initial_cannon_load_after_ticks",0)<0)throw new JsonParseException("initial_cannon_load_after_ticks must be zero or greater");
        if(action.has("initial_cannon_loads")){
            if(!action.get("initial_cannon_loads").isJsonArray())throw new JsonParseException("initial_cannon_loads must be an array");
            Set<String>initialIds=new HashSet<>();int initialIndex=0;
            for(JsonElement loadRaw:action.getAsJsonArray("initial_cannon_loads")){
                if(!loadRaw.isJsonObject())throw new JsonParseException("initial_cannon_loads entries must be objects");
                JsonObject load=loadRaw.getAsJsonObject();
                // A missing id defaults to initial_cannon_ plus the entry's position, so two
                // unnamed loads become initial_cannon_0 and initial_cannon_1.
                String loadId=s(load,"id","initial_cannon_"+initialIndex);
                if(!initialIds.add(loadId))throw new JsonParseException("duplicate initial cannon load id: "+loadId);
                // apply_to_all:true lets a load omit mount_local. Otherwise mount_local must be a
                // three-element array.
                boolean all=load.has("apply_to_all") && load.get("apply_to_all").getAsBoolean();
                if(!all && (!load.has("mount_local") || !load.get("mount_local").isJsonArray() || load.getAsJsonArray("mount_local").size()!=3))
                    throw new JsonParseException("initial cannon load "+loadId+" requires mount_local [x,y,z] or apply_to_all: true");
                if(!load.has("shell_stack_snbt") || !load.get("shell_stack_snbt").isJsonPrimitive() || load.get("shell_stack_snbt").getAsString().isBlank())throw new JsonParseException("initial cannon load "+loadId+" requires shell_stack_snbt");
                if(!isDropMortarShell(load) && !load.has("propellant_stack_snbt"))throw new JsonParseException("initial cannon load "+loadId+" requires propellant_stack_snbt");
                if(!isDropMortarShell(load)){String propellantType=s(load,"propellant_type","big_cartridge").toLowerCase(Locale.ROOT);if(!Set.of("big_cartridge","powder_charge","custom").contains(propellantType))throw new JsonParseException("initial cannon load "+loadId+" propellant_type must be big_cartridge, powder_charge, or custom");}
                initialIndex++;
            }
        }
        // split_fragment_cleanup mode defaults to timed and is lowercased. despawn_after_ticks
        // defaults to 200 and must be at least 20.
        if(action.has("split_fragment_cleanup")){
            if(!action.get("split_fragment_cleanup").isJsonObject())throw new JsonParseException("split_fragment_cleanup must be an object");
            JsonObject cleanup=action.getAsJsonObject("split_fragment_cleanup");
            String mode=s(cleanup,"mode","timed").toLowerCase(Locale.ROOT);
            if(!Set.of("timed","normal","disabled").contains(mode))throw new JsonParseException("split_fragment_cleanup.mode must be timed, normal, or disabled");
            if(i(cleanup,"despawn_after_ticks",200)<20)throw new JsonParseException("split fragment cleanup delay must be at least 20 ticks");
        }
        if(type.equals("skirmish"))validateSkirmish(action,"actions["+index+"]",depth);
        // A formation must list its members. Each must be an object and is validated one level
        // deeper by validateFormationMember against this formation action.
        if(type.equals("sable_formation")){
            if(!action.has("members") || !action.get("members").isJsonArray())throw new JsonParseException("sable_formation requires members at actions["+index+"]");
            int memberIndex=0;
            for(JsonElement member:action.getAsJsonArray("members")){
                if(!member.isJsonObject())throw new JsonParseException("formation members must be objects at actions["+index+"]");
                validateFormationMember(action,member.getAsJsonObject(),"actions["+index+"].members["+(memberIndex++)+"]",depth+1);
            }
            // fleet_health is a boolean or an object. A string or number fails.
            if(action.has("fleet_health")){
                if(!action.get("fleet_health").isJsonObject() && (!action.get("fleet_health").isJsonPrimitive() || !action.getAsJsonPrimitive("fleet_health").isBoolean())) throw new JsonParseException("fleet_health must be a boolean or object");
                if(action.get("fleet_health").isJsonObject()){
                    JsonObject fleet=action.getAsJsonObject("fleet_health");
                    // The fleet's events reuse the Sable event rules: they are wrapped as
                    // sable_events of a synthetic sable_structure action validated one level
                    // deeper.
                    if(fleet.has("events")) {
                        JsonObject embedded = new JsonObject();
                        embedded.addProperty("type", "sable_structure");
                        embedded.add("sable_events", fleet.get("events").deepCopy());
                        validateEmbeddedSableAction(embedded, "actions[" + index + "].fleet_health", depth + 1);
                    }
                }
            }
        }
        // Every action type starting with sable_ has its entities checked by
        // validateSableEntities.
        if(type.startsWith("sable_"))validateSableEntities(action,"actions["+index+"]");
        if(type.startsWith("sable_") && action.has("hardware_requirements")){
            if(!action.get("hardware_requirements").isJsonObject())throw new JsonParseException("actions["+index+"].hardware_requirements must be an object");
            JsonObject requirements=action.getAsJsonObject("hardware_requirements");
            // Each hardware minimum is optional, and zero is allowed; only negative counts fail.
            for(String field:List.of("minimum_seats","minimum_carpets","minimum_levers","minimum_analog_controls","minimum_engines_or_propellers","minimum_balloon_components","minimum_steering_controls"))
                if(requirements.has(field) && i(requirements,field,0)<0)throw new JsonParseException("actions["+index+"].hardware_requirements."+field+" cannot be negative");
        }
        // Directional actions may name source structures. A single source_structure must be
        // non-blank, and source_structures must be a non-empty array of non-blank strings.
        if(type.startsWith("directional_")){
            if(action.has("source_structure") && action.get("source_structure").getAsString().isBlank())throw new JsonParseException("$.actions["+index+"].source_structure cannot be blank");
            if(action.has("source_structures")){
                if(!action.get("source_structures").isJsonArray()||action.getAsJsonArray("source_structures").isEmpty())throw new JsonParseException("$.actions["+index+"].source_structures must be a non-empty array");
                for(JsonElement source:action.getAsJsonArray("source_structures"))if(!source.isJsonPrimitive()||source.getAsString().isBlank())throw new JsonParseException("$.actions["+index+"].source_structures entries must be non-blank strings");
            }
            // source_fallback is lowercased and must be wait or owner. Spreads may be zero but not
            // negative.
            if(action.has("source_fallback")&&!Set.of("wait","owner").contains(s(action,"source_fallback","wait").toLowerCase(Locale.ROOT)))throw new JsonParseException("$.actions["+index+"].source_fallback must be wait or owner");
            if(action.has("target_spread") && d(action,"target_spread",0.0)<0)throw new JsonParseException("$.actions["+index+"].target_spread cannot be negative");
            if(action.has("spread") && d(action,"spread",0.0)<0)throw new JsonParseException("$.actions["+index+"].spread cannot be negative");
            // Rain target defaults to player. Targeting the nearest hostile faction mob requires
            // the action's own faction, which may have been copied from the root default_faction
            // by normalizedForValidation.
            if(type.equals("directional_arrow_rain") || type.equals("directional_entity_rain")) {
                String rainTarget = s(action, "target", "player");
                if (!"player".equals(rainTarget) && !"nearest_hostile_faction_mob".equals(rainTarget))
                    throw new JsonParseException("$.actions["+index+"].target must be 'player' or 'nearest_hostile_faction_mob'");
                if("nearest_hostile_faction_mob".equals(rainTarget) && s(action, "faction", "").isBlank())
                    throw new JsonParseException("$.actions["+index+"] uses faction-targeted rain but has no faction");
            }
        }
        // Each of these tuning values is checked only when present. maintenance_interval_ticks
        // must be 5..200, health_scan_budget 0..1024, the ship stage delay 1..100 and the settle
        // delay 1..200 ticks.
        if(action.has("maintenance_interval_ticks")){int ticks=i(action,"maintenance_interval_ticks",10);if(ticks<5 || ticks>200)throw new JsonParseException("$.actions["+index+"].maintenance_interval_ticks must be between 5 and 200");}
        if(action.has("health_scan_budget")){int budget=i(action,"health_scan_budget",256);if(budget<0 || budget>1024)throw new JsonParseException("$.actions["+index+"].health_scan_budget must be between 0 and 1024");}
        if(action.has("ship_stage_delay_ticks")){int delay=i(action,"ship_stage_delay_ticks",5);if(delay<1 || delay>100)throw new JsonParseException("$.actions["+index+"].ship_stage_delay_ticks must be between 1 and 100");}
        if(action.has("ship_settle_delay_ticks")){int delay=i(action,"ship_settle_delay_ticks",10);if(delay<1 || delay>200)throw new JsonParseException("$.actions["+index+"].ship_settle_delay_ticks must be between 1 and 200");}
        // max_generation_depth allows 0..8 generations.
        if(action.has("max_generation_depth")){int generations=i(action,"max_generation_depth",1);if(generations<0 || generations>8)throw new JsonParseException("$.actions["+index+"].max_generation_depth must be between 0 and 8");}
        // Both hopper lists must be arrays of objects, and each object must name an item.
        for(String hopperField:List.of("initial_hopper_contents","hopper_contents"))if(action.has(hopperField)){
            if(!action.get(hopperField).isJsonArray())throw new JsonParseException("$.actions["+index+"]."+hopperField+" must be an array");
            for(JsonElement rawStack:action.getAsJsonArray(hopperField))if(!rawStack.isJsonObject()||!rawStack.getAsJsonObject().has("item"))throw new JsonParseException("$.actions["+index+"]."+hopperField+" entries require item");
        }
        // cleanup_at_health_percent is a percentage 0..100. boss_health_mode is lowercased and
        // defaults to blocks.
        if(action.has("cleanup_at_health_percent")){double remaining=d(action,"cleanup_at_health_percent",0.0);if(!Double.isFinite(remaining) || remaining<0.0 || remaining>100.0)throw new JsonParseException("cleanup_at_health_percent must be between 0 and 100");}
        if(action.has("boss_health_mode") && !Set.of("blocks","entities","combined").contains(s(action,"boss_health_mode","blocks").toLowerCase(Locale.ROOT)))throw new JsonParseException("boss_health_mode must be blocks, entities, or combined");
        // engine_stress_management must be an object whose mode, if given, is exactly capped.
        if(action.has("engine_stress_management")){
            if(!action.get("engine_stress_management").isJsonObject())throw new JsonParseException("engine_stress_management must be an object");
            String mode=s(action.getAsJsonObject("engine_stress_management"),"mode","capped");
            if(!"capped".equals(mode))throw new JsonParseException("engine_stress_management.mode must be capped");
        }
        // The chase distances must nest: 0 <= stop <= resume <= target range. The defaults are
        // stop 24, resume stop+8 and range 512, so stop 40 alone gives resume 48 and passes, while
        // stop 40 with resume 30 fails.
        if(action.has("chase_controller")){
            if(!action.get("chase_controller").isJsonObject())throw new JsonParseException("chase_controller must be an object");
            JsonObject chase=action.getAsJsonObject("chase_controller");
            double stop=d(chase,"stop_distance",24.0),resume=d(chase,"resume_distance",stop+8.0),range=d(chase,"target_range",512.0);
            if(!Double.isFinite(stop)||!Double.isFinite(resume)||!Double.isFinite(range)||stop<0||resume<stop||range<resume)
                throw new JsonParseException("chase_controller requires 0 <= stop_distance <= resume_distance <= target_range");
        }
        // altitude_controller must be an object with a mode from the list; mode defaults to
        // player_offset and is compared as written.
        if(action.has("altitude_controller")){
            if(!action.get("altitude_controller").isJsonObject())throw new JsonParseException("altitude_controller must be an object");
            JsonObject altitude=action.getAsJsonObject("altitude_controller");
            String mode=s(altitude,"mode","player_offset");
            if(!Set.of("player_offset","absolute","disabled","balloonhover").contains(mode))throw new JsonParseException("altitude_controller.mode must be player_offset, absolute, disabled, or balloonhover");
            // tolerance defaults to 4 and gain to 0.15. tolerance must be nonnegative, gain 0..15,
            // and offset and target_y finite.
            double tolerance=d(altitude,"tolerance",4.0),gain=d(altitude,"gain",0.15),offset=d(altitude,"offset",0.0),targetY=d(altitude,"target_y",0.0);
            if(!Double.isFinite(tolerance)||tolerance<0||!Double.isFinite(gain)||gain<0||gain>15||!Double.isFinite(offset)||!Double.isFinite(targetY))
                throw new JsonParseException("altitude_controller numeric values must be finite and tolerance/gain nonnegative");
            // The signal bounds must nest within 0..15 as minimum <= hover <= maximum. With the
            // defaults 0, 3 and 15 this passes. failsafe defaults to hover and needs only to lie
            // in 0..15. The step must be 1..15 and the hover range 0..15.
            int minimum=i(altitude,"minimum_signal",0),hover=i(altitude,"hover_signal",3),maximum=i(altitude,"maximum_signal",15),failsafe=i(altitude,"failsafe_signal",hover);
            int step=i(altitude,"max_signal_step",1),hoverRange=i(altitude,"hover_signal_range",1);
            if(minimum<0||minimum>15||hover<minimum||hover>15||maximum<hover||maximum>15||failsafe<0||failsafe>15||step<1||step>15||hoverRange<0||hoverRange>15)
                throw new JsonParseException("altitude_controller requires valid 0..15 signal bounds");
        }
        // nether_clearance must be an object. Any of its four distances that is present must be
        // finite.
        if(action.has("nether_clearance")){
            if(!action.get("nether_clearance").isJsonObject())throw new JsonParseException("nether_clearance must be an object");
            JsonObject clearance=action.getAsJsonObject("nether_clearance");
            for(String key:List.of("roof_clearance","floor_clearance","hull_bottom_offset","hull_top_offset"))
                if(clearance.has(key) && !Double.isFinite(d(clearance,key,0.0)))throw new JsonParseException("nether_clearance."+key+" must be finite");
            // roof_clearance defaults to 12 and floor_clearance to 20; each must be 0..128.
            if(d(clearance,"roof_clearance",12.0)<0||d(clearance,"floor_clearance",20.0)<0||d(clearance,"roof_clearance",12.0)>128||d(clearance,"floor_clearance",20.0)>128)throw new JsonParseException("nether_clearance clearances must be 0..128");
        }
        // Both aiming lists share trajectory rules, and non-array values or non-object entries are
        // skipped here. trajectory defaults to low. velocity and gravity fall back to the
        // action-level velocity and gravity, then to 1.0 and 0.05, and drag defaults to 0.
        for(String field:List.of("cannon_mount_aiming","cannon_mechanical_aiming")) if(action.has(field) && action.get(field).isJsonArray()) for(JsonElement rawTrajectory:action.getAsJsonArray(field)) if(rawTrajectory.isJsonObject()) {
            JsonObject aim=rawTrajectory.getAsJsonObject();
            if(!Set.of("low","high").contains(s(aim,"trajectory","low")))throw new JsonParseException(field+".trajectory must be low or high");
            double speed=d(aim,"velocity",d(action,"velocity",1.0)),gravity=d(aim,"gravity",d(action,"gravity",0.05)),drag=d(aim,"drag",0.0);
            // Summing the three values before the isFinite test rejects a NaN or infinite value in
            // any of them. Velocity must then be positive, gravity nonnegative, and drag in [0,1).
            if(!Double.isFinite(speed+gravity+drag)||speed<=0||gravity<0||drag<0||drag>=1)throw new JsonParseException(field+" requires positive velocity, nonnegative gravity and 0 <= drag < 1");
            // high_trajectory_min_range is optional and must be 0..512.
            if(aim.has("high_trajectory_min_range")){double range=d(aim,"high_trajectory_min_range",0.0);if(!Double.isFinite(range)||range<0||range>512)throw new JsonParseException(field+".high_trajectory_min_range must be 0..512");}
        }
        // cannon_mount_aiming entries need unique non-blank ids, a mount_local triple, and at
        // least one of the yaw and pitch wheel positions.
        if(action.has("cannon_mount_aiming")){
            if(!action.get("cannon_mount_aiming").isJsonArray())throw new JsonParseException("cannon_mount_aiming must be an array");
            Set<String>ids=new HashSet<>();
            for(JsonElement rawAim:action.getAsJsonArray("cannon_mount_aiming")){
                if(!rawAim.isJsonObject())throw new JsonParseException("cannon_mount_aiming entries must be objects");
                JsonObject aim=rawAim.getAsJsonObject();
                String id=s(aim,"id","");
                if(id.isBlank() || !ids.add(id))throw new JsonParseException("cannon_mount_aiming requires unique non-empty ids");
                if(!aim.has("mount_local") || !aim.get("mount_local").isJsonArray() || aim.getAsJsonArray("mount_local").size()!=3)
                    throw new JsonParseException("cannon_mount_aiming.mount_local must be [x,y,z]");
                // wheels counts the wheel positions present; a wheel key with the wrong shape
                // throws before the count matters.
                int wheels=0;
                for(String key:List.of("yaw_wheel_local","pitch_wheel_local")) if(aim.has(key)) {
                    if(!aim.get(key).isJsonArray() || aim.getAsJsonArray(key).size()!=3)throw new JsonParseException("cannon_mount_aiming."+key+" must be [x,y,z]");
                    wheels++;
                }
                if(wheels==0)throw new JsonParseException("cannon_mount_aiming requires yaw_wheel_local, pitch_wheel_local, or both");
            }
        }
        // Swivel entries are checked for unknown keys, then by TurretFiringSector for their
        // firing-arc fields, then for a unique non-blank id and a steering wheel triple.
        if(action.has("cannon_swivel_aiming")){
            if(!action.get("cannon_swivel_aiming").isJsonArray())throw new JsonParseException("cannon_swivel_aiming must be an array");
            Set<String>swivelIds=new HashSet<>();
            for(JsonElement rawSwivel:action.getAsJsonArray("cannon_swivel_aiming")){
                if(!rawSwivel.isJsonObject())throw new JsonParseException("cannon_swivel_aiming entries must be objects");
                JsonObject swivel=rawSwivel.getAsJsonObject();
                rejectUnknown(swivel,Set.of("id","mount_local","steering_wheel_local","max_yaw_degrees","wheel_limit_degrees","yaw_sign","yaw_offset_degrees","fire_tolerance_degrees","fire_requires_pitch","firing_arc_degrees","firing_forward_local"),"cannon_swivel_aiming");
                TurretFiringSector.validate(swivel);
                String swivelId=s(swivel,"id","");
                if(swivelId.isBlank() || !swivelIds.add(swivelId))throw new JsonParseException("cannon_swivel_aiming requires unique non-empty ids");
                if(!swivel.has("steering_wheel_local") || !swivel.get("steering_wheel_local").isJsonArray() || swivel.getAsJsonArray("steering_wheel_local").size()!=3)
                    throw new JsonParseException("cannon_swivel_aiming.steering_wheel_local must be [x,y,z]");
                // mount_local is optional on a swivel; when present it must be a triple.
                if(swivel.has("mount_local") && (!swivel.get("mount_local").isJsonArray() || swivel.getAsJsonArray("mount_local").size()!=3))
                    throw new JsonParseException("cannon_swivel_aiming.mount_local must be [x,y,z]");
                // max_yaw_degrees defaults to 180 and must be 1..180. wheel_limit_degrees, when
                // present, may reach 315.
                double maxYaw=d(swivel,"max_yaw_degrees",180.0);
                if(!Double.isFinite(maxYaw) || maxYaw<1.0 || maxYaw>180.0)throw new JsonParseException("cannon_swivel_aiming.max_yaw_degrees must be 1..180");
                if(swivel.has("wheel_limit_degrees")){double wheelLimit=d(swivel,"wheel_limit_degrees",180.0);if(!Double.isFinite(wheelLimit) || wheelLimit<1.0 || wheelLimit>315.0)throw new JsonParseException("cannon_swivel_aiming.wheel_limit_degrees must be 1..315");}
            }
        }
        // landing_controller must be an object. trigger_distance defaults to 16 within 0..512,
        // height_above_ground defaults to 2 within 0..128, and an altitude_controller is required
        // beside it.
        if(action.has("landing_controller")){
            if(!action.get("landing_controller").isJsonObject())throw new JsonParseException("landing_controller must be an object");
            JsonObject landing=action.getAsJsonObject("landing_controller");
            double distance=d(landing,"trigger_distance",16.0),height=d(landing,"height_above_ground",2.0);
            if(!Double.isFinite(distance)||distance<0||distance>512||!Double.isFinite(height)||height<0||height>128)
                throw new JsonParseException("landing_controller requires trigger_distance 0..512 and height_above_ground 0..128");
            if(!action.has("altitude_controller"))throw new JsonParseException("landing_controller requires altitude_controller");
        }
        // This second pass relies on the earlier altitude_controller check having already
        // confirmed an object. descent_signal defaults to minimum_signal and must sit within
        // minimum..maximum. Ground clearance defaults to 8 and must be 0..256.
        if(action.has("altitude_controller")){
            JsonObject altitude=action.getAsJsonObject("altitude_controller");
            int minimum=i(altitude,"minimum_signal",0),maximum=i(altitude,"maximum_signal",15),descent=i(altitude,"descent_signal",minimum);
            double clearance=d(altitude,"minimum_ground_clearance",8.0);
            if(descent<minimum||descent>maximum||!Double.isFinite(clearance)||clearance<0||clearance>256)
                throw new JsonParseException("altitude_controller descent_signal must be within its signal range and minimum_ground_clearance must be 0..256");
            // The target Y limits default to the full ±2048 range. Both must be finite, within
            // ±2048 and ordered.
            double minTargetY=d(altitude,"minimum_target_y",-2048.0),maxTargetY=d(altitude,"maximum_target_y",2048.0);
            if(!Double.isFinite(minTargetY)||!Double.isFinite(maxTargetY)||minTargetY<-2048.0||maxTargetY>2048.0||minTargetY>maxTargetY)
                throw new JsonParseException("altitude_controller minimum_target_y/maximum_target_y must be within -2048..2048 and minimum_target_y <= maximum_target_y");
        }
        // ship_ai must be an object. mode is lowercased and defaults to chase.
        if(action.has("ship_ai")){
            if(!action.get("ship_ai").isJsonObject())throw new JsonParseException("ship_ai must be an object");
            JsonObject ai=action.getAsJsonObject("ship_ai");
            String mode=s(ai,"mode","chase").toLowerCase(Locale.ROOT);
            if(!Set.of("chase","tnt_drop","broadside","boarding","orbit","overhead","flyover","hoverplatform","figure8","disabled").contains(mode))throw new JsonParseException("ship_ai.mode must be chase, tnt_drop, broadside, boarding, orbit, overhead, flyover, hoverplatform, figure8, or disabled");
            // overhead, flyover, hoverplatform and figure8 are airship modes, allowed only on
            // sable_structure and skirmish actions. All of these except hoverplatform also need an
            // altitude_controller.
            if(("overhead".equals(mode)||"flyover".equals(mode)||"hoverplatform".equals(mode)||"figure8".equals(mode)) && !"sable_structure".equals(type) && !"skirmish".equals(type))
                throw new JsonParseException("ship_ai.mode "+mode+" is airship-only and requires sable_structure");
            if(("overhead".equals(mode)||"flyover".equals(mode)||"figure8".equals(mode)) && !action.has("altitude_controller"))
                throw new JsonParseException("ship_ai.mode "+mode+" requires altitude_controller");
            // A hoverplatform needs exactly one motion clutch for each of the six directions. Each
            // clutch gives clutch_local and engine_local triples, and the platform also gives its
            // hull origin and bounds as triples.
            if("hoverplatform".equals(mode)){
                if(!ai.has("motion_clutches") || !ai.get("motion_clutches").isJsonArray())throw new JsonParseException("ship_ai.mode hoverplatform requires motion_clutches");
                Set<String>directions=new HashSet<>();
                for(JsonElement rawMotion:ai.getAsJsonArray("motion_clutches")){
                    if(!rawMotion.isJsonObject())throw new JsonParseException("hoverplatform motion_clutches entries must be objects");
                    JsonObject motion=rawMotion.getAsJsonObject();
                    String direction=s(motion,"direction","").toLowerCase(Locale.ROOT);
                    // Directions are lowercased, and a repeated direction fails here, so the count
                    // test after the loop only catches missing directions.
                    if(!Set.of("up","down","north","south","east","west").contains(direction)||!directions.add(direction))throw new JsonParseException("hoverplatform motion_clutches require unique up/down/north/south/east/west directions");
                    for(String key:List.of("clutch_local","engine_local"))if(!motion.has(key)||!motion.get(key).isJsonArray()||motion.getAsJsonArray(key).size()!=3)throw new JsonParseException("hoverplatform motion_clutches."+key+" must be [x,y,z]");
                }
                if(directions.size()!=6)throw new JsonParseException("hoverplatform requires all six motion clutch directions");
                for(String key:List.of("hull_origin_local","hull_min_offset","hull_max_offset"))if(!ai.has(key)||!ai.get(key).isJsonArray()||ai.getAsJsonArray(key).size()!=3)throw new JsonParseException("hoverplatform "+key+" must be [x,y,z]");
                // Defaults are clearance 6, scan_distance 12 and update_ticks 5. scan_distance may
                // not be below clearance, so clearance 20 with the default scan of 12 fails.
                int clearance=i(ai,"clearance",6),scan=i(ai,"scan_distance",12),update=i(ai,"update_ticks",5);
                if(clearance<1||clearance>32||scan<clearance||scan>48||update<1||update>40)throw new JsonParseException("hoverplatform requires clearance 1..32, scan_distance clearance..48, and update_ticks 1..40");
            }
            // side defaults to nearest and is compared as written.
            String side=s(ai,"side","nearest");
            if(!Set.of("left","right","nearest","alternate").contains(side))throw new JsonParseException("ship_ai.side must be left, right, nearest, or alternate");
            // Defaults are distance 48, tolerance 8, height offset 0, correction range 24 and
            // target range 256. target_range may not be below distance, so distance 300 with the
            // default range fails.
            double distance=d(ai,"distance",48.0),tolerance=d(ai,"distance_tolerance",8.0),height=d(ai,"height_offset",0.0),correction=d(ai,"correction_range",24.0),targetRange=d(ai,"target_range",256.0);
            if(!Double.isFinite(distance)||distance<0||!Double.isFinite(tolerance)||tolerance<0||!Double.isFinite(height)||!Double.isFinite(correction)||correction<=0||!Double.isFinite(targetRange)||targetRange<distance)
                throw new JsonParseException("ship_ai distance/tolerance/height/correction/target_range values are invalid");
        }
        // quest_contract must be an object naming a non-blank item. Its attempt interval defaults
        // to 600 within 20..72000.
        if(action.has("quest_contract")){
            if(!action.get("quest_contract").isJsonObject())throw new JsonParseException("quest_contract must be an object");
            JsonObject contract=action.getAsJsonObject("quest_contract");
            if(!contract.has("item") || s(contract,"item","").isBlank())throw new JsonParseException("quest_contract requires item");
            int interval=i(contract,"attempt_interval_ticks",600);
            if(interval<20 || interval>72_000)throw new JsonParseException("quest_contract.attempt_interval_ticks must be between 20 and 72000");
        }
        // A rope-suspended child needs a non-blank template and, if given, a positive
        // vertical_offset. It is then validated as its own Sable action one level deeper.
        if(action.has("rope_suspended_child")){
            if(!action.get("rope_suspended_child").isJsonObject())throw new JsonParseException("rope_suspended_child must be an object at actions["+index+"]");
            JsonObject ropeChild=action.getAsJsonObject("rope_suspended_child");
            if(!ropeChild.has("template") || s(ropeChild,"template","").isBlank())throw new JsonParseException("rope_suspended_child requires template at actions["+index+"]");
            if(ropeChild.has("vertical_offset") && d(ropeChild,"vertical_offset",6.0)<=0.0)throw new JsonParseException("rope_suspended_child.vertical_offset must be positive at actions["+index+"]");
            validateEmbeddedSableAction(ropeChild,"actions["+index+"].rope_suspended_child",depth+1);
        }
        // runaway_recovery_teleport must be an object. Chunk thresholds must be at least 1,
        // return_distance at least 32 and cooldown_ticks at least 40, each only when present.
        if(action.has("runaway_recovery_teleport")){
            if(!action.get("runaway_recovery_teleport").isJsonObject())throw new JsonParseException("runaway_recovery_teleport must be an object at actions["+index+"]");
            JsonObject rrt=action.getAsJsonObject("runaway_recovery_teleport");
            for(String key:List.of("beyond_chunks","unseen_chunks"))
                if(rrt.has(key) && d(rrt,key,1.0)<1.0)throw new JsonParseException("runaway_recovery_teleport."+key+" must be at least 1 chunk at actions["+index+"]");
            if(rrt.has("return_distance") && d(rrt,"return_distance",256.0)<32.0)throw new JsonParseException("runaway_recovery_teleport.return_distance must be at least 32 at actions["+index+"]");
            if(rrt.has("cooldown_ticks") && d(rrt,"cooldown_ticks",200.0)<40.0)throw new JsonParseException("runaway_recovery_teleport.cooldown_ticks must be at least 40 at actions["+index+"]");
        }
        // Rope lengths default to 10 and 40, and the minimum may not be negative or above the
        // maximum. A target length, when given, must lie inside those bounds.
        if(action.has("rope_winch_controller")){
            if(!action.get("rope_winch_controller").isJsonObject())throw new JsonParseException("rope_winch_controller must be an object at actions["+index+"]");
            JsonObject winch=action.getAsJsonObject("rope_winch_controller");
            double minLength=d(winch,"minimum_rope_length",10.0),maxLength=d(winch,"maximum_rope_length",40.0);
            if(!Double.isFinite(minLength)||minLength<0.0||!Double.isFinite(maxLength)||maxLength<minLength)
                throw new JsonParseException("rope_winch_controller requires 0 <= minimum_rope_length <= maximum_rope_length at actions["+index+"]");
            if(winch.has("target_rope_length")){
                double targetLength=d(winch,"target_rope_length",0.0);
                if(!Double.isFinite(targetLength)||targetLength<minLength||targetLength>maxLength)
                    throw new JsonParseException("rope_winch_controller.target_rope_length must be within [minimum_rope_length, maximum_rope_length] at actions["+index+"]");
            }
            // tolerance is optional but must be positive. At least one drivetrain is required.
            if(winch.has("tolerance") && d(winch,"tolerance",2.0)<=0.0)throw new JsonParseException("rope_winch_controller.tolerance must be positive at actions["+index+"]");
            if(!winch.has("drivetrains") || !winch.get("drivetrains").isJsonArray() || winch.getAsJsonArray("drivetrains").isEmpty())
                throw new JsonParseException("rope_winch_controller requires a non-empty drivetrains array at actions["+index+"]");
            int drivetrainIndex=0;
            // Each drivetrain must be an object giving engine_local, clutch_local and
            // gearshift_local triples.
            for(JsonElement rawAxis:winch.getAsJsonArray("drivetrains")){
                if(!rawAxis.isJsonObject())throw new JsonParseException("rope_winch_controller.drivetrains["+drivetrainIndex+"] must be an object at actions["+index+"]");
                JsonObject axis=rawAxis.getAsJsonObject();
                for(String key:List.of("engine_local","clutch_local","gearshift_local"))
                    if(!axis.has(key) || !axis.get(key).isJsonArray() || axis.getAsJsonArray(key).size()!=3)
                        throw new JsonParseException("rope_winch_controller.drivetrains["+drivetrainIndex+"]."+key+" must be [x,y,z] at actions["+index+"]");
                drivetrainIndex++;
            }
        }
        // sequence_target_rope_lengths maps conditional sequence ids to rope lengths. Each key
        // must be a non-blank id declared in this action's conditional_redstone_sequences, and
        // each value a finite number within the winch bounds.
        if(action.has("rope_winch_controller") && action.get("rope_winch_controller").isJsonObject()){
            JsonObject winch=action.getAsJsonObject("rope_winch_controller");
            double minLength=d(winch,"minimum_rope_length",10.0),maxLength=d(winch,"maximum_rope_length",40.0);
            if(!Double.isFinite(minLength)||!Double.isFinite(maxLength)||maxLength<minLength)throw new JsonParseException("invalid rope winch length bounds at actions["+index+"]");
            if(winch.has("sequence_target_rope_lengths")){
                JsonElement element=winch.get("sequence_target_rope_lengths");
                if(!element.isJsonObject())throw new JsonParseException("actions["+index+"].rope_winch_controller.sequence_target_rope_lengths must be an object");
                for(Map.Entry<String,JsonElement>target:element.getAsJsonObject().entrySet()) {
                    String id=target.getKey();
                    if(!conditionalSequenceIds(action).contains(id))throw new JsonParseException("unknown conditional sequence "+id);
                    JsonElement value=target.getValue();
                    if(!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())throw new JsonParseException("sequence target must be numeric: "+id);
                    double length=value.getAsDouble();
                    if(!Double.isFinite(length)||length<minLength||length>maxLength)throw new JsonParseException("sequence target outside rope bounds: "+id);
                }
            }
        }
        // near falls back from near_distance to fog_start to 0, and far from far_distance to
        // render_distance to 32. The result must satisfy 0 <= near < far <= 2048, so a fog with
        // only fog_start 40 fails because far stays 32.
        if(type.equals("fog")){
            double near=d(action,"near_distance",d(action,"fog_start",0.0)),far=d(action,"far_distance",d(action,"render_distance",32.0));
            if(!Double.isFinite(near)||!Double.isFinite(far)||near<0.0||far<=near||far>2048.0)
                throw new JsonParseException("fog distances must be finite and satisfy 0 <= near < far <= 2048 at actions["+index+"]");
        }
        // Checks the Sable-specific parts of redstone_activations: a player-relative height band,
        // optional player Y bands and optional cannon alignment per entry.
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("redstone_activations")){
            if(!action.get("redstone_activations").isJsonArray())throw new JsonParseException("redstone_activations must be an array at actions["+index+"]");
            for(JsonElement activation:action.getAsJsonArray("redstone_activations")){
                if(!activation.isJsonObject())throw new JsonParseException("redstone activation entries must be objects at actions["+index+"]");
                JsonObject activationObject=activation.getAsJsonObject();
                // The height band defaults to the full ±2048 range and must be finite with min not
                // above max.
                double minHeight=d(activationObject,"minimum_height_above_player",-2048.0),maxHeight=d(activationObject,"maximum_height_above_player",2048.0);
                if(!Double.isFinite(minHeight)||!Double.isFinite(maxHeight)||minHeight>maxHeight)throw new JsonParseException("invalid player-relative ship height band");
                if(activationObject.has("player_y_bands")){
                    if(!activationObject.get("player_y_bands").isJsonArray())throw new JsonParseException("player_y_bands must be an array");
                    List<double[]>bands=new ArrayList<>();
                    for(JsonElement rawBand:activationObject.getAsJsonArray("player_y_bands")){
                        if(!rawBand.isJsonObject())throw new JsonParseException("player_y_bands entries must be objects");
                        double min=d(rawBand.getAsJsonObject(),"min_y",-2048.0),max=d(rawBand.getAsJsonObject(),"max_y",2048.0);
                        if(!Double.isFinite(min)||!Double.isFinite(max)||min>max)throw new JsonParseException("invalid player Y band");
                        // Bands are closed intervals. Two overlap when each starts at or before
                        // the other's end, so [0,10] and [10,20] fail because they share 10, while
                        // [0,10] and [11,20] pass.
                        for(double[]existing:bands)if(min<=existing[1]&&max>=existing[0])throw new JsonParseException("overlapping player_y_bands are not allowed");
                        bands.add(new double[]{min,max});
                    }
                }
                // cannon_alignment needs mount_local and aim_local as triples of finite numbers.
                if(activationObject.has("cannon_alignment")){
                    if(!activationObject.get("cannon_alignment").isJsonObject())throw new JsonParseException("cannon_alignment must be an object");
                    JsonObject alignment=activationObject.getAsJsonObject("cannon_alignment");
                    for(String field:List.of("mount_local","aim_local")){
                        if(!alignment.has(field)||!alignment.get(field).isJsonArray()||alignment.getAsJsonArray(field).size()!=3)throw new JsonParseException("cannon_alignment."+field+" must be [x,y,z]");
                        for(JsonElement value:alignment.getAsJsonArray(field))if(!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber()||!Double.isFinite(value.getAsDouble()))throw new JsonParseException("cannon_alignment."+field+" values must be finite numbers");
                    }
                    JsonArray aim=alignment.getAsJsonArray("aim_local");
                    double length=aim.get(0).getAsDouble()*aim.get(0).getAsDouble()+aim.get(1).getAsDouble()*aim.get(1).getAsDouble()+aim.get(2).getAsDouble()*aim.get(2).getAsDouble();
                    // A zero aim vector has no direction; the squared-length test rejects it along
                    // with any vector shorter than 1e-4.
                    if(length<=1.0E-8)throw new JsonParseException("cannon_alignment.aim_local must not be zero");
                    // The NaN default makes arc_degrees effectively required, because a missing
                    // value fails isFinite. The arc must be greater than 0 and at most 180.
                    double arc=d(alignment,"arc_degrees",Double.NaN);
                    if(!Double.isFinite(arc)||arc<=0.0||arc>180.0)throw new JsonParseException("cannon_alignment.arc_degrees must be > 0 and <= 180");
                }
            }
        }
        // Each steering control must be an object. mode defaults to sectors and is compared as
        // written.
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("steering_controls")){
            if(!action.get("steering_controls").isJsonArray())throw new JsonParseException("steering_controls must be an array at actions["+index+"]");
            for(JsonElement rawControl:action.getAsJsonArray("steering_controls")){
                if(!rawControl.isJsonObject())throw new JsonParseException("steering_controls entries must be objects");
                JsonObject control=rawControl.getAsJsonObject();
                String mode=s(control,"mode","sectors");
                if(!Set.of("sectors","continuous","pulse").contains(mode))throw new JsonParseException("steering control mode must be sectors, continuous, or pulse");
                // Pulse controls take a pulse_degrees step that defaults to 2 within (0,45].
                // pulse_ticks and pulse_rest_ticks, when present, must be at least 1.
                if("pulse".equals(mode)){double pulse=d(control,"pulse_degrees",2.0);if(!Double.isFinite(pulse)||pulse<=0.0||pulse>45.0)throw new JsonParseException("steering pulse_degrees must be within 0 < degrees <= 45");for(String key:List.of("pulse_ticks","pulse_rest_ticks"))if(control.has(key)&&d(control,key,1.0)<1.0)throw new JsonParseException("steering "+key+" must be at least 1");}
                // max_angle defaults to 45 and must be greater than 0 and at most 45.
                double limit=d(control,"max_angle",45.0);
                if(!Double.isFinite(limit)||limit<=0.0||limit>45.0)throw new JsonParseException("steering max_angle must be within 0 < angle <= 45");
                if(control.has("invert")&&(!control.get("invert").isJsonPrimitive()||!control.getAsJsonPrimitive("invert").isBoolean()))throw new JsonParseException("steering invert must be boolean");
                // damping_ticks is optional and must be 0..80. behind_direction defaults to last.
                if(control.has("damping_ticks")){double damping=d(control,"damping_ticks",0.0);if(!Double.isFinite(damping)||damping<0.0||damping>80.0)throw new JsonParseException("steering damping_ticks must be 0..80");}
                String behind=s(control,"behind_direction","last");
                if(!Set.of("last","left","right").contains(behind))throw new JsonParseException("behind_direction must be last, left, or right");
                // direction_angles keys must be one of ten named directions, and each angle must
                // be within ±45 degrees.
                if(control.has("direction_angles")){
                    if(!control.get("direction_angles").isJsonObject())throw new JsonParseException("direction_angles must be an object");
                    for(Map.Entry<String,JsonElement>angle:control.getAsJsonObject("direction_angles").entrySet()){
                        if(!Set.of("front","front_right","right","back_right","behind","back_left","left","front_left","above","below").contains(angle.getKey()))throw new JsonParseException("unknown steering direction: "+angle.getKey());
                        double value=angle.getValue().getAsDouble();
                        if(!Double.isFinite(value)||value<-45.0||value>45.0)throw new JsonParseException("steering direction angle must be between -45 and 45");
                    }
                }
            }
        }
        // Both direction settings are lowercased, so "Reverse" is accepted.
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("engine_direction") && !Set.of("forward","reverse").contains(s(action,"engine_direction","forward").toLowerCase(Locale.ROOT)))throw new JsonParseException("engine_direction must be forward or reverse at actions["+index+"]");
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("propeller_direction") && !Set.of("forward","reverse").contains(s(action,"propeller_direction","forward").toLowerCase(Locale.ROOT)))throw new JsonParseException("propeller_direction must be forward or reverse at actions["+index+"]");
        // The per-player-direction maps accept the ten directions plus default as keys, and
        // forward or reverse as values.
        for(String directionField:List.of("engine_direction_by_player_direction","propeller_direction_by_player_direction")) {
            if ((type.startsWith("sable_")||type.equals("sable_structure")) && action.has(directionField)) {
                if (!action.get(directionField).isJsonObject())throw new JsonParseException(directionField + " must be an object at actions[" + index + "]");
                for (Map.Entry<String, JsonElement> direction : action.getAsJsonObject(directionField).entrySet()) {
                    if(!Set.of("default", "front", "front_right", "right", "back_right", "behind", "back_left", "left", "front_left", "above", "below").contains(direction.getKey()))
                        throw new JsonParseException("unknown player direction in " + directionField + ": " + direction.getKey());
                    if(!Set.of("forward", "reverse").contains(direction.getValue().getAsString().toLowerCase(Locale.ROOT)))
                        throw new JsonParseException(directionField + " values must be forward or reverse");
                }
            }
        }
        // On Sable actions, boss_bar is either an object or a real JSON boolean.
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("boss_bar") && !action.get("boss_bar").isJsonObject()){
            if(!(action.get("boss_bar").isJsonPrimitive() && action.getAsJsonPrimitive("boss_bar").isBoolean()))throw new JsonParseException("boss_bar must be a boolean or object at actions["+index+"]");
        }
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("capture"))validateCapture(action.get("capture"),"actions["+index+"].capture");
        // Each Sable event needs a unique id, defaulting to event_ plus its index, an optional
        // one-shot chance, a known trigger type and an actions array of allowed nested types.
        if((type.startsWith("sable_")||type.equals("sable_structure")) && action.has("sable_events")){
            if(!action.get("sable_events").isJsonArray())throw new JsonParseException("sable_events must be an array at actions["+index+"]");
            Set<String>eventIds=new HashSet<>();
            int eventIndex=0;
            for(JsonElement rawEvent:action.getAsJsonArray("sable_events")){
                if(!rawEvent.isJsonObject())throw new JsonParseException("sable_events["+eventIndex+"] must be an object at actions["+index+"]");
                JsonObject event=rawEvent.getAsJsonObject();String eventId=s(event,"id","event_"+eventIndex);if(!eventIds.add(eventId))throw new JsonParseException("duplicate Sable event id: "+eventId);
                // A chance is accepted only on one-shot events. repeat_ticks on the event, or on
                // its trigger object, makes any chance fail, as does a value outside 0..1.
                if(event.has("chance")){double chance=d(event,"chance",1.0);if(!Double.isFinite(chance)||chance<0.0||chance>1.0||event.has("repeat_ticks")||event.has("trigger")&&event.getAsJsonObject("trigger").has("repeat_ticks"))throw new JsonParseException("Sable event chance must be 0..1 on a one-shot event");}
                // The trigger may be nested under trigger or written directly on the event. Its
                // type defaults to spawn.
                JsonObject eventTrigger=event.has("trigger") && event.get("trigger").isJsonObject()?event.getAsJsonObject("trigger"):event;
                String eventType=s(eventTrigger,"type","spawn");
                if(!Set.of("spawn","range","time","player_y","block_percent","death","destroyed","crew_state").contains(eventType))throw new JsonParseException("unknown Sable event trigger: "+eventType);
                // block_percent triggers fire at a percentage that defaults to 50 and must be
                // 0..100.
                if(eventType.equals("block_percent")){double percent=d(eventTrigger,"at_or_below_percent",50.0);if(!Double.isFinite(percent)||percent<0.0||percent>100.0)throw new JsonParseException("Sable event percent must be between 0 and 100");}
                // Repetition is refused for block_percent, death and destroyed triggers.
                if(event.has("repeat_ticks") && (eventType.equals("block_percent")||eventType.equals("death")||eventType.equals("destroyed")))throw new JsonParseException("repeat_ticks is not allowed for percentage or death Sable events: "+eventId);
                if(!event.has("actions") || !event.get("actions").isJsonArray())throw new JsonParseException("Sable event actions must be an array: "+eventId);
                for(JsonElement nested:event.getAsJsonArray("actions")){
                    if(!nested.isJsonObject())throw new JsonParseException("Sable event action must be an object: "+eventId);
                    JsonObject nestedAction=nested.getAsJsonObject();
                    String nestedType=s(nestedAction,"type","");
                    // sable_substructure is named explicitly so its message calls it removed
                    // legacy rather than unknown.
                    if(nestedType.equals("sable_substructure"))throw new JsonParseException("removed legacy Sable event action: "+nestedType);
                    if(!Set.of("sound","particle","redstone","ambush","inline_ambush","cleanup","sable_structure","sable_boat","sable_car","sable_formation","structure","block_platform","micro_structure","fog","fireworks","effect","directional_entity_wave","entity_wave","conditional_spawn","directional_cbc_shell_rain","directional_arrow_rain","directional_entity_rain","directional_potion_rain","potion_rain","arrow_rain","entity_rain","cbc_shell_rain").contains(nestedType))throw new JsonParseException("unknown Sable event action: "+nestedType);
                    if(nestedType.equals("ambush"))validateAmbushReferenceFields(null,nestedAction);
                    // A particle action needs a non-blank particle id, and its count, defaulting
                    // to 1, must be 1..4096.
                    if(nestedType.equals("particle")){if(!nestedAction.has("particle")||nestedAction.get("particle").getAsString().isBlank())throw new JsonParseException("particle event action requires particle");int count=i(nestedAction,"count",1);if(count<1||count>4096)throw new JsonParseException("particle count must be 1..4096");}
                    // Nested Sable actions are validated one level deeper with the event id in the
                    // error path.
                    if(Set.of("sable_structure","sable_boat","sable_car","sable_formation").contains(nestedType))validateEmbeddedSableAction(nestedAction,"Sable event "+eventId,depth+1);
                    if(nestedType.equals("inline_ambush")){
                        // An inline ambush either wraps its definition under definition or carries
                        // actions directly. Its actions are validated one level deeper, which
                        // keeps the depth cap in force across nesting.
                        JsonObject inline=nestedAction.has("definition") && nestedAction.get("definition").isJsonObject()?nestedAction.getAsJsonObject("definition"):nestedAction;
                        if(!inline.has("actions") || !inline.get("actions").isJsonArray())throw new JsonParseException("inline_ambush requires an actions array or definition object: "+eventId);
                        validateActions(inline,depth+1);
                    }
                }
                eventIndex++;
            }
        }
        index++;
    }
}

/**
 * Chooses the mount used by an aligned salvo member. fire_mount_local wins if it is a
 * three-element array. Otherwise cannon_alignment.mount_local is used, and null means neither is
 * usable.
 */
private static BlockPos resolvedValidationMountLocal(JsonObject activation){
    JsonElement raw=activation.get("fire_mount_local");
    if(raw!=null && raw.isJsonArray() && raw.getAsJsonArray().size()==3){JsonArray a=raw.getAsJsonArray();return new BlockPos(a.get(0).getAsInt(),a.get(1).getAsInt(),a.get(2).getAsInt());}
    JsonElement alignment=activation.get("cannon_alignment");
    if(alignment!=null && alignment.isJsonObject()){
        JsonElement mount=alignment.getAsJsonObject().get("mount_local");
        if(mount!=null && mount.isJsonArray() && mount.getAsJsonArray().size()==3){JsonArray a=mount.getAsJsonArray();return new BlockPos(a.get(0).getAsInt(),a.get(1).getAsInt(),a.get(2).getAsInt());}
    }
    return null;
}

/**
 * Checks broadside settings on an action. The mode defaults to legacy and is lowercased. Only
 * activations that name a cannon_broadside_side are broadside members, and the aligned modes add
 * requirements to those members.
 */
private static void validateCannonBroadsideConfig(JsonObject action,String path){
    String mode=action.has("cannon_broadside_mode")?action.get("cannon_broadside_mode").getAsString().toLowerCase(Locale.ROOT):"legacy";
    if(!Set.of("legacy","aligned_individual",
            "aligned_salvo").contains(mode))
        throw new JsonParseException(path+".cannon_broadside_mode must be one of: legacy, aligned_individual, aligned_salvo");
    if(!action.has("redstone_activations") || !action.get("redstone_activations").isJsonArray())
        return;
    JsonArray activations=action.getAsJsonArray("redstone_activations");
    // Non-object activations are skipped here. validateRedstoneAndCannonSelectors, which calls
    // this method first, rejects them in its own loop right after.
    for(int i=0;i<activations.size();i++){
        JsonElement raw=activations.get(i);
        if(!raw.isJsonObject())
            continue;
        JsonObject activation=raw.getAsJsonObject();
        String activationPath=path+".redstone_activations["+i+"]";
        if(activation.has("cannon_broadside_side")){
            // The side is lowercased, so "Port" is accepted.
            String side=activation.get("cannon_broadside_side").getAsString().toLowerCase(Locale.ROOT);
            if(!Set.of("port",
                    "starboard").contains(side))
                throw new JsonParseException(activationPath+".cannon_broadside_side must be port or starboard");
        }
        boolean broadside=activation.has("cannon_broadside_side");
        // In aligned_individual and aligned_salvo modes, every broadside member needs a
        // cannon_alignment object. Legacy mode asks for nothing beyond a valid side name.
        if((mode.equals("aligned_individual") || mode.equals("aligned_salvo")) && broadside
                && (!activation.has("cannon_alignment") || !activation.get("cannon_alignment").isJsonObject()))
            throw new JsonParseException(activationPath+" is an aligned broadside member and requires cannon_alignment");
        if(mode.equals("aligned_salvo") && broadside){
            // The salvo group is trimmed, so a group of spaces counts as blank. A salvo member
            // also needs a resolvable mount from resolvedValidationMountLocal.
            String group=activation.has("cannon_salvo_group") && activation.get("cannon_salvo_group").isJsonPrimitive()
                    ? activation.get("cannon_salvo_group").getAsString().trim() : "";
            if(group.isEmpty())
                throw new JsonParseException(activationPath+" is an aligned_salvo broadside member and requires a nonblank cannon_salvo_group");
            if(resolvedValidationMountLocal(activation)==null)
                throw new JsonParseException(activationPath+" is an aligned_salvo broadside member and requires fire_mount_local or cannon_alignment.mount_local");
            // A positive sequence_interval_ticks is refused in salvo mode; zero or negative values
            // pass.
            if(activation.has("sequence_interval_ticks") && activation.get("sequence_interval_ticks").getAsLong()>0L)
                throw new JsonParseException(activationPath+" may not use sequence_interval_ticks in aligned_salvo mode; use separate salvo groups instead");
        }
    }
}

/**
 * Broadside rules run first, then the fire mode and the shape of every redstone activation and of
 * cannon_assembly.
 */
private static void validateRedstoneAndCannonSelectors(JsonObject action,String path){
    validateCannonBroadsideConfig(action,path);
    if(action.has("cannon_fire_mode") && !Set.of("activations","battery").contains(s(action,"cannon_fire_mode","")))
        throw new JsonParseException(path+".cannon_fire_mode must be activations or battery");
    if(action.has("redstone_activations")){
        if(!action.get("redstone_activations").isJsonArray())
            throw new JsonParseException(path+".redstone_activations must be an array");
        int index=0;
        for(JsonElement raw:action.getAsJsonArray("redstone_activations")){
            String activationPath=path+".redstone_activations["+(index++)+"]";
            if(!raw.isJsonObject())
                throw new JsonParseException(activationPath+" must be an object");
            JsonObject activation=raw.getAsJsonObject();
            if(activation.has("fire_mode") && !Set.of("button","native").contains(s(activation,"fire_mode","")))
                throw new JsonParseException(activationPath+".fire_mode must be button or native");
            // positions may be empty but not longer than 256. A single position must be a triple
            // in the 0..4095 local grid.
            if(activation.has("positions"))
                validateLocalPositions(activation.get("positions"),activationPath+".positions",true);
            if(activation.has("position"))
                validateLocalPosition(activation.get("position"),activationPath+".position");
            if(activation.has("component") && !activation.get("component").isJsonPrimitive())
                throw new JsonParseException(activationPath+".component must be a string");
            if(activation.has("block") && !activation.get("block").isJsonPrimitive())
                throw new JsonParseException(activationPath+".block must be a block id");
            if(activation.has("required") && !activation.get("required").isJsonPrimitive())
                throw new JsonParseException(activationPath+".required must be boolean");
        }
    }
    // An explicit JSON null cannon_assembly counts as absent. The early return skips nothing
    // because this is the method's last check.
    if(action.has("cannon_assembly")){
        if(action.get("cannon_assembly").isJsonNull())
            return;
        if(!action.get("cannon_assembly").isJsonObject())
            throw new JsonParseException(path+".cannon_assembly must be an object");
        JsonObject assembly=action.getAsJsonObject("cannon_assembly");
        if(assembly.has("positions"))
            validateLocalPositions(assembly.get("positions"),path+".cannon_assembly.positions",true);
        if(assembly.has("block") && !assembly.get("block").isJsonPrimitive())
            throw new JsonParseException(path+".cannon_assembly.block must be a block id");
        if(assembly.has("component") && !assembly.get("component").isJsonPrimitive())
            throw new JsonParseException(path+".cannon_assembly.component must be a string");
    }
}

/**
 * Checks block ids named by redstone activations, cannon assemblies and conditional sequence steps
 * in the root actions array. Namespaces listed in _required_mods are tolerated even when their
 * blocks are not registered.
 */
private static void validateConfiguredBlockIds(JsonObject definition){
    Set<String> gated=requiredModNamespaces(definition);
    if(!definition.has("actions") || !definition.get("actions").isJsonArray())
        return;
    int index=0;
    // index counts every entry, including skipped non-objects, so paths match array positions.
    for(JsonElement raw:definition.getAsJsonArray("actions")){
        if(raw.isJsonObject())
            validateConfiguredBlockIds(raw.getAsJsonObject(),"actions["+index+"]",gated);
        index++;
    }
}

private static void validateConfiguredBlockIds(JsonObject action,String path,Set<String>gated){
    if(action.has("redstone_activations") && action.get("redstone_activations").isJsonArray()){
        int index=0;
        for(JsonElement raw:action.getAsJsonArray("redstone_activations")){
            if(raw.isJsonObject())
                validateConfiguredBlockId(raw.getAsJsonObject(),path+".redstone_activations["+index+"]",gated);
            index++;
        }
    }
    if(action.has("cannon_assembly") && action.get("cannon_assembly").isJsonObject())
        validateConfiguredBlockId(action.getAsJsonObject("cannon_assembly"),path+".cannon_assembly",gated);
    if(action.has("conditional_redstone_sequences") && action.get("conditional_redstone_sequences").isJsonArray()){
        int sequenceIndex=0;
        for(JsonElement rawSequence:action.getAsJsonArray("conditional_redstone_sequences")){
            // Only object sequences with a steps array are walked. sequenceIndex and stepIndex
            // still count every element, so paths match array positions.
            if(rawSequence.isJsonObject() && rawSequence.getAsJsonObject().has("steps") && rawSequence.getAsJsonObject().get("steps").isJsonArray()){
                int stepIndex=0;
                for(JsonElement rawStep:rawSequence.getAsJsonObject().getAsJsonArray("steps")){
                    if(rawStep.isJsonObject())
                        validateConfiguredBlockId(
                                rawStep.getAsJsonObject(),
                                path+".conditional_redstone_sequences["+sequenceIndex+"].steps["+stepIndex+"]",
                                gated
                        );
                    stepIndex++;
                }
            }
            sequenceIndex++;
        }
    }
}

/**
 * An object without a block key passes. Otherwise the value must parse as a resource location.
 */
private static void validateConfiguredBlockId(JsonObject object,String path,Set<String>gated){
    if(!object.has("block"))
        return;
    String raw=object.get("block").getAsString();
    ResourceLocation id=ResourceLocation.tryParse(raw);
    if(id==null)
        throw new JsonParseException(path+".block is not a valid block id: "+raw);
    // When the system property ambush.definition_validation.standalone is true, the registry
    // lookup is skipped. Otherwise the block must be registered in BuiltInRegistries.BLOCK or
    // belong to a namespace gathered from _required_mods.
    if(!Boolean.getBoolean("ambush.definition_validation.standalone") && !BuiltInRegistries.BLOCK.containsKey(id) && !gated.contains(id.getNamespace()))
        throw new JsonParseException(path+".block refers to an unknown registered block: "+id);
}

/**
 * Collects namespaces from _required_mods. Each string entry contributes the text before its first
 * colon, or the whole string if there is none, so examplemod:extra and examplemod both give
 * examplemod. Non-primitive entries are skipped.
 */
private static Set<String> requiredModNamespaces(JsonObject definition){
    Set<String> namespaces=new HashSet<>();
    if(definition.has("_required_mods") && definition.get("_required_mods").isJsonArray())
        for(JsonElement raw:definition.getAsJsonArray("_required_mods")){
            if(!raw.isJsonPrimitive())
                continue;
            String requirement=raw.getAsString();
            int separator=requirement.indexOf(':');
            namespaces.add(separator<0?requirement:requirement.substring(0,separator));
        }
    return namespaces;
}

private static void validateLocalPositions(JsonElement raw,String path,boolean allowEmpty){
    // allowEmpty only relaxes the lower bound, and more than 256 positions always fails. Both
    // callers in this class pass true.
    if(!raw.isJsonArray() || !allowEmpty && raw.getAsJsonArray().isEmpty() || raw.getAsJsonArray().size()>256)
        throw new JsonParseException(path+" must contain 0..256 local positions");
    int index=0;
    for(JsonElement position:raw.getAsJsonArray())
        validateLocalPosition(position,path+"["+(index++)+"]");
}

private static void validateLocalPosition(JsonElement raw,String path){
    if(!raw.isJsonArray() || raw.getAsJsonArray().size()!=3)
        throw new JsonParseException(path+" must be [x,y,z]");
    for(JsonElement value:raw.getAsJsonArray()){
        // Each coordinate must be a JSON number from 0 to 4095 after integer conversion; negative
        // local coordinates are refused.
        if(!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || value.getAsInt()<0 || value.getAsInt()>4095)
            throw new JsonParseException(path+" values must be integers from 0 to 4095");
    }
}

/**
 * Validates a raid action. It checks the waves, completion actions, timings, boss bar and approach
 * cues. It then totals the entities each group spawns, counting passengers, and the projectiles
 * their rain follow-ups fire, and refuses the raid when either total exceeds the configured caps
 * unless WITHOUT_LIMITS is set.
 */
private static void validateRaidAction(JsonObject action,String path){
    if(!action.has("waves") || !action.get("waves").isJsonArray())throw new JsonParseException(path+" raid requires waves");
    if(action.has("completion_actions")){
        if(!action.get("completion_actions").isJsonArray())throw new JsonParseException(path+".completion_actions must be an array");
        // completion_actions are wrapped as a definition's actions and validated at depth 1, so
        // they follow the ordinary action rules.
        JsonObject wrapper=new JsonObject();wrapper.add("actions",action.get("completion_actions").deepCopy());validateActions(wrapper,1);
    }
    JsonArray waves=action.getAsJsonArray("waves");
    // A raid has 1..10 waves.
    if(waves.isEmpty() || waves.size()>10)throw new JsonParseException(path+" raid waves must contain 1..10 entries");
    // Each of the three delays is optional; when present it must be 1..7200 ticks.
    for(String key:List.of("horn_delay_ticks","between_waves_ticks","completion_delay_ticks")){
        if(action.has(key)){int ticks=i(action,key,0);if(ticks<1 || ticks>7200)throw new JsonParseException(path+"."+key+" must be 1..7200");}
    }
    if(action.has("boss_bar")){
        if(!action.get("boss_bar").isJsonObject())throw new JsonParseException(path+".boss_bar must be an object");
        JsonObject bar=action.getAsJsonObject("boss_bar");
        // audience is compared as written. range defaults to 128 and must be 1..512.
        rejectUnknown(bar,Set.of("audience","color","create_world_fog","darken_sky","name","overlay","play_boss_music","range"),path+".boss_bar");
        if(bar.has("audience")&&!Set.of("owner","nearby","all").contains(s(bar,"audience","nearby")))throw new JsonParseException(path+".boss_bar audience must be owner, nearby, or all");
        if(d(bar,"range",128.0)<1||d(bar,"range",128.0)>512)throw new JsonParseException(path+".boss_bar range must be 1..512");
    }
    if(action.has("approach_effects")){
        if(!action.get("approach_effects").isJsonObject())throw new JsonParseException(path+".approach_effects must be an object");
        JsonObject cue=action.getAsJsonObject("approach_effects");
        rejectUnknown(cue,Set.of("range","sound","firework","particle"),path+".approach_effects");
        // The approach cue range defaults to 300 and must be 1..1024.
        if(d(cue,"range",300.0)<1||d(cue,"range",300.0)>1024)throw new JsonParseException(path+".approach_effects range must be 1..1024");
        if(cue.has("sound")){
            if(!cue.get("sound").isJsonObject())throw new JsonParseException(path+".approach_effects.sound must be an object");
            JsonObject snd=cue.getAsJsonObject("sound");
            rejectUnknown(snd,Set.of("sound","volume","pitch"),path+".approach_effects.sound");
            if(snd.has("sound")&&s(snd,"sound","").isBlank())throw new JsonParseException(path+".approach_effects.sound sound must not be blank");
            // Sound volume defaults to 1 within 0.1..4, and pitch to 1 within 0.5..2.
            if(d(snd,"volume",1.0)<0.1||d(snd,"volume",1.0)>4)throw new JsonParseException(path+".approach_effects.sound volume must be 0.1..4");
            if(d(snd,"pitch",1.0)<0.5||d(snd,"pitch",1.0)>2)throw new JsonParseException(path+".approach_effects.sound pitch must be 0.5..2");
        }
        if(cue.has("firework")){
            if(!cue.get("firework").isJsonObject())throw new JsonParseException(path+".approach_effects.firework must be an object");
            JsonObject fw=cue.getAsJsonObject("firework");
            rejectUnknown(fw,Set.of("count","height","spread","flight","shape","colors","fade_colors"),path+".approach_effects.firework");
            // Firework count defaults to 6 within 1..64, height to 8 within 0..128, and flight to
            // 2 within 1..3.
            if(i(fw,"count",6)<1||i(fw,"count",6)>64)throw new JsonParseException(path+".approach_effects.firework count must be 1..64");
            if(d(fw,"height",8.0)<0||d(fw,"height",8.0)>128)throw new JsonParseException(path+".approach_effects.firework height must be 0..128");
            if(i(fw,"flight",2)<1||i(fw,"flight",2)>3)throw new JsonParseException(path+".approach_effects.firework flight must be 1..3");
        }
        if(cue.has("particle")){
            if(!cue.get("particle").isJsonObject())throw new JsonParseException(path+".approach_effects.particle must be an object");
            JsonObject par=cue.getAsJsonObject("particle");
            rejectUnknown(par,Set.of("particle","count","spread"),path+".approach_effects.particle");
            if(!par.has("particle")||s(par,"particle","").isBlank())throw new JsonParseException(path+".approach_effects.particle requires particle");
            // The approach particle needs an id, and its count defaults to 6 within 1..4096.
            if(i(par,"count",6)<1||i(par,"count",6)>4096)throw new JsonParseException(path+".approach_effects.particle count must be 1..4096");
        }
    }
    // entities and projectiles accumulate across every wave and group of the raid, not per wave.
    int entities=0,projectiles=0,waveIndex=0;
    Set<String>waveKeys=Set.of("groups","name");
    Set<String>groupKeys=Set.of("arc_degrees","attempts","direction","id","min_radius","name","on_spawn_actions","radius","spawns");
    // Only these effect-style actions may follow a group's spawn; spawning actions are not allowed
    // as follow-ups.
    Set<String>followupTypes=Set.of("directional_arrow_rain","directional_entity_rain","directional_potion_rain","conditional_spawn",
            "sound","fog","fireworks","potion_rain","arrow_rain","entity_rain");
    for(JsonElement rawWave:waves){
        if(!rawWave.isJsonObject())throw new JsonParseException(path+".waves["+waveIndex+"] must be an object");
        JsonObject wave=rawWave.getAsJsonObject();
        rejectUnknown(wave,waveKeys,path+".waves["+waveIndex+"]");
        // Each wave holds 1..16 groups, and each group must list at least one spawn.
        if(!wave.has("groups") || !wave.get("groups").isJsonArray() || wave.getAsJsonArray("groups").isEmpty() || wave.getAsJsonArray("groups").size()>16)
            throw new JsonParseException(path+".waves["+waveIndex+"].groups must contain 1..16 entries");
        int groupIndex=0;
        for(JsonElement rawGroup:wave.getAsJsonArray("groups")){
            if(!rawGroup.isJsonObject())throw new JsonParseException(path+".waves["+waveIndex+"].groups["+groupIndex+"] must be an object");
            JsonObject group=rawGroup.getAsJsonObject();
            String groupPath=path+".waves["+waveIndex+"].groups["+groupIndex+"]";
            rejectUnknown(group,groupKeys,groupPath);
            if(!group.has("spawns") || !group.get("spawns").isJsonArray() || group.getAsJsonArray("spawns").isEmpty())
                throw new JsonParseException(groupPath+" requires spawns");
            int groupEntities=0,spawnIndex=0;
            for(JsonElement rawSpawn:group.getAsJsonArray("spawns")){
                if(!rawSpawn.isJsonObject())throw new JsonParseException(groupPath+".spawns["+spawnIndex+"] must be an object");
                JsonObject spawn=rawSpawn.getAsJsonObject();
                // Every spawn names an entity and passes the shared presentation rules before it
                // is counted.
                if(!spawn.has("entity"))throw new JsonParseException(groupPath+".spawns["+spawnIndex+"] requires entity");
                validatePresentation(spawn,groupPath+".spawns["+spawnIndex+"]");
                // Each spawn's count, passengers included, is added both to the raid total and to
                // groupEntities, which later multiplies per-spawn rain projectiles.
                int count=raidSpawnCount(spawn);
                entities+=count;
                groupEntities+=count;
                spawnIndex++;
            }
            if(group.has("on_spawn_actions")){
                if(!group.get("on_spawn_actions").isJsonArray())throw new JsonParseException(groupPath+".on_spawn_actions must be an array");
                for(JsonElement rawFollowup:group.getAsJsonArray("on_spawn_actions")){
                    if(!rawFollowup.isJsonObject())throw new JsonParseException(groupPath+" follow-up action must be an object");
                    JsonObject followup=rawFollowup.getAsJsonObject();
                    String type=s(followup,"type","");
                    if(!followupTypes.contains(type))throw new JsonParseException(groupPath+" unsupported follow-up action "+type);
                    // per_spawn_origin is removed from a copy before validation because it is not
                    // an accepted action key. The original keeps it for the projectile count
                    // below.
                    JsonObject clean=followup.deepCopy();
                    clean.remove("per_spawn_origin");
                    JsonObject wrapper=new JsonObject();JsonArray nested=new JsonArray();nested.add(clean);wrapper.add("actions",nested);
                    validateActions(wrapper,1);
                    // A rain fires its count, at least 1, from every spawned entity unless
                    // per_spawn_origin is false. For a group of 8 entities, arrow_rain count 5
                    // adds 40 projectiles, or 5 with per_spawn_origin false.
                    if(type.contains("rain")){
                        int count=clean.has("count")?Math.max(1,i(clean,"count",1)):1;
                        projectiles+=count*(followup.has("per_spawn_origin") && !followup.get("per_spawn_origin").getAsBoolean()?1:groupEntities);
                    }
                }
            }
            groupIndex++;
        }
        waveIndex++;
    }
    // The fallback caps of 512 entities and 2048 projectiles are used when reading the configured
    // values throws IllegalStateException.
    int maxEntities=512,maxProjectiles=2048;
    try{maxEntities=AmbushSafetyConfig.MAX_ENTITIES.get();maxProjectiles=AmbushSafetyConfig.MAX_PROJECTILES.get();}catch(IllegalStateException ignored){}
    // Totals are compared after every wave is processed, so the message reports the raid-wide
    // count.
    if(entities>maxEntities && !WITHOUT_LIMITS.get())throw new JsonParseException(path+" raid entities="+entities+" exceeds maxEntitiesPerEncounter="+maxEntities);
    if(projectiles>maxProjectiles && !WITHOUT_LIMITS.get())throw new JsonParseException(path+" raid projectiles="+projectiles+" exceeds maxProjectilesPerEncounter="+maxProjectiles);
}

/**
 * Counts the entities one spawn entry creates. A number count is clamped at 0. A range object uses
 * max, falling back to min and then 1. Every passenger is multiplied by the rider's count,
 * recursively. For example, count 4 with one plain passenger gives 4 + 4×1 = 8, and with a
 * passenger of count 2 gives 4 + 4×2 = 12.
 */
private static int raidSpawnCount(JsonObject spawn){
    int count=1;
    if(spawn.has("count")){
        JsonElement raw=spawn.get("count");
        if(raw.isJsonPrimitive())count=Math.max(0,raw.getAsInt());
        else{JsonObject range=raw.getAsJsonObject();count=Math.max(0,i(range,"max",i(range,"min",1)));}
    }
    int total=count;
    if(spawn.has("passengers") && spawn.get("passengers").isJsonArray())
        for(JsonElement passenger:spawn.getAsJsonArray("passengers"))
            if(passenger.isJsonObject())total+=count*raidSpawnCount(passenger.getAsJsonObject());
    return total;
}

/**
 * Copies base into a new set, adds the extras and returns an unmodifiable copy, so the shared base
 * sets are never changed.
 */
private static Set<String> extended(Set<String> base,String... extra){Set<String>keys=new HashSet<>(base);Collections.addAll(keys,extra);return Set.copyOf(keys);}

/**
 * Checks a micro_structure: exactly one of an inline blocks array or a template, placement limits,
 * lifetime and replace mode. For inline block lists it also checks each block and any crew
 * entities.
 */
private static void validateMicroStructureAction(JsonObject action,String path){
    boolean hasBlocks=action.has("blocks") && action.get("blocks").isJsonArray();
    boolean hasTemplate=action.has("template") && action.get("template").isJsonPrimitive() && !action.get("template").getAsString().isBlank();
    // hasBlocks needs an array and hasTemplate a non-blank string. Giving both, or neither, fails.
    if(hasBlocks==hasTemplate)throw new JsonParseException(path+" requires exactly one of blocks or template");
    // Defaults are radius 32, min_radius 8, 32 attempts and a 6000-tick lifetime. min_radius may
    // not exceed the radius, so radius 8 with the default min 8 still passes.
    int radius=i(action,"radius",32),minimum=i(action,"min_radius",8),attempts=i(action,"attempts",32),lifetime=i(action,"lifetime_ticks",6000);
    if(radius<8||radius>128)throw new JsonParseException(path+".radius must be 8..128");
    if(minimum<0 || minimum>radius)throw new JsonParseException(path+".min_radius must be 0..radius");
    if(attempts<1 || attempts>64)throw new JsonParseException(path+".attempts must be 1..64");
    if(lifetime<0||lifetime>1_728_000)throw new JsonParseException(path+".lifetime_ticks must be 0..1728000");
    if(action.has("surface_layer_y") && Math.abs(i(action,"surface_layer_y",0))>48)throw new JsonParseException(path+".surface_layer_y must be -48..48");
    // lifetime_seconds is optional but must be finite and 0..86400.
    if(action.has("lifetime_seconds")){double seconds=d(action,"lifetime_seconds",300.0);if(!Double.isFinite(seconds)||seconds<0||seconds>86_400)throw new JsonParseException(path+".lifetime_seconds must be 0..86400");}
    // replace_mode defaults to replaceable and is lowercased.
    if(!Set.of("air","replaceable","surface","terrain").contains(s(action,"replace_mode","replaceable").toLowerCase(Locale.ROOT)))
        throw new JsonParseException(path+".replace_mode must be air, replaceable, surface, or terrain");
    // Template-based structures return here, so the block and entity checks below apply only to
    // inline block lists.
    if(hasTemplate)return;
    JsonArray blocks=action.getAsJsonArray("blocks");
    // An inline list holds 1..4096 blocks.
    if(blocks.isEmpty() || blocks.size()>4096)throw new JsonParseException(path+".blocks must contain 1..4096 entries");
    Set<String>offsets=new HashSet<>();
    int blockIndex=0;
    for(JsonElement raw:blocks){
        String blockPath=path+".blocks["+blockIndex+"]";
        if(!raw.isJsonObject())throw new JsonParseException(blockPath+" must be an object");
        JsonObject block=raw.getAsJsonObject();
        rejectUnknown(block,Set.of("block","offset","properties","replace","nbt","blend"),blockPath);
        // nbt, when given, must be a non-empty SNBT string.
        if(block.has("nbt") && (!block.get("nbt").isJsonPrimitive() || block.get("nbt").getAsString().isBlank()))
            throw new JsonParseException(blockPath+".nbt must be a non-empty SNBT string");
        if(!block.has("block") || !block.get("block").isJsonPrimitive() || block.get("block").getAsString().isBlank())throw new JsonParseException(blockPath+" requires block");
        // Offsets are keyed as "x,y,z" strings. Two blocks at [1,0,-2] collide on the key 1,0,-2
        // and fail as duplicates.
        int[]offset=validateMicroOffset(block.get("offset"),blockPath+".offset");
        String key=offset[0]+","+offset[1]+","+offset[2];
        if(!offsets.add(key))throw new JsonParseException(path+" contains duplicate block offset "+key);
        // A per-block replace overrides the action's replace_mode and uses the same four names.
        if(block.has("replace") && !Set.of("air","replaceable","surface","terrain").contains(s(block,"replace","replaceable").toLowerCase(Locale.ROOT)))
            throw new JsonParseException(blockPath+".replace must be air, replaceable, surface, or terrain");
        if(block.has("properties")){
            if(!block.get("properties").isJsonObject())throw new JsonParseException(blockPath+".properties must be an object");
            // Block state properties must be primitives: a string, number or boolean.
            for(Map.Entry<String,JsonElement>property:block.getAsJsonObject("properties").entrySet())
                if(!property.getValue().isJsonPrimitive())throw new JsonParseException(blockPath+".properties."+property.getKey()+" must be a string, number, or boolean");
        }
        blockIndex++;
    }
    if(action.has("entities")){
        if(!action.get("entities").isJsonArray())throw new JsonParseException(path+".entities must be an array");
        JsonArray entities=action.getAsJsonArray("entities");
        // At most 32 entity entries are allowed. Each names an entity and passes the shared
        // presentation rules.
        if(entities.size()>32)throw new JsonParseException(path+".entities may contain at most 32 entries");
        int entityIndex=0;
        for(JsonElement raw:entities){
            String entityPath=path+".entities["+entityIndex+"]";
            if(!raw.isJsonObject())throw new JsonParseException(entityPath+" must be an object");
            JsonObject entity=raw.getAsJsonObject();
            if(!entity.has("entity") || !entity.get("entity").isJsonPrimitive() || entity.get("entity").getAsString().isBlank())
                throw new JsonParseException(entityPath+" requires entity");
            validatePresentation(entity,entityPath);
            if(entity.has("offsets")){
                if(!entity.get("offsets").isJsonArray())throw new JsonParseException(entityPath+".offsets must be an array");
                JsonArray entityOffsets=entity.getAsJsonArray("offsets");
                // An entity may list up to 32 placement offsets, each in the same ±48 micro grid
                // as the blocks.
                if(entityOffsets.size()>32)throw new JsonParseException(entityPath+".offsets may contain at most 32 entries");
                int offsetIndex=0;
                for(JsonElement offset:entityOffsets)validateMicroOffset(offset,entityPath+".offsets["+offsetIndex+++"]");
            }
            entityIndex++;
        }
    }
}

/**
 * Returns the parsed offset so the caller can detect duplicates. A missing value, a non-numeric
 * component, or one outside -48..48 throws.
 */
private static int[] validateMicroOffset(JsonElement raw,String path){
    if(raw==null || !raw.isJsonArray() || raw.getAsJsonArray().size()!=3)throw new JsonParseException(path+" must be [x,y,z]");
    int[]offset=new int[3];
    for(int axis=0;axis<3;axis++){
        JsonElement value=raw.getAsJsonArray().get(axis);
        if(!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())throw new JsonParseException(path+" values must be integers");
        offset[axis]=value.getAsInt();
        if(offset[axis]<-48 || offset[axis]>48)throw new JsonParseException(path+" values must be -48..48");
    }
    return offset;
}

/**
 * Accepts the origin as [x,y,z] or as {x,y,z}. Every axis must be a number in the 0..4095 local
 * grid.
 */
private static void validateAssemblyOrigin(JsonObject action,String path){
    if(!action.has("assembly_origin"))throw new JsonParseException(path+" requires assembly_origin [x,y,z]");
    JsonElement raw=action.get("assembly_origin");
    if(raw.isJsonArray()){
        JsonArray values=raw.getAsJsonArray();
        if(values.size()!=3)throw new JsonParseException(path+".assembly_origin must contain exactly three integers");
        for(JsonElement value:values)if(!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || value.getAsInt()<0 || value.getAsInt()>4095)
            throw new JsonParseException(path+".assembly_origin values must be integers from 0 to 4095");
        return;
    }
    // The object form allows only x, y and z, and all three must be present.
    if(!raw.isJsonObject())throw new JsonParseException(path+".assembly_origin must be [x,y,z] or {x,y,z}");
    JsonObject values=raw.getAsJsonObject();
    rejectUnknown(values,Set.of("x","y","z"),path+".assembly_origin");
    for(String axis:List.of("x","y","z"))if(!values.has(axis) || !values.get(axis).isJsonPrimitive() || !values.getAsJsonPrimitive(axis).isNumber() || values.get(axis).getAsInt()<0 || values.get(axis).getAsInt()>4095)
        throw new JsonParseException(path+".assembly_origin requires integer x, y, and z from 0 to 4095");
}

/**
 * Walks the whole JSON tree, nested actions included, and checks every object that carries
 * surface_flatness. Such an object must be a sable_car, and the setting is parsed by
 * SurfaceFlatnessConfig. Errors name the source id and the action type, or <missing> when the
 * object has no type.
 */
private static void validateSurfaceFlatnessFields(JsonElement raw,String sourceId){
    if(raw == null || raw.isJsonNull() || raw.isJsonPrimitive())return;
    // Arrays are walked element by element; primitives and nulls end the walk.
    if(raw.isJsonArray()){for(JsonElement child:raw.getAsJsonArray())validateSurfaceFlatnessFields(child,sourceId);return;}
    JsonObject object=raw.getAsJsonObject();
    if(object.has("surface_flatness")){
        String type=s(object,"type","<missing>");
        if(!"sable_car".equals(type))throw new JsonParseException(sourceId+" action type "+type+" surface_flatness: surface_flatness is only valid for sable_car");
        JsonElement config=object.get("surface_flatness");
        if(!config.isJsonObject())throw new JsonParseException(sourceId+" action type "+type+" surface_flatness: surface_flatness must be an object");
        // The parser's exception is kept as the cause, and its message is appended after the
        // source id and type.
        try{SurfaceFlatnessConfig.parse(config.getAsJsonObject());}catch(RuntimeException invalid){throw new JsonParseException(sourceId+" action type "+type+" surface_flatness: "+invalid.getMessage(),invalid);}
    }
    // The walk recurses into every member value, so a surface_flatness buried in a Sable event or
    // raid wave is reached too.
    for(JsonElement child:object.entrySet().stream().map(Map.Entry::getValue).toList())validateSurfaceFlatnessFields(child,sourceId);
}

/**
 * The member's shape is checked once by FormationMemberFallback, then the member and each nested
 * fallback are validated as merged Sable actions.
 */
private static void validateFormationMember(JsonObject parent,JsonObject member,String path,int depth){
    FormationMemberFallback.validateShape(member,path,0);
    validateFormationMemberBranches(parent,member,path,depth,0);
}

/**
 * fallbackDepth counts fallback nesting separately from action depth; beyond
 * FormationMemberFallback.MAX_DEPTH it fails.
 */
private static void validateFormationMemberBranches(JsonObject parent,JsonObject member,String path,int depth,int fallbackDepth){
    if(fallbackDepth>FormationMemberFallback.MAX_DEPTH)throw new JsonParseException(path+" fallback nesting exceeds 8");
    // The member is stripped, merged with the parent formation action, and given a Sable type. A
    // missing or non-Sable type becomes sable_structure.
    JsonObject clean=FormationMemberFallback.stripped(member);
    JsonObject merged=FormationMemberFallback.merge(parent,clean);
    String type=s(clean,"type","sable_structure");
    merged.addProperty("type",Set.of("sable_structure","sable_boat","sable_car").contains(type)?type:"sable_structure");
    validateEmbeddedSableAction(merged,path,depth);
    // A fallback is validated against the same parent at the same action depth, with fallback
    // appended to the path for each level.
    if(member.has("fallback"))validateFormationMemberBranches(parent,member.getAsJsonObject("fallback"),path+".fallback",depth,fallbackDepth+1);
}

/**
 * Returns the accepted key set for an action type. ambush, profile, micro_structure, fog and
 * fireworks use their prebuilt sets. The four Sable types and skirmish get a fresh copy of
 * ACTION_KEYS with ship-specific keys added on every call. Any other name, including an unknown
 * one, gets ACTION_KEYS plus a smaller common extension.
 */
private static Set<String> actionKeys(String type){
    if("ambush".equals(type))return AMBUSH_REFERENCE_ALLOWED_KEYS;
    if("profile".equals(type))return PROFILE_ACTION_KEYS;
    if("micro_structure".equals(type))return MICRO_STRUCTURE_ACTION_KEYS;
    if("fog".equals(type))return FOG_ACTION_KEYS;
    if("fireworks".equals(type))return FIREWORKS_ACTION_KEYS;
    if("sable_structure".equals(type)||"sable_boat".equals(type)||"sable_car".equals(type)||"sable_formation".equals(type)||"skirmish".equals(type)){
        Set<String>keys=new HashSet<>(ACTION_KEYS);
        keys.addAll(Set.of("surface_flatness","analog_controls","shell","signal","positions","ship_stage_delay_ticks","ship_settle_delay_ticks"));
        keys.add("quest_contract");
        keys.add("destroyed_rewards");
        keys.add("ship_destroy_reputation");
        keys.add("cannon_max_ship_tilt_degrees");
        keys.add("depart_then_despawn");
        keys.add("combat_target_priority");
        keys.add("cannon_fire_mode");
        keys.add("cannon_mechanical_aiming");
        keys.add("cannon_mechanical_aim_update_ticks");
        keys.add("cannon_alignment_mode");
        keys.add("cannon_max_steering_angle_degrees");
        keys.add("cannon_broadside_mode");
        keys.add("allow_propulsion_reversal");
        keys.add("allow_stuck_engine_direction_override");
        keys.add("approach_propulsion_fallback");
        keys.add("preserve_initial_propulsion_direction");
        keys.add("orient_on_spawn");
        keys.add("allow_nether_roof_spawn");
        keys.add("nether_max_hull_y");
        keys.add("preserve_clear_spawn_position");
        keys.add("lootr_compatibility");
        keys.add("minimum_clear_player_distance");
        keys.add("maximum_clear_player_distance");
        keys.add("spawn_clearance");
        keys.add("spawn_terrain_clearance_blocks");
        keys.add("finalization_missing_sublevel_limit");
        keys.add("spawn_max_descent_blocks");
        keys.add("minimum_spawn_distance");
        keys.add("spawn_anchor_separation");
        keys.add("spawn_hold_settle_ticks");
        keys.add("fog_occlusion_distance");
        keys.add("assemble_swivel_bearings");
        keys.add("source_structure");
        keys.add("capture");
        keys.add("max_destroyed_percent");
        keys.add("ship_stage_delay_ticks");
        keys.add("ship_settle_delay_ticks");
        keys.add("rope_suspended_child");
        keys.add("rope_suspended_child_delay_ticks");
        keys.add("rope_suspended_child_hold_ticks");
        keys.add("rope_link_to_parent");
        keys.add("rope_winch_controller");
        keys.add("directional_clutch_drives");
        keys.add("control_lease_ticks");
        keys.add("max_signal_step");
        keys.add("analog_step");
        keys.add("analog_step_seconds");
        keys.add("cannon_assembly");
        keys.add("redstone_activations");
        keys.add("vertical_offset");
        keys.add("behind_offset");
        keys.add("lateral_offset");
        keys.add("additional_glue");
        keys.add("restart_policy");
        return keys;
    }
    return extended(ACTION_KEYS,"cannon_broadside_mode","source_structure","quest_contract","profile","surface_flatness","analog_controls","shell","signal","positions","ship_stage_delay_ticks","ship_settle_delay_ticks");
}

/**
 * Unions the key sets of every type name for registration in the static initializer.
 */
private static Set<String> acceptedActionKeys(){
    Set<String>accepted=new HashSet<>();
    // This list has to track the types accepted by validateActions. A type missing here would have
    // its extra keys left out of the registered union.
    for(String type:List.of("raid","directional_cbc_shell_rain","directional_entity_wave","directional_arrow_rain","directional_entity_rain","directional_potion_rain","conditional_spawn","micro_structure","inline_ambush","sound","fog","fireworks","entity_wave","structure","block_platform","potion_rain","arrow_rain","entity_rain","cbc_shell_rain","ambush","sable_structure","sable_boat","sable_car","sable_formation","skirmish","profile"))accepted.addAll(actionKeys(type));
    return Set.copyOf(accepted);
}

/**
 * Keys starting with an underscore always pass as metadata. The first unsupported key, in the
 * object's iteration order, is named in the message.
 */
private static void rejectUnknown(JsonObject object,Set<String>supported,String path){
    for(String key:object.keySet())if(!supported.contains(key) && !key.startsWith("_"))throw new JsonParseException(path+" contains an unsupported field: "+key);
}

/**
 * Stricter than rejectUnknown: underscore keys pass only with the _ambush_ prefix. Every caller in
 * this class passes null, so its messages begin with AMBUSH and tell the author to move ship
 * overrides into a profile action.
 */
private static void validateAmbushReferenceFields(ResourceLocation sourceId,JsonObject action){
    for(String key:action.keySet())if(!key.startsWith("_ambush_") && !AMBUSH_REFERENCE_ALLOWED_KEYS.contains(key))throw new IllegalArgumentException((sourceId==null?"AMBUSH":sourceId)+": type:'ambush' action contains unsupported field '"+key+"'. Ship-specific overrides must use type:'profile'.");
}

/**
 * Validates one nested Sable action as if it were the only action of a definition. The raw object
 * is copied, its type is forced to a Sable type, and the inherit_ flags, which no key set accepts,
 * are removed. Errors are prefixed with the caller's path, so a member problem reads like
 * "actions[0].members[1]: actions[0] …", where the inner index always refers to the wrapper.
 */
private static void validateEmbeddedSableAction(JsonObject raw,String path,int depth){
    JsonObject action=raw.deepCopy();
    String rawType=raw.has("type")?raw.get("type").getAsString():"";
    // Only formation, boat and car survive as given. Any other type, including skirmish or a
    // missing one, is validated as sable_structure.
    action.addProperty("type",Set.of("sable_formation","sable_boat","sable_car").contains(rawType)?rawType:"sable_structure");
    action.remove("inherit_parent");
    action.remove("inherit_entities");
    action.remove("inherit_events");
    action.remove("inherit_loot");
    JsonArray actions=new JsonArray();
    actions.add(action);
    JsonObject definition=new JsonObject();
    definition.add("actions",actions);
    try{validateActions(definition,depth);}
    catch(JsonParseException invalid){throw new JsonParseException(path+": "+invalid.getMessage(),invalid);}
}

/**
 * Each Sable crew entity is checked by EntityTypeSelection and the shared presentation rules.
 * seat_predicates must be an array, and spawn_on_blocks a selector string or an array.
 */
private static void validateSableEntities(JsonObject action,String path){
    if(!action.has("entities"))return;
    if(!action.get("entities").isJsonArray())throw new JsonParseException(path+".entities must be an array");
    int index=0;
    for(JsonElement raw:action.getAsJsonArray("entities")){
        if(!raw.isJsonObject())throw new JsonParseException(path+".entities["+index+"] must be an object");
        JsonObject entity=raw.getAsJsonObject();
        EntityTypeSelection.validate(entity,path+".entities["+index+"]");
        if(entity.has("seat_predicates") && !entity.get("seat_predicates").isJsonArray())throw new JsonParseException(path+".entities["+index+"].seat_predicates must be an array");
        if(entity.has("spawn_on_blocks") && !entity.get("spawn_on_blocks").isJsonArray() && !entity.get("spawn_on_blocks").isJsonPrimitive())
            throw new JsonParseException(path+".entities["+index+"].spawn_on_blocks must be a block selector or array");
        validatePresentation(entity,path+".entities["+index+"]");
        index++;
    }
}

/**
 * Checks a capture block. max_destroyed_percent defaults to 25 and must be at least 0 and below
 * 100. A non-empty list of effect-style actions is required, and rewards are optional and
 * delegated to EncounterRewards.
 */
private static void validateCapture(JsonElement raw,String path){
    if(!raw.isJsonObject())throw new JsonParseException(path+" must be an object");
    JsonObject capture=raw.getAsJsonObject();
    rejectUnknown(capture,Set.of("actions","max_destroyed_percent","post_capture_cleanup_ticks","captured_reward_ambush","rewards"),path);
    if(capture.has("rewards"))EncounterRewards.validate(capture.get("rewards"),path+".rewards");
    double destroyed=d(capture,"max_destroyed_percent",25.0);
    if(!Double.isFinite(destroyed) || destroyed<0 || destroyed>=100)throw new JsonParseException(path+".max_destroyed_percent must be 0..less than 100");
    if(!capture.has("actions") || !capture.get("actions").isJsonArray() || capture.getAsJsonArray("actions").isEmpty())
        throw new JsonParseException(path+".actions must be a non-empty array");
    Set<String>types=Set.of("sound","particle","message","ambush","inline_ambush","fog","fireworks","conditional_spawn",
            "directional_arrow_rain","directional_entity_rain","directional_potion_rain","directional_cbc_shell_rain",
            "potion_rain","arrow_rain","entity_rain","cbc_shell_rain");
    // Capture actions are checked only for type, ambush reference fields, loot and message text.
    // They do not pass through validateActions.
    for(JsonElement rawAction:capture.getAsJsonArray("actions")){
        if(!rawAction.isJsonObject())throw new JsonParseException(path+" action must be an object");
        JsonObject action=rawAction.getAsJsonObject();
        String type=s(action,"type","");
        if(!types.contains(type))throw new JsonParseException(path+" has unsupported action type "+type);
        if(type.equals("ambush"))validateAmbushReferenceFields(null,action);
        if(action.has("container_loot")){
            JsonElement loot=action.get("container_loot");
            if(loot.isJsonObject())ContainerLootContract.validate(loot.getAsJsonObject());
            else if(loot.isJsonArray())for(JsonElement rule:loot.getAsJsonArray())ContainerLootContract.validate(rule.getAsJsonObject());
            else throw new JsonParseException("container_loot must be an object or array");
        }
        // A message action needs a non-blank message string.
        if(type.equals("message") && (!action.has("message")||!action.get("message").isJsonPrimitive()||action.get("message").getAsString().isBlank()))
            throw new JsonParseException(path+" message action requires message");
    }
}

/**
 * Presentation rules shared by raid spawns, micro-structure entities and Sable crews. It refuses
 * removed legacy fields, checks banner, particle, spawn animation, equipment, combat, health and
 * boss bar shapes, and validates reinforcement events that can spawn further actions.
 */
static void validatePresentation(JsonObject entity,String path){
    for(String removed:List.of("allow_friendly_fire","attack_range","arrow_item","fallback_to_owner"))
        if(entity.has(removed))throw new JsonParseException(path+" uses removed legacy field "+removed);
    if(entity.has("banner") && !entity.get("banner").isJsonPrimitive() && !entity.get("banner").isJsonObject())
        throw new JsonParseException(path+".banner must be a color, item ID, or object");
    if(entity.has("particles")){
        JsonElement particles=entity.get("particles");
        if(!particles.isJsonPrimitive() && !particles.isJsonObject() && !particles.isJsonArray())
            throw new JsonParseException(path+".particles must be a particle ID, object, or array");
    }
    if(entity.has("spawn_animation")){
        JsonElement raw=entity.get("spawn_animation");
        if(!raw.isJsonPrimitive() && !raw.isJsonObject())throw new JsonParseException(path+".spawn_animation must be a type string or object");
        JsonObject animation=raw.isJsonObject()?raw.getAsJsonObject():new JsonObject();
        // A string animation is its own type. An object's type defaults to lightning, and the
        // comparison ignores case.
        String type=raw.isJsonPrimitive()?raw.getAsString():s(animation,"type","lightning");
        if(!Set.of("lightning","ground","flung","falling").contains(type.toLowerCase(Locale.ROOT)))throw new JsonParseException(path+".spawn_animation has unknown type "+type);
        // duration_ticks must be 5..200, depth 0.25..4, horizontal_distance 0..24 and velocity
        // 0.1..3, each only when present.
        if(animation.has("duration_ticks")){int duration=i(animation,"duration_ticks",35);if(duration<5||duration>200)throw new JsonParseException(path+".spawn_animation.duration_ticks must be 5..200");}
        if(animation.has("depth")){double depth=d(animation,"depth",1.75);if(!Double.isFinite(depth)||depth<0.25||depth>4.0)throw new JsonParseException(path+".spawn_animation.depth must be 0.25..4");}
        if(animation.has("horizontal_distance")){double distance=d(animation,"horizontal_distance",10.0);if(!Double.isFinite(distance)||distance<0.0||distance>24.0)throw new JsonParseException(path+".spawn_animation.horizontal_distance must be 0..24");}
        if(animation.has("velocity")){double velocity=d(animation,"velocity",1.0);if(!Double.isFinite(velocity)||velocity<0.1||velocity>3.0)throw new JsonParseException(path+".spawn_animation.velocity must be 0.1..3");}
        // Falling animations are always checked with defaults: height 18 within 4..64,
        // downward_velocity -0.1 within -2..0, and max_duration_ticks 600 within 40..1200.
        if(type.equalsIgnoreCase("falling")){double height=d(animation,"height",18.0),downward=d(animation,"downward_velocity",-0.1);int maximum=i(animation,"max_duration_ticks",600);if(!Double.isFinite(height)||height<4||height>64||!Double.isFinite(downward)||downward<-2||downward>0||maximum<40||maximum>1200)throw new JsonParseException(path+".spawn_animation falling values are out of range");}
        if(animation.has("telegraph"))validateTelegraph(animation.get("telegraph"),path+".spawn_animation.telegraph");
    }
    if(entity.has("equipment"))MobEquipment.validateEquipment(entity.get("equipment"),path+".equipment");
    if(entity.has("combat"))MobEquipment.validateCombat(entity.get("combat"),path+".combat");
    if(entity.has("attack"))MobEquipment.validateAttack(entity.get("attack"),path+".attack");
    if(entity.has("spawn_sound"))MobEquipment.validateSpawnSound(entity.get("spawn_sound"),path+".spawn_sound");
    // health and extra_health may reach 2048, extra_damage only 1024, and all must be finite and
    // nonnegative.
    for(String field:List.of("health","extra_health","extra_damage")) if(entity.has(field)) {
        double value=entity.get(field).getAsDouble();double maximum=!field.equals("extra_damage") ? 2048.0 : 1024.0;
        if(!Double.isFinite(value)||value<0||value>maximum)throw new JsonParseException(path+"."+field+" must be between 0 and "+(int)maximum);
    }
    if(entity.has("boss_bar")){
        JsonElement boss=entity.get("boss_bar");
        if(!boss.isJsonObject() && (!boss.isJsonPrimitive() || !boss.getAsJsonPrimitive().isBoolean()))throw new JsonParseException(path+".boss_bar must be a boolean or object");
        if(boss.isJsonObject()){
            JsonObject config=boss.getAsJsonObject();
            // Entity boss bars use the same audience names as raid bars. range defaults to 64 and
            // must be 1..512.
            if(config.has("audience") && !Set.of("owner","nearby","all").contains(s(config,"audience","nearby")))throw new JsonParseException(path+".boss_bar audience must be owner, nearby, or all");
            if(config.has("range")){double range=d(config,"range",64.0);if(!Double.isFinite(range)||range<1||range>512)throw new JsonParseException(path+".boss_bar range must be 1..512");}
        }
    }
    if(entity.has("reinforcements")){
        if(!entity.get("reinforcements").isJsonArray())throw new JsonParseException(path+".reinforcements must be an array");
        // At most 32 reinforcement events are allowed, each with a unique id.
        if(entity.getAsJsonArray("reinforcements").size()>32)throw new JsonParseException(path+".reinforcements may contain at most 32 events");
        Set<String>ids=new HashSet<>();
        int eventIndex=0;
        for(JsonElement rawEvent:entity.getAsJsonArray("reinforcements")){
            if(!rawEvent.isJsonObject())throw new JsonParseException(path+".reinforcements["+eventIndex+"] must be an object");
            JsonObject event=rawEvent.getAsJsonObject();
            // A missing id defaults to event_ plus the index. Ids are limited to 1..64 letters,
            // digits, underscores, dots and hyphens.
            String id=s(event,"id","event_"+eventIndex);
            if(!id.matches("[A-Za-z0-9_.-]{1,64}"))throw new JsonParseException(path+".reinforcements event id must match [A-Za-z0-9_.-]{1,64}");
            if(!ids.add(id))throw new JsonParseException(path+".reinforcements contains duplicate id "+id);
            // As with Sable events, the trigger may be nested or written on the event itself. Its
            // type defaults to time_alive.
            JsonObject trigger=event.has("trigger")&&event.get("trigger").isJsonObject()?event.getAsJsonObject("trigger"):event;
            String type=s(trigger,"type","time_alive");
            if(!Set.of("health_percent","time_alive").contains(type))throw new JsonParseException(path+".reinforcements["+eventIndex+"] trigger must be health_percent or time_alive");
            // health_percent fires at or below a percentage that defaults to 50. time_alive waits
            // after_ticks, from 0 up to 1728000.
            if(type.equals("health_percent")){double percent=d(trigger,"at_or_below_percent",50.0);if(!Double.isFinite(percent)||percent<0||percent>100)throw new JsonParseException(path+".reinforcements["+eventIndex+"] health percent must be 0..100");}
            else{int ticks=i(trigger,"after_ticks",0);if(ticks<0||ticks>1_728_000)throw new JsonParseException(path+".reinforcements["+eventIndex+"] after_ticks must be 0..1728000");}
            // max_distance is optional within 4..512, and require_line_of_sight must be a real
            // JSON boolean.
            if(trigger.has("max_distance")){double maxDistance=d(trigger,"max_distance",128.0);if(!Double.isFinite(maxDistance)||maxDistance<4||maxDistance>512)throw new JsonParseException(path+".reinforcements["+eventIndex+"] max_distance must be 4..512");}
            if(trigger.has("require_line_of_sight")&&(!trigger.get("require_line_of_sight").isJsonPrimitive()||!trigger.getAsJsonPrimitive("require_line_of_sight").isBoolean()))throw new JsonParseException(path+".reinforcements["+eventIndex+"] require_line_of_sight must be boolean");
            // repeat_ticks defaults to 0 and must be 0..1728000. Each event holds 1..32 actions.
            int repeat=i(event,"repeat_ticks",0);if(repeat<0||repeat>1_728_000)throw new JsonParseException(path+".reinforcements["+eventIndex+"] repeat_ticks must be 0..1728000");
            if(!event.has("actions")||!event.get("actions").isJsonArray()||event.getAsJsonArray("actions").isEmpty()||event.getAsJsonArray("actions").size()>32)
                throw new JsonParseException(path+".reinforcements["+eventIndex+"] requires 1..32 actions");
            int actionIndex=0;
            for(JsonElement nested:event.getAsJsonArray("actions")){
                if(!nested.isJsonObject())throw new JsonParseException(path+".reinforcements["+eventIndex+"].actions["+actionIndex+"] must be an object");
                String nestedType=s(nested.getAsJsonObject(),"type","");
                if(!Set.of("sound","ambush","inline_ambush","sable_structure","sable_formation","block_platform","micro_structure","fog","fireworks","directional_entity_wave","entity_wave","conditional_spawn","directional_cbc_shell_rain","directional_arrow_rain","directional_entity_rain","directional_potion_rain","potion_rain","arrow_rain","entity_rain","cbc_shell_rain").contains(nestedType))throw new JsonParseException(path+".reinforcements["+eventIndex+"] unknown action "+nestedType);
                if(nestedType.equals("ambush"))validateAmbushReferenceFields(null,nested.getAsJsonObject());
                // Nested Sable actions are validated at depth 1, independent of how deep the
                // entity itself sits.
                if(Set.of("sable_structure","sable_boat","sable_car","sable_formation").contains(nestedType))validateEmbeddedSableAction(nested.getAsJsonObject(),path+".reinforcements["+eventIndex+"]",1);
                actionIndex++;
            }
            eventIndex++;
        }
    }
}

/**
 * Encounter audio must be an object naming a non-blank sound. repeat_ticks defaults to 200 and
 * must be at least 1, and audience is lowercased.
 */
private static void validateEncounterAudio(JsonElement raw,String path){
    if(!raw.isJsonObject())throw new JsonParseException(path+" must be an object");
    JsonObject audio=raw.getAsJsonObject();
    if(!audio.has("sound") || audio.get("sound").getAsString().isBlank())throw new JsonParseException(path+" requires sound");
    if(i(audio,"repeat_ticks",200)<1)throw new JsonParseException(path+" repeat_ticks must be at least 1");
    if(audio.has("audience") && !Set.of("owner","nearby","all").contains(s(audio,"audience","nearby").toLowerCase(Locale.ROOT)))
        throw new JsonParseException(path+" audience must be owner, nearby, or all");
}

/**
 * A telegraph draws a circle, a path or both; shape defaults to both. Defaults are 40 ticks
 * duration, a 5-tick interval, 32 circle points, 24 path points, radius 6 and arc height 4. Any
 * value outside its range fails with one combined message.
 */
private static void validateTelegraph(JsonElement raw,String path){
    if(!raw.isJsonObject())throw new JsonParseException(path+" must be an object");
    JsonObject telegraph=raw.getAsJsonObject();
    String shape=s(telegraph,"shape","both").toLowerCase(Locale.ROOT);
    if(!Set.of("circle","path","both").contains(shape))throw new JsonParseException(path+".shape must be circle, path, or both");
    int duration=i(telegraph,"duration_ticks",40),interval=i(telegraph,"interval_ticks",5),circle=i(telegraph,"circle_points",32),points=i(telegraph,"path_points",24);
    double radius=d(telegraph,"radius",6.0),arc=d(telegraph,"arc_height",4.0);
    if(duration<1||duration>1200||interval<1||interval>200||circle<8||circle>64||points<4||points>64||!Double.isFinite(radius)||radius<0.5||radius>64||!Double.isFinite(arc)||arc<-32||arc>64)
        throw new JsonParseException(path+" contains out-of-range values");
    // The telegraph particle, when given, must be a single id string.
    if(telegraph.has("particle") && !telegraph.get("particle").isJsonPrimitive())throw new JsonParseException(path+".particle must be a particle ID");
}

/**
 * Checks the unlock block. progress is required, and its event, defaulting to kill, decides which
 * extra fields are mandatory. activation is optional and defaults to immediate with no delay.
 */
private static void validateUnlock(JsonObject definition){
    if(!definition.has("unlock"))return;
    if(!definition.get("unlock").isJsonObject())throw new JsonParseException("unlock must be an object");
    JsonObject unlock=definition.getAsJsonObject("unlock");
    rejectUnknown(unlock,Set.of("activation","consume_on_attempt","consume_on_success","progress","repeatable"),"unlock");
    if(!unlock.has("progress") || !unlock.get("progress").isJsonObject())throw new JsonParseException("unlock.progress must be an object");
    JsonObject progress=unlock.getAsJsonObject("progress");
    rejectUnknown(progress,Set.of("block","blocks","conditions","count","direction","distance","duration_seconds","duration_ticks","entities","entity","event","from_dimensions","hysteresis","maximum_sample_distance","max_y","min_y","require_each_entity","required_kills","reset_on_exit","time_window_seconds","time_window_ticks","to_dimensions","y_level","y_relation","y_tolerance"),"unlock.progress");
    String event=s(progress,"event","kill").toLowerCase(Locale.ROOT);
    Set<String>events=Set.of("kill","kill_at_structure","mine_block","y_level_crossing","travel_distance","portal_use","biome_time","boat_time");
    if(!events.contains(event))throw new JsonParseException("unlock.progress.event must be one of "+events);
    // Kill events need entity or entities. kill_at_structure also needs conditions.structures.
    if((event.equals("kill") || event.equals("kill_at_structure")) && !progress.has("entity") && !progress.has("entities"))throw new JsonParseException("kill progress requires entity or entities");
    if(event.equals("kill_at_structure") && (!progress.has("conditions") || !progress.getAsJsonObject("conditions").has("structures")))
        throw new JsonParseException("kill_at_structure progress requires conditions.structures");
    // Each event that measures something must name it: mine_block needs block or blocks,
    // y_level_crossing needs y_level, travel_distance needs distance, and biome_time needs
    // conditions.biomes.
    if(event.equals("mine_block") && !progress.has("block") && !progress.has("blocks"))throw new JsonParseException("mine_block progress requires block or blocks");
    if(event.equals("y_level_crossing") && !progress.has("y_level"))throw new JsonParseException("y_level_crossing progress requires y_level");
    if(event.equals("travel_distance") && !progress.has("distance"))throw new JsonParseException("travel_distance progress requires distance");
    if(event.equals("biome_time") && (!progress.has("conditions") || !progress.getAsJsonObject("conditions").has("biomes")))throw new JsonParseException("biome_time progress requires conditions.biomes");
    // count defaults to 1 and must be 1..1000000.
    double count=d(progress,"count",1.0);
    if(!Double.isFinite(count) || count<1.0 || count>1_000_000)throw new JsonParseException("unlock.progress.count must be 1..1000000");
    // Durations and windows are bounded to 20..51840000 ticks or 1..2592000 seconds; distance must
    // be positive and at most 10000000.
    if(progress.has("distance") && (!Double.isFinite(d(progress,"distance",0.0)) || d(progress,"distance",0.0)<=0.0 || d(progress,"distance",0.0)>10_000_000))
        throw new JsonParseException("unlock.progress.distance must be > 0 and <= 10000000");
    if(progress.has("duration_ticks") && (i(progress,"duration_ticks",0)<20 || i(progress,"duration_ticks",0)>51_840_000))
        throw new JsonParseException("unlock.progress.duration_ticks must be 20..51840000");
    if(progress.has("duration_seconds") && (d(progress,"duration_seconds",0.0)<1.0 || d(progress,"duration_seconds",0.0)>2_592_000))
        throw new JsonParseException("unlock.progress.duration_seconds must be 1..2592000");
    if(progress.has("time_window_ticks") && (i(progress,"time_window_ticks",0)<20 || i(progress,"time_window_ticks",0)>51_840_000))
        throw new JsonParseException("unlock.progress.time_window_ticks must be 20..51840000");
    if(progress.has("time_window_seconds") && (i(progress,"time_window_seconds",0)<1 || i(progress,"time_window_seconds",0)>2_592_000))
        throw new JsonParseException("unlock.progress.time_window_seconds must be 1..2592000");
    if(progress.has("maximum_sample_distance") && (!Double.isFinite(d(progress,"maximum_sample_distance",0.0)) || d(progress,"maximum_sample_distance",0.0)<=0.0 || d(progress,"maximum_sample_distance",0.0)>4096.0))
        throw new JsonParseException("unlock.progress.maximum_sample_distance must be > 0 and <= 4096");
    if(progress.has("y_relation") && !Set.of("below","above","at").contains(s(progress,"y_relation","at").toLowerCase(Locale.ROOT)))
        throw new JsonParseException("unlock.progress.y_relation must be below, above, or at");
    if(progress.has("direction") && !Set.of("up","down","either").contains(s(progress,"direction","either").toLowerCase(Locale.ROOT)))
        throw new JsonParseException("unlock.progress.direction must be up, down, or either");
    // hysteresis may be 1..32 and y_tolerance 0..32.
    if(progress.has("hysteresis") && (i(progress,"hysteresis",1)<1 || i(progress,"hysteresis",1)>32))
        throw new JsonParseException("unlock.progress.hysteresis must be 1..32");
    if(progress.has("y_tolerance") && (i(progress,"y_tolerance",0)<0 || i(progress,"y_tolerance",0)>32))
        throw new JsonParseException("unlock.progress.y_tolerance must be 0..32");
    if(progress.has("entities") && !progress.get("entities").isJsonArray())throw new JsonParseException("unlock.progress.entities must be an array");
    if(progress.has("require_each_entity") && !progress.get("require_each_entity").isJsonPrimitive())throw new JsonParseException("unlock.progress.require_each_entity must be a boolean");
    // require_each_entity set to true needs a non-empty entities list.
    if(progress.has("require_each_entity") && progress.get("require_each_entity").getAsBoolean() && (!progress.has("entities") || progress.getAsJsonArray("entities").isEmpty()))throw new JsonParseException("unlock.progress.require_each_entity requires a non-empty entities array");
    // required_kills must name entity or entities, and its count defaults to 1 within 1..1000000.
    if(progress.has("required_kills")){
        if(!progress.get("required_kills").isJsonObject())throw new JsonParseException("unlock.progress.required_kills must be an object");
        JsonObject requiredKills=progress.getAsJsonObject("required_kills");
        rejectUnknown(requiredKills,Set.of("count","entities","entity"),"unlock.progress.required_kills");
        if(!requiredKills.has("entity") && !requiredKills.has("entities"))throw new JsonParseException("unlock.progress.required_kills requires entity or entities");
        if(requiredKills.has("entities") && !requiredKills.get("entities").isJsonArray())throw new JsonParseException("unlock.progress.required_kills.entities must be an array");
        double requiredKillCount=d(requiredKills,"count",1.0);
        if(!Double.isFinite(requiredKillCount) || requiredKillCount<1.0 || requiredKillCount>1_000_000)throw new JsonParseException("unlock.progress.required_kills.count must be 1..1000000");
    }
    if(progress.has("blocks") && !progress.get("blocks").isJsonArray())throw new JsonParseException("unlock.progress.blocks must be an array");
    if(progress.has("from_dimensions") && !progress.get("from_dimensions").isJsonArray())throw new JsonParseException("unlock.progress.from_dimensions must be an array");
    if(progress.has("to_dimensions") && !progress.get("to_dimensions").isJsonArray())throw new JsonParseException("unlock.progress.to_dimensions must be an array");
    if(progress.has("conditions") && !progress.get("conditions").isJsonObject())throw new JsonParseException("unlock.progress.conditions must be an object");
    // A missing or non-object activation is treated as an empty object, so the defaults apply.
    JsonObject activation=unlock.has("activation") && unlock.get("activation").isJsonObject()?unlock.getAsJsonObject("activation"):new JsonObject();
    rejectUnknown(activation,Set.of("conditions","delay_ticks","structures","type"),"unlock.activation");
    String type=s(activation,"type","immediate");
    if(!Set.of("immediate","leave_structure","enter_structure","conditions_met","conditions_clear").contains(type))throw new JsonParseException("unlock.activation.type must be immediate, leave_structure, enter_structure, conditions_met, or conditions_clear");
    int delay=i(activation,"delay_ticks",0);
    if(delay<0||delay>1_728_000)throw new JsonParseException("unlock.activation.delay_ticks must be 0..1728000");
    // Structure-based activations need structures or conditions to know which structure to watch.
    if((type.equals("leave_structure") || type.equals("enter_structure")) && !activation.has("structures") && !activation.has("conditions"))throw new JsonParseException("structure activation requires structures or conditions");
    if(activation.has("conditions") && !activation.get("conditions").isJsonObject())throw new JsonParseException("unlock.activation.conditions must be an object");
}

/**
 * Checks weight scaling. first_unlock_weight and weight_scaling both need an unlock block. The
 * mode defaults to linear. Each numeric setting must be 0..1000000, and minimum may not exceed
 * maximum, which defaults to 1000000.
 */
private static void validateWeightScaling(JsonObject definition){
    if(definition.has("first_unlock_weight")){
        if(!definition.has("unlock"))throw new JsonParseException("first_unlock_weight requires unlock progress");
        double first=d(definition,"first_unlock_weight",0.0);
        if(!Double.isFinite(first) || first<0.0 || first>100.0)throw new JsonParseException("first_unlock_weight must be 0..100");
    }
    if(!definition.has("weight_scaling"))return;
    if(!definition.get("weight_scaling").isJsonObject())throw new JsonParseException("weight_scaling must be an object");
    if(!definition.has("unlock"))throw new JsonParseException("weight_scaling currently requires unlock progress");
    JsonObject scaling=definition.getAsJsonObject("weight_scaling");
    rejectUnknown(scaling,Set.of("maximum","minimum","mode","per_unit","start_at"),"weight_scaling");
    String mode=s(scaling,"mode","linear").toLowerCase(Locale.ROOT);
    if(!Set.of("linear","multiplier").contains(mode))throw new JsonParseException("weight_scaling.mode must be linear or multiplier");
    for(String key:List.of("minimum","maximum","per_unit","start_at"))
        if(scaling.has(key) && (!Double.isFinite(d(scaling,key,0.0)) || d(scaling,key,0.0)<0.0 || d(scaling,key,0.0)>1_000_000))
            throw new JsonParseException("weight_scaling."+key+" must be 0..1000000");
    // minimum defaults to 0 and maximum to 1000000, so a minimum of 500 with no maximum passes,
    // while minimum 500 with maximum 100 fails.
    if(d(scaling,"minimum",0.0)>d(scaling,"maximum",1_000_000))throw new JsonParseException("weight_scaling.minimum cannot exceed maximum");
}


/**
 * Collects the non-blank ids of this action's conditional redstone sequences. Non-object entries
 * and blank or missing ids are ignored, and an absent or non-array list yields an empty set.
 */
private static Set<String>conditionalSequenceIds(JsonObject action){
    Set<String>ids=new HashSet<>();
    if(!action.has("conditional_redstone_sequences") || !action.get("conditional_redstone_sequences").isJsonArray())
        return ids;
    for(JsonElement raw:action.getAsJsonArray("conditional_redstone_sequences")){
        if(!raw.isJsonObject())
            continue;
        JsonObject sequence=raw.getAsJsonObject();
        if(sequence.has("id")){
            String id=s(sequence,"id","");
            if(!id.isBlank())
                ids.add(id);
        }
    }
    return ids;
}
}
