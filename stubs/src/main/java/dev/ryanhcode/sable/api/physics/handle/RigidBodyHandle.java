// Stand-in for Sable's RigidBodyHandle: a sub-level's physics body; with no physics it never moves on its own.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;

public final class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle(subLevel);
    }

    public boolean isValid() {
        return subLevel != null && !subLevel.isRemoved();
    }

    /** Always zero: nothing moves a sub-level except code that sets its pose. */
    public Vector3d getLinearVelocity() {
        return new Vector3d();
    }
}
