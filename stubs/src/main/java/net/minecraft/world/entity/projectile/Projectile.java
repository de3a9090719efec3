// Stand-in for Minecraft's Projectile: an owned entity that flies by its motion and hits what it meets.
package net.minecraft.world.entity.projectile;

import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof net.minecraft.server.level.ServerLevel server) cachedOwner = server.getEntity(ownerUUID);
        return cachedOwner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize()
                .add(random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy)
                .scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        return owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox());
    }

    @Override
    public void tick() {
        if (!leftOwner) leftOwner = checkLeftOwner();
        tickCount++;
        Vec3 from = position(), motion = getDeltaMovement(), to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        Entity owner = getOwner();
        List<Entity> struck = level().getEntities(this, getBoundingBox().expandTowards(motion).inflate(0.3),
                e -> e.isAlive() && !e.isSpectator() && (leftOwner || e != owner) && !(e instanceof Projectile));
        if (!struck.isEmpty()) {
            Entity target = struck.stream().min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(from))).get();
            hit = new EntityHitResult(target, target.position());
        }
        setPos(to.x, to.y, to.z);
        if (hit.getType() != HitResult.Type.MISS && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit);
        if (!isRemoved()) setDeltaMovement(getDeltaMovement().scale(0.99).add(0, isNoGravity() ? 0 : -getGravity(), 0));
    }

    protected double getGravity() {
        // Every projectile with gravity falls by 0.05 per tick here; in Minecraft thrown snowballs
        // and eggs use 0.03.
        return 0.05;
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) onHitEntity(entityHit);
        else if (hit instanceof BlockHitResult blockHit) onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
        // Stops the projectile instead of calling the struck block's onProjectileHit, as
        // Minecraft's base projectile does.
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(true);
    }
}
