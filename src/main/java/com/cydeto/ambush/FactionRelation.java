/*
 * Resolves how one faction regards another: the source's hostility list wins over its ally list,
 * and with no listing a faction is allied only to itself.
 */
package com.cydeto.ambush;

import net.minecraft.resources.ResourceLocation;

/** How one faction regards another, from the authored allies/hostility lists. */
enum FactionRelation {
    ALLY,
    NEUTRAL,
    HOSTILE;

    boolean hostile() {
        return this == HOSTILE;
    }

    static FactionRelation resolve(FactionDefinition sourceDefinition, ResourceLocation source, ResourceLocation target) {
        if (source == null || target == null) return NEUTRAL;
        if (sourceDefinition != null) {
            if (sourceDefinition.hostileTo().contains(target)) return HOSTILE;
            if (sourceDefinition.alliedWith().contains(target)) return ALLY;
        }
        return source.equals(target) ? ALLY : NEUTRAL;
    }
}
