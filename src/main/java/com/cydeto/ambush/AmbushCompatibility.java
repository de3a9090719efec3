/*
 * Works out which mods a JSON definition needs that are not loaded. It combines the lowercased
 * _required_mods list with mods inferred by walking the whole JSON tree, then returns the sorted
 * names the predicate reports as not loaded. Fallback objects are followed only when a node's own
 * required mods are missing, and each formation member is merged with its parent before it is
 * walked.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.neoforged.fml.ModList;

final class AmbushCompatibility {
  static List<String> missingRequirements(final JsonObject definition) {
    // Checks against the loaded mod list; the predicate overload lets the same check run against
    // any set of mods.
    return missingRequirements(definition, mod -> ModList.get().isLoaded(mod));
  }

  static List<String> missingRequirements(
      final JsonObject definition, final Predicate<String> modLoaded) {
    // TreeSet removes duplicates and keeps the returned list sorted by name.
    final Set<String> required = new TreeSet<>();
    if (definition.has("_required_mods") && definition.get("_required_mods").isJsonArray()) {
      for (final var raw : definition.getAsJsonArray("_required_mods")) {
        if (raw.isJsonPrimitive() && !raw.getAsString().isBlank()) {
          required.add(raw.getAsString().toLowerCase(Locale.ROOT));
        }
      }
    }
    infer(definition, required, modLoaded);
    return required.stream().filter(mod -> !modLoaded.test(mod)).toList();
  }

  private static void infer(
      final JsonElement element,
      final Set<String> required,
      final Predicate<String> modLoaded) {
    if (element == null || element.isJsonNull()) return;
    if (element.isJsonArray()) {
      element.getAsJsonArray().forEach(child -> infer(child, required, modLoaded));
      return;
    }
    if (!element.isJsonObject()) return;
    final JsonObject object = element.getAsJsonObject();
    // When this object needs an unloaded mod and has a fallback, only the fallback is walked, so
    // the object's own requirements are not reported.
    if (object.has("fallback") && object.get("fallback").isJsonObject()
        && EntityTypeSelection.requiredMods(object).stream().anyMatch(mod -> !modLoaded.test(mod))) {
      infer(object.get("fallback"), required, modLoaded);
      return;
    }
    if (object.has("members") && object.get("members").isJsonArray()) {
      for (final var raw : object.getAsJsonArray("members")) {
        if (!raw.isJsonObject()) continue;
        JsonObject member = raw.getAsJsonObject();
        // Follows the fallback chain until it reaches a member whose mods are all loaded or that
        // has no fallback.
        while (member.has("fallback") && member.get("fallback").isJsonObject()
            && EntityTypeSelection.requiredMods(member).stream()
                .anyMatch(mod -> !modLoaded.test(mod))) {
          member = member.getAsJsonObject("fallback");
        }
        // Each member is walked merged with its parent object rather than on its own.
        final JsonObject merged = FormationMemberFallback.merge(object, member);
        infer(merged, required, modLoaded);
      }
      // For an object with a members array, the type checks below are skipped for the object
      // itself.
      return;
    }
    final String type = object.has("type") && object.get("type").isJsonPrimitive()
        ? object.get("type").getAsString().toLowerCase(Locale.ROOT) : "";
    // Types starting with sable_ require both sable and simulated. A type containing cbc, or a
    // nonempty cannon_reloads or initial_cannon_loads array, requires createbigcannons.
    if (type.startsWith("sable_")) {
      required.add("sable");
      required.add("simulated");
    }
    if (type.contains("cbc") || nonempty(object, "cannon_reloads")
        || nonempty(object, "initial_cannon_loads")) {
      required.add("createbigcannons");
    }
    // Every other value is walked recursively; fallback is excluded so an unused fallback adds no
    // requirements.
    object.entrySet().stream()
        .filter(entry -> !entry.getKey().equals("fallback"))
        .forEach(entry -> infer(entry.getValue(), required, modLoaded));
  }

  private static boolean nonempty(final JsonObject o, final String key) {
    return o.has(key) && o.get(key).isJsonArray() && !o.getAsJsonArray(key).isEmpty();
  }

  private AmbushCompatibility() {}
}
