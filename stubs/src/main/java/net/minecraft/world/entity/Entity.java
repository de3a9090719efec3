// Stand-in for Minecraft's Entity: position, motion, tags, persistent data, riding and removal in an in-memory level.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public abstract class Entity implements EntityMovementExtension {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean noGravity;
    private boolean invulnerable;
    private Component customName;
    protected boolean onGround;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public float fallDistance;
    public boolean hasImpulse;
    // Sable adds this through a mixin: the sub-level the entity rides or stands on.
    private SubLevel sableTrackingSubLevel;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public float getEyeHeight() {
        return type.height() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Here every position change also moves the passengers, to three quarters of the vehicle's
        // height. In Minecraft, setPos moves only this entity, and the vehicle places each rider
        // during the riding tick.
        for (Entity passenger : passengers) passenger.setPos(x, y + getBbHeight() * 0.75, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) {
        setPos(pos);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level instanceof ServerLevel serverLevel) serverLevel.removeEntity(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public LivingEntity getControllingPassenger() {
        return !passengers.isEmpty() && passengers.get(0) instanceof LivingEntity living ? living : null;
    }

    public boolean startRiding(Entity vehicle) {
        // This stub refuses a rider that already has a vehicle. Minecraft's startRiding first
        // dismounts it from the old vehicle, and also checks whether the new vehicle can take
        // another passenger.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight() * 0.75, vehicle.getZ());
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public Team getTeam() {
        // This stub always returns null, so isAlliedTo is false unless a subclass overrides
        // getTeam. Minecraft looks the team up on the level's scoreboard by the entity's
        // scoreboard name.
        return null;
    }

    public boolean isAlliedTo(Entity other) {
        return isAlliedTo(other.getTeam());
    }

    public boolean isAlliedTo(Team team) {
        return getTeam() != null && getTeam() == team;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    /** Called once per game tick by the level. */
    public void tick() {
        tickCount++;
        // This stub moves every entity that is not riding, with gravity. Minecraft's base
        // Entity.tick does no movement; subclasses add it themselves.
        if (vehicle == null) move();
    }

    /** Moves by the entity's motion, with gravity, stopping on solid ground. */
    protected void move() {
        Vec3 motion = deltaMovement;
        if (!noGravity) motion = motion.add(0, -0.08, 0);
        Vec3 next = position().add(motion);
        BlockPos below = BlockPos.containing(next.x, next.y, next.z);
        // Collision here checks only the single block at the entity's next feet position and snaps
        // the entity on top of it. The game sweeps the whole bounding box against block and entity
        // shapes.
        if (motion.y <= 0 && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
            next = new Vec3(next.x, below.getY() + 1, next.z);
            motion = new Vec3(motion.x * 0.6, 0, motion.z * 0.6);
            fallDistance = 0;
            onGround = true;
        } else {
            onGround = !noGravity && motion.y == 0 && !level.getBlockState(blockPosition().below()).isAir();
            if (motion.y < 0) fallDistance -= (float) motion.y;
        }
        if (motion.lengthSqr() < 1.0E-6) motion = Vec3.ZERO;
        deltaMovement = motion;
        if (!next.equals(position())) setPos(next.x, next.y, next.z);
    }

    @Override
    public SubLevel sable$getTrackingSubLevel() {
        return sableTrackingSubLevel;
    }

    @Override
    public void sable$setTrackingSubLevel(SubLevel subLevel) {
        sableTrackingSubLevel = subLevel;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", l='" + (level == null ? "~NULL~" : level.dimension().location()) + "', x="
                + String.format("%.2f", x) + ", y=" + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
