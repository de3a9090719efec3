// Stand-in for Minecraft's dedicated server Main: starts the in-memory server on a world folder with the mods found on
// the class path, logs one player in, ticks 20 times a second, and reads console lines until standard input ends.
//
// Console lines: "/command ..." (or without the slash) runs as the console; "as <player> /command ..." runs as that
// player; "stop" stops the server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.fml.ModLoader;

public final class Main {
    private static final String EOF = "\u0000eof";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Path world = Path.of(args.length > 0 ? args[0] : "world");
        MinecraftServer server = startServer(world, Main.class.getClassLoader());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // standard input closed
            }
            lines.add(EOF);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line;
            boolean stop = false;
            while ((line = lines.poll()) != null) {
                if (line.equals(EOF) || line.trim().equals("stop")) {
                    stop = true;
                    break;
                }
                runConsoleLine(server, line);
            }
            if (stop) break;
            server.tickServer();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        server.stopServer();
        server.print("Server stopped");
    }

    private static List<MultiPackResourceManager.Pack> modPacks;

    /** Loads the vanilla registries and the mods (once), then starts a server on the world folder with one player, Dev. */
    public static synchronized MinecraftServer startServer(Path world, ClassLoader loader) {
        if (modPacks == null) {
            bootstrap();
            modPacks = ModLoader.loadMods(loader, ModLoader.discover(loader));
        }
        MinecraftServer server = new MinecraftServer(world, modPacks);
        server.start();
        server.getPlayerList().login("Dev");
        return server;
    }

    /** Runs one console line: a command as the console, or "as <player> <command>" as that player. */
    public static void runConsoleLine(MinecraftServer server, String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("as ")) {
            String[] parts = line.substring(3).trim().split("\\s+", 2);
            ServerPlayer player = server.getPlayerList().getPlayerByName(parts[0]);
            if (player == null || parts.length < 2) {
                server.print("No such player: " + parts[0]);
                return;
            }
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), parts[1]);
            return;
        }
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    private static void bootstrap() {
        Object[] vanilla = {SoundEvents.RAID_HORN, ParticleTypes.POOF, MobEffects.POISON, Potions.WATER, DataComponents.CUSTOM_NAME, Items.AIR, EntityType.PLAYER};
        if (vanilla.length == 0) throw new IllegalStateException();
    }
}
