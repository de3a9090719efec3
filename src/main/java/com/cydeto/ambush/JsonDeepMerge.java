/*
 * Deep-merges two Gson objects into a new object and leaves both inputs unchanged. merge copies
 * the base and then applies each override key in turn: a JSON null deletes the key, an object
 * meeting an object recurses, and any other value replaces the old one wholesale.
 * verifyCoreSemantics runs merge on a small fixed case and throws if the result is wrong.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Map;

final class JsonDeepMerge {
    private JsonDeepMerge() {
    }

    /**
     * A null source yields an empty object, so callers always get a separate object they may
     * mutate.
     */
    static JsonObject copyObject(JsonObject source) {
        return source == null ? new JsonObject() : source.deepCopy();
    }

    /**
     * Arrays are never merged element by element; an override array replaces the base array whole.
     */
    static JsonObject merge(JsonObject base, JsonObject overrides) {
        JsonObject result = copyObject(base);
        if (overrides == null) {
            return result;
        }

        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            String key = entry.getKey();
            JsonElement overrideValue = entry.getValue();
            // A JSON null in overrides deletes the key rather than storing null, so an override
            // can remove an inherited field.
            if (overrideValue == null || overrideValue instanceof JsonNull || overrideValue.isJsonNull()) {
                result.remove(key);
                continue;
            }

            JsonElement baseValue = result.get(key);
            // Recursion happens only when both sides are objects; an object overriding a number,
            // or the other way round, replaces it.
            if (baseValue != null && baseValue.isJsonObject() && overrideValue.isJsonObject()) {
                result.add(key, merge(baseValue.getAsJsonObject(), overrideValue.getAsJsonObject()));
            } else {
                result.add(key, overrideValue.deepCopy());
            }
        }
        return result;
    }

    /**
     * Checks merging {number:1, nested:{a:1,b:2}} with {number:2, nested:{b:3}}; the result must
     * be number 2, nested.a kept at 1 and nested.b raised to 3.
     */
    static void verifyCoreSemantics() {
        JsonObject base = new JsonObject();
        base.addProperty("number", 1);
        JsonObject nested = new JsonObject();
        nested.addProperty("a", 1);
        nested.addProperty("b", 2);
        base.add("nested", nested);

        JsonObject overrides = new JsonObject();
        overrides.addProperty("number", 2);
        JsonObject nestedOverride = new JsonObject();
        nestedOverride.addProperty("b", 3);
        overrides.add("nested", nestedOverride);

        JsonObject merged = merge(base, overrides);
        if (merged.get("number").getAsInt() != 2) {
            throw new IllegalStateException("JsonDeepMerge primitive override failed");
        }
        if (merged.getAsJsonObject("nested").get("a").getAsInt() != 1) {
            throw new IllegalStateException("JsonDeepMerge inherited object field failed");
        }
        if (merged.getAsJsonObject("nested").get("b").getAsInt() != 3) {
            throw new IllegalStateException("JsonDeepMerge nested override failed");
        }
    }
}
