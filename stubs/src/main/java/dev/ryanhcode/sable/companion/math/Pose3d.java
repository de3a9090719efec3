// Stand-in for Sable's Pose3d: a position and orientation that map plot space to the world: world = R (p - rotationPoint) + position.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation);
        this.rotationPoint = new Vector3d(rotationPoint);
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vec3 transformPosition(Vec3 position) {
        Vector3d v = new Vector3d(position.x, position.y, position.z).sub(rotationPoint);
        orientation.transform(v).add(this.position);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 position) {
        Vector3d v = new Vector3d(position.x, position.y, position.z).sub(this.position);
        orientation.transformInverse(v).add(rotationPoint);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vector3d transformNormal(Vector3d normal) {
        return orientation.transform(normal);
    }
}
