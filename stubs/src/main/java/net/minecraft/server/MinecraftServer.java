// Stand-in for Minecraft's MinecraftServer: an in-memory server with three flat levels, players, commands,
// data packs, saved data and a tick loop. It prints to its output what a player would see.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final Path worldDir;
    private final List<MultiPackResourceManager.Pack> modPacks;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final WorldData worldData = new WorldData();
    private final DimensionDataStorage dataStorage;
    private Commands commands;
    private MultiPackResourceManager resourceManager;
    private int tickCount;
    private boolean stopped;
    /** Where the server prints what players see; tests may replace it. */
    public Consumer<String> output = System.out::println;

    public MinecraftServer(Path worldDir, List<MultiPackResourceManager.Pack> modPacks) {
        this.worldDir = worldDir;
        this.modPacks = modPacks;
        BuiltInRegistries.ALL.forEach(registryAccess::add);
        registryAccess.add(Biomes.registry());
        registryAccess.add(BuiltinStructures.registry());
        dataStorage = new DimensionDataStorage(worldDir.resolve("data"), registryAccess);
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(dimension, new ServerLevel(this, dimension));
    }

    /** Loads the world and its server configs, the data packs and the commands, then fires the start events. */
    public void start() {
        Path levelDat = worldDir.resolve("level.dat");
        try {
            Files.createDirectories(worldDir.resolve("datapacks"));
            if (Files.isRegularFile(levelDat)) worldData.load(NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()), levels.values());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + levelDat, e);
        }
        for (ServerLevel level : levels.values()) level.load();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        reloadResources();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Reads the packs again (the mods' own data, then each world datapack), runs the reload listeners, and rebuilds the commands. */
    public void reloadResources() {
        List<MultiPackResourceManager.Pack> packs = new ArrayList<>(modPacks);
        try (var folders = Files.list(worldDir.resolve("datapacks"))) {
            folders.filter(Files::isDirectory).sorted().forEach(folder -> packs.add(new MultiPackResourceManager.Pack("file/" + folder.getFileName(), folder)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        resourceManager = new MultiPackResourceManager(packs);
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(new net.minecraft.tags.TagLoader(registryAccess));
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess));
        listeners.addAll(event.getListeners());
        // The barrier completes at once, so each listener prepares and applies before the next one
        // starts; Minecraft prepares all listeners before any applies, and reloads asynchronously,
        // returning a future.
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : listeners) {
            try {
                listener.reload(barrier, resourceManager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
            } catch (RuntimeException e) {
                LOGGER.error("Reload listener {} failed: {}", listener.getName(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
        }
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public MultiPackResourceManager getResourceManager() {
        return resourceManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Path getWorldPath() {
        return worldDir;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Collection<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * Every operator gets level 4 here; Minecraft takes the level from that player's ops entry.
     */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, "Server", Component.literal("Server"), null, overworld, Vec3.atLowerCornerOf(overworld.getSharedSpawnPos()), 4, false);
    }

    /** Prints one line of what the players see. */
    public void print(String line) {
        output.accept(line);
    }

    /**
     * Goes to output (standard out by default), where Minecraft's version writes to the server
     * log.
     */
    public void sendSystemMessage(Component message) {
        print(message.getString());
    }

    /** One game tick: every level with its entities, then every player. */
    public void tickServer() {
        // Unlike Minecraft's, this tick takes no time budget and has no periodic autosave step of
        // its own.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveAll() {
        CompoundTag tag = worldData.save(levels.values());
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(tag, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ServerLevel level : levels.values()) level.save();
        dataStorage.save();
    }

    public void stopServer() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
    }

    public boolean isStopped() {
        return stopped;
    }

    public Difficulty getDifficulty() {
        return worldData.getDifficulty();
    }

    public void setDifficulty(Difficulty difficulty) {
        worldData.setDifficulty(difficulty);
    }
}
