// Stand-in for Sable's BoundingBox3dc: the read-only view of a box in double coordinates.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
