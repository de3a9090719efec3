// Stand-in for Sable's EntityMovementExtension: the sub-level an entity rides or stands on (the Entity stand-in implements it).
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(SubLevel subLevel);
}
