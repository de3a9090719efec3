// Stand-in for Minecraft's ServerLevel: a level of the in-memory server that ticks its entities and tells players
// (through the server's output) of entities joining or leaving, block changes and sounds.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Raid> raids = new ArrayList<>();
    private int nextRaidId = 1;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return server.getDataStorage();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureTemplateManager getStructureManager() {
        // A new manager is made on each call here, unlike Minecraft, where the level hands out the
        // server's one shared manager.
        return new StructureTemplateManager(server.getResourceManager());
    }

    public BlockPos getSharedSpawnPos() {
        // A fixed position here, unlike Minecraft, which reads the spawn point from the level's
        // saved data.
        return new BlockPos(0, -60, 0);
    }

    @Override
    public List<ServerPlayer> players() {
        // A copy is returned here, so later joins and leaves don't show in it, unlike Minecraft,
        // which returns the level's own list.
        return List.copyOf(players);
    }

    public LevelEntityGetter<Entity> getEntities() {
        return () -> List.copyOf(entities.values());
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public void loadTimes(CompoundTag tag) {
        gameTime = tag.getLong("Time");
        dayTime = tag.getLong("DayTime");
        raining = tag.getBoolean("Raining");
        thundering = tag.getBoolean("Thundering");
    }

    public CompoundTag saveTimes() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        tag.putBoolean("Raining", raining);
        tag.putBoolean("Thundering", thundering);
        return tag;
    }

    private java.nio.file.Path blocksFile() {
        return server.getWorldPath().resolve("dimensions").resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath()).resolve("blocks.dat");
    }

    /** Saves the blocks that differ from the flat terrain. */
    public void save() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<Long, BlockState> entry : blocks.entrySet()) {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", entry.getKey());
            block.put("State", net.minecraft.nbt.NbtUtils.writeBlockState(entry.getValue()));
            list.add(block);
        }
        CompoundTag root = new CompoundTag();
        root.put("Blocks", list);
        try {
            java.nio.file.Files.createDirectories(blocksFile().getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(root, blocksFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Loads the blocks saved by {@link #save()}. */
    public void load() {
        if (!java.nio.file.Files.isRegularFile(blocksFile())) return;
        try {
            net.minecraft.nbt.ListTag list = net.minecraft.nbt.NbtIo.readCompressed(blocksFile(), net.minecraft.nbt.NbtAccounter.unlimitedHeap())
                    .getList("Blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                BlockPos pos = BlockPos.of(list.getCompound(i).getLong("Pos"));
                BlockState state = net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), list.getCompound(i).getCompound("State"));
                blocks.put(pos.asLong(), state);
                columnTops.merge(BlockPos.asLong(pos.getX(), 0, pos.getZ()), pos.getY(), Math::max);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        entity.setLevel(this);
        // A projectile launched inside a Sable plot (a ship's cannon) flies in the world, carried out by the plot's pose.
        ServerSubLevel launcher = entity instanceof Projectile ? ServerSubLevelContainer.plotAt(this, entity.blockPosition()) : null;
        if (launcher != null) {
            Vec3 at = launcher.logicalPose().transformPosition(entity.position());
            org.joml.Vector3d motion = launcher.logicalPose().transformNormal(new org.joml.Vector3d(entity.getDeltaMovement().x, entity.getDeltaMovement().y, entity.getDeltaMovement().z));
            entity.moveTo(at.x, at.y, at.z);
            entity.setDeltaMovement(new Vec3(motion.x, motion.y, motion.z));
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        // An entity whose UUID is already present replaces the old one here and true is returned,
        // unlike Minecraft, which refuses the duplicate and returns false.
        entities.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player) players.add(player);
        server.print(String.format("[+entity] %s '%s' #%d at %.1f, %.1f, %.1f in %s", entity.getType(), entity.getName().getString(), entity.getId(),
                entity.getX(), entity.getY(), entity.getZ(), dimension().location()));
        return true;
    }

    /** Takes an entity out of this level; called when it is removed or leaves for another level. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID()) == null) return;
        if (entity instanceof ServerPlayer player) players.remove(player);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        server.print(String.format("[-entity] %s '%s' #%d (%s)", entity.getType(), entity.getName().getString(), entity.getId(),
                entity.getRemovalReason() == null ? "left" : entity.getRemovalReason().name().toLowerCase(java.util.Locale.ROOT)));
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
        server.print("[block] " + dimension().location() + " " + pos.toShortString() + ": " + old + " -> " + now);
    }

    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = Math.max(16.0, 16.0 * volume);
        for (ServerPlayer player : players)
            if (player != except && player.distanceToSqr(x, y, z) <= range * range)
                server.print(String.format("[sound %s] %s at %.1f, %.1f, %.1f (volume %.2f, pitch %.2f)", player.getGameProfile().getName(), sound.getLocation(), x, y, z, volume, pitch));
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        // Nothing is sent and only players within 512 blocks are counted, whatever the particle;
        // Minecraft sends packets and, in this overload, reaches only players within 32 blocks.
        for (ServerPlayer player : players) if (player.distanceToSqr(x, y, z) < 512 * 512) sent++;
        return sent;
    }

    /** Starts a raid (omen level 1) centred on the position, as Bad Omen does in a village; it ticks with this level. */
    public Raid startRaid(BlockPos center) {
        Raid raid = new Raid(nextRaidId++, center, 1);
        raids.add(raid);
        return raid;
    }

    private record ScheduledTick(BlockPos pos, net.minecraft.world.level.block.Block block, long due) { }

    private final List<ScheduledTick> scheduledTicks = new java.util.ArrayList<>();

    /** The block's tick runs after the delay if the block is still there. */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    /** One tick of this level: time, the scheduled block ticks that are due, every entity, then its raids. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        // Day time advances on every tick here, unlike Minecraft, where the daylight-cycle game
        // rule can hold it; this stub also never moves the weather, so raining and thundering
        // change only through loadTimes.
        dayTime++;
        for (ScheduledTick due : List.copyOf(scheduledTicks)) {
            if (due.due() > gameTime) continue;
            scheduledTicks.remove(due);
            BlockState state = getBlockState(due.pos());
            if (state.getBlock() == due.block()) due.block().tick(state, this, due.pos(), random);
        }
        tickInhabitedTime();
        for (Entity entity : List.copyOf(entities.values())) if (!entity.isRemoved()) tickEntity(entity);
        for (Raid raid : List.copyOf(raids)) raid.tick(this);
        raids.removeIf(Raid::isStopped);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /** Ages each chunk whose centre is within 128 blocks of a player who is not a spectator, as chunk ticking does. */
    private void tickInhabitedTime() {
        java.util.Set<net.minecraft.world.level.ChunkPos> near = new java.util.HashSet<>();
        for (ServerPlayer player : players) {
            if (player.isSpectator()) continue;
            net.minecraft.world.level.ChunkPos at = new net.minecraft.world.level.ChunkPos(player.blockPosition());
            for (int x = at.x - 8; x <= at.x + 8; x++)
                for (int z = at.z - 8; z <= at.z + 8; z++)
                    if (Math.pow((x << 4) + 8 - player.getX(), 2) + Math.pow((z << 4) + 8 - player.getZ(), 2) < 128 * 128)
                        near.add(new net.minecraft.world.level.ChunkPos(x, z));
        }
        for (net.minecraft.world.level.ChunkPos chunk : near) getChunk(chunk.x, chunk.z).incrementInhabitedTime(1);
    }

    private void tickEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /** A block in a Sable plot (the plots lie far out in the level) is its sub-level's, as the plot's chunks are this level's. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        ServerSubLevel subLevel = ServerSubLevelContainer.plotAt(this, pos);
        return subLevel == null ? super.getBlockState(pos)
                : subLevel.getPlot().getEmbeddedLevelAccessor().getBlockState(pos.subtract(subLevel.getPlot().getCenterBlock()));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        ServerSubLevel subLevel = ServerSubLevelContainer.plotAt(this, pos);
        return subLevel == null ? super.getBlockEntity(pos)
                : subLevel.getPlot().getEmbeddedLevelAccessor().getBlockEntity(pos.subtract(subLevel.getPlot().getCenterBlock()));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ServerSubLevel subLevel = ServerSubLevelContainer.plotAt(this, pos);
        if (subLevel == null) return super.setBlock(pos, state, flags);
        BlockState old = getBlockState(pos);
        if (!subLevel.getPlot().getEmbeddedLevelAccessor().setBlock(pos.subtract(subLevel.getPlot().getCenterBlock()), state, flags)) return false;
        onBlockChanged(pos, old, state);
        return true;
    }

    /** Ray casts in the world also meet the sub-levels' blocks, as Sable makes them (not from within a plot, nor over 1024 blocks). */
    @Override
    public BlockHitResult clip(ClipContext context) {
        BlockHitResult hit = super.clip(context);
        if (context.getFrom().distanceTo(hit.getLocation()) > 1024) return hit;
        BlockHitResult onSubLevel = SubLevelContainer.getContainer(this).clip(context.getFrom(), hit.getLocation());
        return onSubLevel != null ? onSubLevel : hit;
    }

    /**
     * An explosion: breaks the blocks (but bedrock) whose centre lies within the radius, the sub-levels' too as Sable
     * does, and hurts the living entities within twice the radius, less with distance.
     */
    public void explode(Entity source, double x, double y, double z, float radius) {
        Vec3 centre = new Vec3(x, y, z);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(x - radius, y - radius, z - radius), BlockPos.containing(x + radius, y + radius, z + radius))) {
            BlockState state = getBlockState(pos);
            if (Vec3.atCenterOf(pos).distanceTo(centre) <= radius && !state.isAir() && !state.is(Blocks.BEDROCK)) removeBlock(pos.immutable(), false);
        }
        SubLevelContainer.getContainer(this).explode(centre, radius);
        Entity owner = source instanceof Projectile projectile ? projectile.getOwner() : source;
        for (LivingEntity living : getEntitiesOfClass(LivingEntity.class, new AABB(centre, centre).inflate(radius * 2)))
            living.hurt(damageSources().explosion(source, owner), (float) (8 * radius * Math.max(0, 1 - living.position().distanceTo(centre) / (radius * 2))));
        playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 4.0F, 1.0F);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
