// Stand-in for Minecraft's ServerLevel: a level of the in-memory server that ticks its entities and tells players
// (through the server's output) of entities joining or leaving, block changes and sounds.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();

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
        return new StructureTemplateManager(server.getResourceManager());
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, -60, 0);
    }

    @Override
    public List<ServerPlayer> players() {
        return List.copyOf(players);
    }

    public LevelEntityGetter<Entity> getEntities() {
        return () -> List.copyOf(entities.values());
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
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

    public void save() {
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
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
        for (ServerPlayer player : players) if (player.distanceToSqr(x, y, z) < 512 * 512) sent++;
        return sent;
    }

    /** One tick of this level: time, then every entity. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities.values())) if (!entity.isRemoved()) tickEntity(entity);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    private void tickEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
