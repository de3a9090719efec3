// Stand-in for Minecraft's StructureStart: one placed structure and the box it covers.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Holder;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, null);
    private final Holder<Structure> structure;
    private final BoundingBox box;

    public StructureStart(Holder<Structure> structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    /**
     * Validity here is whether a structure is set; Minecraft checks for placed pieces.
     */
    public boolean isValid() {
        return structure != null;
    }

    public Structure getStructure() {
        return structure == null ? null : structure.value();
    }

    public Holder<Structure> getStructureHolder() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }
}
