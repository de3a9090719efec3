// Stand-in for Sable's BoundingBox3ic: the read-only view of an integer block box, inclusive on both ends.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
