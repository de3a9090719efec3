// Stand-in for Sable's Pose3dc: the read-only view of a pose that places plot space in the world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** Where the rotation point lands in the world. */
    Vector3dc position();

    Quaterniondc orientation();

    /** The plot-space point the body turns about; it lands on {@link #position()}. */
    Vector3dc rotationPoint();

    /** Plot position to world position. */
    Vec3 transformPosition(Vec3 position);

    /** World position to plot position. */
    Vec3 transformPositionInverse(Vec3 position);

    /** Rotates a plot-space direction into the world, in place; returns it. */
    Vector3d transformNormal(Vector3d normal);
}
