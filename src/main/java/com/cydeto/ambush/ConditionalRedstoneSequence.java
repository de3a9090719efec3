/*
 * Validates a JSON array of conditional redstone sequences and, at run time, picks the one row
 * that should act. validate walks each sequence, its steps and its nested when conditions, and
 * throws a JsonParseException naming a dotted, indexed path such as path[2].steps[0].when.all[1].
 * Conditions recurse through all, any and not with a depth counter, and steps and analog
 * conditions share one selector check. select does not re-validate and reads only priority, so it
 * expects an array that already passed validate; the caller's predicate decides which rows are
 * eligible.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** Strict no-code sequence schema and deterministic row selection. */
final class ConditionalRedstoneSequence {
  /**
   * Depth starts at 0 on a sequence or step when, and each all, any or not child adds one; the
   * check throws only above 8, so nine levels are accepted.
   */
  private static final int MAX_CONDITION_DEPTH = 8;
  private static final Set<String> COMPONENTS =
      Set.of("analog_controls", "buttons", "clutches", "gearshifts", "levers");
  /**
   * Compared after Locale.ROOT lowercasing; each value gets its own extra checks in validateStep.
   */
  private static final Set<String> OPERATIONS = Set.of("pulse", "set_analog", "set_powered", "toggle");

  static void validate(JsonElement raw, String path) {
    if (!raw.isJsonArray()) throw new JsonParseException(path + " must be an array");
    JsonArray sequences = raw.getAsJsonArray();
    // Both an empty array and more than 32 sequences are rejected.
    if (sequences.isEmpty() || sequences.size() > 32) {
      throw new JsonParseException(path + " must contain 1..32 sequences");
    }
    // Ids are collected across the whole array, so duplicates are caught even when far apart.
    Set<String> ids = new HashSet<>();
    int sequenceIndex = 0;
    for (JsonElement rawSequence : sequences) {
      String sequencePath = path + "[" + sequenceIndex++ + "]";
      if (!rawSequence.isJsonObject()) throw new JsonParseException(sequencePath + " must be an object");
      JsonObject sequence = rawSequence.getAsJsonObject();
      // Keys starting with an underscore pass rejectUnknown at every level; any other unlisted key
      // fails.
      rejectUnknown(sequence, Set.of(
          "id", "lock_analog_controls", "priority", "repeat_ticks", "steps", "when"), sequencePath);
      // A missing id falls back to the empty string, which fails the length rule, so id is
      // required.
      String id = text(sequence, "id", "");
      if (!id.matches("[A-Za-z0-9_.-]{1,64}")) {
        throw new JsonParseException(sequencePath + ".id must match [A-Za-z0-9_.-]{1,64}");
      }
      // Set.add returns false on a repeat; ids compare case-sensitively, so "A" and "a" are
      // distinct.
      if (!ids.add(id)) throw new JsonParseException(path + " contains duplicate id " + id);
      // Defaults to 0; integer rejects a fractional value such as 2.5, while 7.0 is read as 7.
      int priority = integer(sequence, "priority", 0);
      if (priority < -1000 || priority > 1000) {
        throw new JsonParseException(sequencePath + ".priority must be -1000..1000");
      }
      if (sequence.has("lock_analog_controls")
          && !isBoolean(sequence.get("lock_analog_controls"))) {
        throw new JsonParseException(sequencePath + ".lock_analog_controls must be boolean");
      }
      // Read through longInteger, so fractional tick counts fail; the default 0 is allowed.
      long repeat = longInteger(sequence, "repeat_ticks", 0);
      if (repeat < 0 || repeat > 1_728_000) {
        throw new JsonParseException(sequencePath + ".repeat_ticks must be 0..1728000");
      }
      if (sequence.has("when")) validateCondition(sequence.get("when"), sequencePath + ".when", 0);
      // A missing key, a non-array, an empty array or more than 32 entries all fail here.
      if (!sequence.has("steps") || !sequence.get("steps").isJsonArray()
          || sequence.getAsJsonArray("steps").isEmpty()
          || sequence.getAsJsonArray("steps").size() > 32) {
        throw new JsonParseException(sequencePath + ".steps must contain 1..32 entries");
      }
      int stepIndex = 0;
      for (JsonElement rawStep : sequence.getAsJsonArray("steps")) {
        validateStep(rawStep, sequencePath + ".steps[" + stepIndex++ + "]");
      }
    }
  }

  /** Returns the winning row, or -1 when no row is eligible. */
  static int select(JsonArray sequences, Predicate<JsonObject> matches) {
    // Rows that are not objects or fail the predicate are skipped. Among the rest the highest
    // priority wins, and because the comparison is strict a tie keeps the earliest index: for
    // priorities 5, 9, 9 on three matching rows the result is 1.
    int selected = -1;
    int selectedPriority = Integer.MIN_VALUE;
    for (int index = 0; index < sequences.size(); index++) {
      JsonElement raw = sequences.get(index);
      if (!raw.isJsonObject()) continue;
      JsonObject sequence = raw.getAsJsonObject();
      if (!matches.test(sequence)) continue;
      int priority = integer(sequence, "priority", 0);
      // The selected < 0 test makes the first eligible row win outright, whatever the starting
      // sentinel.
      if (selected < 0 || priority > selectedPriority) {
        selected = index;
        selectedPriority = priority;
      }
    }
    return selected;
  }

  private static void validateStep(JsonElement raw, String path) {
    if (!raw.isJsonObject()) throw new JsonParseException(path + " must be an object");
    JsonObject step = raw.getAsJsonObject();
    // Any of these keys may appear with any operation; only those tied to the chosen operation are
    // checked below, e.g. powered only for set_powered.
    rejectUnknown(step, Set.of("block", "component", "delay_ticks", "include_clutch_levers",
        "operation", "position", "positions", "powered", "pulse_ticks", "signal", "when"), path);
    // A missing operation becomes the empty string and fails the membership test, so it is
    // required; matching ignores case.
    String operation = text(step, "operation", "").toLowerCase(Locale.ROOT);
    if (!OPERATIONS.contains(operation)) {
      throw new JsonParseException(path + ".operation must be pulse, set_analog, set_powered, or toggle");
    }
    validateSelector(step, path);
    long delay = longInteger(step, "delay_ticks", 0);
    if (delay < 0 || delay > 72_000) {
      throw new JsonParseException(path + ".delay_ticks must be 0..72000");
    }
    if (step.has("when")) validateCondition(step.get("when"), path + ".when", 0);
    // toggle needs nothing beyond the shared checks, so it has no branch.
    if ("set_analog".equals(operation)) {
      requireSignal(step, path);
    } else if ("set_powered".equals(operation)) {
      if (!step.has("powered") || !isBoolean(step.get("powered"))) {
        throw new JsonParseException(path + ".set_powered requires boolean powered");
      }
    } else if ("pulse".equals(operation)) {
      // Defaults to 20 when absent; for pulse, signal is optional but must be 0..15 when present.
      int ticks = integer(step, "pulse_ticks", 20);
      if (ticks < 1 || ticks > 1200) {
        throw new JsonParseException(path + ".pulse_ticks must be 1..1200");
      }
      if (step.has("signal")) requireSignal(step, path);
    }
  }

  private static void validateCondition(JsonElement raw, String path, int depth) {
    if (depth > MAX_CONDITION_DEPTH) {
      throw new JsonParseException(path + " nesting exceeds " + MAX_CONDITION_DEPTH);
    }
    if (!raw.isJsonObject()) throw new JsonParseException(path + " must be an object");
    JsonObject condition = raw.getAsJsonObject();
    rejectUnknown(condition, Set.of(
        "all", "analog", "any", "biome", "nearby", "not", "ship_y", "structure_collision"), path);
    // Only an object with no keys is rejected. Keys combine, so one object holding both biome and
    // ship_y is a single valid condition.
    if (condition.isEmpty()) throw new JsonParseException(path + " must contain a condition");
    // all and any share one rule: a non-empty array of at most 16 children, each validated one
    // level deeper.
    for (String group : Set.of("all", "any")) {
      if (!condition.has(group)) continue;
      if (!condition.get(group).isJsonArray() || condition.getAsJsonArray(group).isEmpty()
          || condition.getAsJsonArray(group).size() > 16) {
        throw new JsonParseException(path + "." + group + " must contain 1..16 conditions");
      }
      int index = 0;
      for (JsonElement child : condition.getAsJsonArray(group)) {
        validateCondition(child, path + "." + group + "[" + index++ + "]", depth + 1);
      }
    }
    // not takes one condition object rather than an array and also adds one to the depth.
    if (condition.has("not")) validateCondition(condition.get("not"), path + ".not", depth + 1);
    if (condition.has("biome")) validateBiomes(condition.get("biome"), path + ".biome");
    if (condition.has("ship_y")) {
      validateRange(condition.get("ship_y"), path + ".ship_y", -4096, 4096);
    }
    if (condition.has("analog")) validateAnalog(condition.get("analog"), path + ".analog");
    if (condition.has("nearby")) validateNearby(condition.get("nearby"), path + ".nearby");
    if (condition.has("structure_collision")
        && !isBoolean(condition.get("structure_collision"))) {
      throw new JsonParseException(path + ".structure_collision must be boolean");
    }
  }

  private static void validateBiomes(JsonElement raw, String path) {
    JsonArray values = new JsonArray();
    // A primitive becomes a one-element list, so both forms share the count and id checks; an
    // object or null is rejected.
    if (raw.isJsonPrimitive()) values.add(raw);
    else if (raw.isJsonArray()) raw.getAsJsonArray().forEach(values::add);
    else throw new JsonParseException(path + " must be a biome id/#tag or array");
    if (values.isEmpty() || values.size() > 64) {
      throw new JsonParseException(path + " must contain 1..64 ids");
    }
    for (JsonElement value : values) {
      if (!value.isJsonPrimitive() || value.getAsString().isBlank()) {
        throw new JsonParseException(path + " entries must be biome ids or #tags");
      }
      String id = value.getAsString();
      try {
        // A leading # marks a tag and is stripped, so "#ns:name" is parsed as "ns:name"; any
        // runtime failure from parsing becomes a JsonParseException.
        ResourceLocation.parse(id.startsWith("#") ? id.substring(1) : id);
      } catch (RuntimeException invalid) {
        throw new JsonParseException(path + " contains invalid id " + id);
      }
    }
  }

  private static void validateAnalog(JsonElement raw, String path) {
    if (!raw.isJsonObject()) throw new JsonParseException(path + " must be an object");
    JsonObject analog = raw.getAsJsonObject();
    rejectUnknown(analog, Set.of(
        "block", "component", "match", "max", "min", "position", "positions", "signal"), path);
    validateSelector(analog, path);
    if (analog.has("signal") && (analog.has("min") || analog.has("max"))) {
      throw new JsonParseException(path + ".signal cannot be combined with min/max");
    }
    if (!analog.has("signal") && !analog.has("min") && !analog.has("max")) {
      throw new JsonParseException(path + " requires signal or min/max");
    }
    // An exact signal becomes a range with equal ends, so signal 7 means 7..7. Otherwise min
    // defaults to 0 and max to 15, so {"min":4} means 4..15.
    int minimum = analog.has("signal") ? integer(analog, "signal", 0)
        : integer(analog, "min", 0);
    int maximum = analog.has("signal") ? minimum : integer(analog, "max", 15);
    // Also rejects inverted ranges such as min 9 with max 2.
    if (minimum < 0 || maximum > 15 || minimum > maximum) {
      throw new JsonParseException(path + " signal range must satisfy 0 <= min <= max <= 15");
    }
    // Defaults to all and ignores case.
    String match = text(analog, "match", "all").toLowerCase(Locale.ROOT);
    if (!Set.of("all", "any").contains(match)) {
      throw new JsonParseException(path + ".match must be all or any");
    }
  }

  private static void validateNearby(JsonElement raw, String path) {
    if (!raw.isJsonObject()) throw new JsonParseException(path + " must be an object");
    JsonObject nearby = raw.getAsJsonObject();
    rejectUnknown(nearby, Set.of(
        "horizontal_only", "range", "relations", "targets"), path);
    // The NaN fallback fails isFinite, so range has no default; values in (0, 2048] pass, and 0
    // does not.
    double range = number(nearby, "range", Double.NaN);
    if (!Double.isFinite(range) || range <= 0.0 || range > 2048.0) {
      throw new JsonParseException(path + ".range must be > 0 and <= 2048");
    }
    // A missing key passes null, which validateStringSet rejects, so both lists are mandatory.
    validateStringSet(nearby.get("targets"), path + ".targets", Set.of("players", "ships"));
    validateStringSet(nearby.get("relations"), path + ".relations",
        Set.of("ally", "hostile", "neutral"));
    if (nearby.has("horizontal_only") && !isBoolean(nearby.get("horizontal_only"))) {
      throw new JsonParseException(path + ".horizontal_only must be boolean");
    }
  }

  /**
   * Entries are lowercased before both the acceptance and duplicate checks, so
   * ["Players","players"] fails as a duplicate.
   */
  private static void validateStringSet(JsonElement raw, String path, Set<String> accepted) {
    if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) {
      throw new JsonParseException(path + " must be a non-empty array");
    }
    Set<String> seen = new HashSet<>();
    for (JsonElement value : raw.getAsJsonArray()) {
      if (!value.isJsonPrimitive()) throw new JsonParseException(path + " entries must be strings");
      String text = value.getAsString().toLowerCase(Locale.ROOT);
      if (!accepted.contains(text) || !seen.add(text)) {
        throw new JsonParseException(path + " contains invalid or duplicate value " + text);
      }
    }
  }

  /**
   * A missing bound defaults to the outer limit, so {"min":100} with limits -4096..4096 means
   * 100..4096; the resulting bounds must lie inside the limits and in order.
   */
  private static void validateRange(
      JsonElement raw, String path, double lower, double upper) {
    if (!raw.isJsonObject()) throw new JsonParseException(path + " must be an object");
    JsonObject range = raw.getAsJsonObject();
    rejectUnknown(range, Set.of("max", "min"), path);
    if (!range.has("min") && !range.has("max")) {
      throw new JsonParseException(path + " requires min or max");
    }
    double minimum = number(range, "min", lower);
    double maximum = number(range, "max", upper);
    if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
        || minimum < lower || maximum > upper || minimum > maximum) {
      throw new JsonParseException(path + " must satisfy "
          + lower + " <= min <= max <= " + upper);
    }
  }

  /**
   * At most one of position, positions or component may appear, and block is required when none
   * does. So {component, block} and {block} pass, while {position, positions} and {} fail.
   */
  private static void validateSelector(JsonObject selector, String path) {
    int positionalOrComponent = (selector.has("position") ? 1 : 0)
        + (selector.has("positions") ? 1 : 0) + (selector.has("component") ? 1 : 0);
    // && binds tighter than ||, so this reads as count > 1, or count == 0 without block.
    if (positionalOrComponent > 1 || positionalOrComponent == 0 && !selector.has("block")) {
      throw new JsonParseException(path
          + " requires one selector: position, positions, component, or block");
    }
    if (selector.has("position")) validatePosition(selector.get("position"), path + ".position");
    if (selector.has("positions")) {
      if (!selector.get("positions").isJsonArray()
          || selector.getAsJsonArray("positions").isEmpty()
          || selector.getAsJsonArray("positions").size() > 64) {
        throw new JsonParseException(path + ".positions must contain 1..64 local positions");
      }
      int index = 0;
      for (JsonElement position : selector.getAsJsonArray("positions")) {
        validatePosition(position, path + ".positions[" + index++ + "]");
      }
    }
    if (selector.has("component")) {
      if (!selector.get("component").isJsonPrimitive()) {
        throw new JsonParseException(path + ".component must be a string");
      }
      // Lowercased before lookup, so "Levers" matches levers.
      String component = selector.get("component").getAsString().toLowerCase(Locale.ROOT);
      if (!COMPONENTS.contains(component)) {
        throw new JsonParseException(path + ".component must be one of " + COMPONENTS);
      }
    }
    if (selector.has("block")) {
      if (!selector.get("block").isJsonPrimitive()) {
        throw new JsonParseException(path + ".block must be a block id");
      }
      String block = selector.get("block").getAsString();
      try {
        ResourceLocation.parse(block);
      } catch (RuntimeException invalid) {
        throw new JsonParseException(path + ".block is not a valid id: " + block);
      }
    }
  }

  private static void validatePosition(JsonElement raw, String path) {
    if (!raw.isJsonArray() || raw.getAsJsonArray().size() != 3) {
      throw new JsonParseException(path + " must be [x,y,z]");
    }
    for (JsonElement value : raw.getAsJsonArray()) {
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
          || value.getAsInt() < 0 || value.getAsInt() > 4095
          || value.getAsDouble() != Math.rint(value.getAsDouble())) {
        throw new JsonParseException(path + " values must be integers from 0 to 4095");
      }
    }
  }

  /**
   * Used by set_analog, where signal is mandatory, and by pulse, where it is checked only when
   * present; the presence check comes first, so the -1 fallback is never read.
   */
  private static void requireSignal(JsonObject object, String path) {
    if (!object.has("signal")) throw new JsonParseException(path + " requires signal");
    int signal = integer(object, "signal", -1);
    if (signal < 0 || signal > 15) {
      throw new JsonParseException(path + ".signal must be 0..15");
    }
  }

  private static boolean isBoolean(JsonElement value) {
    return value != null && value.isJsonPrimitive()
        && value.getAsJsonPrimitive().isBoolean();
  }

  private static void rejectUnknown(
      JsonObject object, Set<String> supported, String path) {
    for (String key : object.keySet()) {
      if (!supported.contains(key) && !key.startsWith("_")) {
        throw new JsonParseException(path + " contains an unsupported field: " + key);
      }
    }
  }

  private static String text(JsonObject object, String key, String fallback) {
    return object.has(key) ? object.get(key).getAsString() : fallback;
  }

  /**
   * Reads the value once as a double to reject fractions, then again with getAsInt; a missing key
   * returns the fallback. The error names only the key, not the full path.
   */
  private static int integer(JsonObject object, String key, int fallback) {
    double value = object.has(key) ? object.get(key).getAsDouble() : fallback;
    if (value != Math.rint(value)) throw new JsonParseException(key + " must be an integer");
    return object.has(key) ? object.get(key).getAsInt() : fallback;
  }

  private static long longInteger(JsonObject object, String key, long fallback) {
    double value = object.has(key) ? object.get(key).getAsDouble() : fallback;
    if (value != Math.rint(value)) throw new JsonParseException(key + " must be an integer");
    return object.has(key) ? object.get(key).getAsLong() : fallback;
  }

  /**
   * No integer check, so fractional values pass; used for nearby range and ship_y bounds.
   */
  private static double number(JsonObject object, String key, double fallback) {
    return object.has(key) ? object.get(key).getAsDouble() : fallback;
  }

  private ConditionalRedstoneSequence() {}
}
