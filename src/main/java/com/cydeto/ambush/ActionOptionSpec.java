/*
 * Describes one registered action option: its key, kind, the action types it is limited to and,
 * for deprecated aliases, the key that replaces it.
 */
package com.cydeto.ambush;

import java.util.Set;

record ActionOptionSpec(
    String key,
    ActionOptionKind kind,
    Set<String> actionTypes,
    String canonicalReplacement
) {
    ActionOptionSpec {
        if (key == null || key.isBlank()) throw new IllegalArgumentException("Action option key cannot be blank");
        // A null set becomes empty, which appliesTo reads as every action type; Set.copyOf also
        // rejects null elements.
        actionTypes = actionTypes == null ? Set.of() : Set.copyOf(actionTypes);
    }

    boolean appliesTo(String actionType) {
        return actionTypes.isEmpty() || actionTypes.contains(actionType);
    }

    boolean deprecatedAlias() {
        return kind == ActionOptionKind.DEPRECATED_ALIAS;
    }
}
