// Stand-in for Minecraft's Level: blocks over flat terrain, entities, time, weather and ray casts, all in memory.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, Integer> columnTops = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected final Map<Long, ResourceKey<Biome>> biomes = new HashMap<>();
    protected final Map<Long, net.minecraft.world.level.chunk.LevelChunk> chunks = new HashMap<>();
    private final StructureManager structureManager = new StructureManager();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isDay() {
        // Day is judged from dayTime alone here, unlike Minecraft, which uses sky darkness and
        // never counts a fixed-time dimension as day.
        long time = dayTime % 24000L;
        return time < 13000L;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** The biome of a column: set by /fillbiome, else the dimension's own. */
    public Holder<Biome> getBiome(BlockPos pos) {
        ResourceKey<Biome> key = biomes.get(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
        if (key == null) key = dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS;
        return registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME).getHolderOrThrow(key);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z).toLong(), key -> new net.minecraft.world.level.chunk.LevelChunk());
    }

    public void setBiome(int x, int z, ResourceKey<Biome> biome) {
        biomes.put(BlockPos.asLong(x, 0, z), biome);
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public Difficulty getDifficulty() {
        return getServer().getWorldData().getDifficulty();
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** The flat terrain: bedrock at the bottom, then the dimension's ground up to y = -61. */
    protected BlockState terrainAt(int y) {
        if (y < MIN_Y || y >= MAX_Y) return Blocks.VOID_AIR.defaultBlockState();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y > -61) return Blocks.AIR.defaultBlockState();
        if (dimension == NETHER) return Blocks.NETHERRACK.defaultBlockState();
        if (dimension == END) return Blocks.END_STONE.defaultBlockState();
        return (y == -61 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : terrainAt(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public boolean isLoaded(BlockPos pos) {
        // Checks only build height, unlike Minecraft, which also needs the chunk at the position
        // to be loaded.
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MAX_Y;
    }

    /**
     * The flags are ignored here, so no neighbour update, client sync or onPlace or onRemove call
     * follows, unlike Minecraft, where these depend on the flags.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state == terrainAt(pos.getY())) blocks.remove(key);
        else blocks.put(key, state);
        columnTops.merge(BlockPos.asLong(pos.getX(), 0, pos.getZ()), pos.getY(), Math::max);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity removed = blockEntities.remove(key);
            if (removed != null) removed.setRemoved();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(key, created);
                }
            }
        }
        onBlockChanged(pos, old, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Always sets air and ignores moving, unlike Minecraft, which leaves the position's fluid,
        // such as the water of a waterlogged block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which runs the block's tick after the delay.
     */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /** Tells the six neighbours of the position that it changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Visits neighbours in Direction.values() order, whereas Minecraft updates them west,
        // east, down, up, north, south.
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
            BlockPos next = pos.relative(side);
            BlockState state = getBlockState(next);
            state.getBlock().neighborChanged(state, this, next, block, pos, false);
        }
    }

    /** The y just above the highest block of the column that the heightmap counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(-61, columnTops.getOrDefault(BlockPos.asLong(x, 0, z), MIN_Y));
        for (int y = top; y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Walks the voxels on the segment and stops at the first block whose collision shape is not empty. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0E-7) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        // Samples eight points per block of length, so a segment can pass a block corner unhit,
        // unlike Minecraft's exact voxel walk.
        int steps = (int) Math.ceil(length * 8);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            // Uses only the collision shape and treats SOURCE_ONLY as ANY, unlike Minecraft, which
            // takes the shape ClipContext.Block names and, for SOURCE_ONLY, only source fluids.
            boolean blocks = !state.getCollisionShape(this, pos).isEmpty()
                    || context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
            // The face is always UP here, whereas Minecraft reports the face the ray entered
            // through.
            if (blocks) return new BlockHitResult(point, Direction.UP, pos, false);
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public abstract void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch);

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public abstract boolean addFreshEntity(Entity entity);

    public abstract List<? extends Player> players();

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities.values()) if (entity.getId() == id) return entity;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values())
            if (entity != except && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(entity))) found.add(entity);
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        // With no filter, spectators are found too, unlike Minecraft's default, which leaves
        // spectators out.
        return getEntities(except, box, null);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values())
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(type.cast(entity)))) found.add(type.cast(entity));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        // Filters on isAlive, whereas Minecraft's default filter leaves out spectators instead.
        return getEntitiesOfClass(type, box, Entity::isAlive);
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeAllowed) {
        return players().stream()
                .filter(p -> !p.isSpectator() && (creativeAllowed || !p.isCreative()) && (distance < 0 || p.distanceToSqr(x, y, z) < distance * distance))
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(x, y, z))).orElse(null);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        return players().stream().anyMatch(p -> p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < distance * distance);
    }
}
