// Stand-in for Minecraft's dedicated server Main: starts the in-memory server on a world folder with the mods found on
// the class path, logs one player in, ticks 20 times a second, and reads console lines until standard input ends.
//
// Console lines: "/command ..." (or without the slash) runs as the console; "as <player> /command ..." runs as that
// player; "as <player> <verb> ..." does a player's own action (attack <entity id>, use,
// travel <dimension>, break <x> <y> <z>, shoot <entity> <x> <y> <z>); "login <name>" logs another player in at spawn; "stop" stops the server.
// With "--client" after the world it runs as a single-player host (the client dist), with the client stand-in; with
// "--without <modId>[,<modId>...]" it leaves those stand-in mods out (ModList omits them, their classes are not found).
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;

public final class Main {
    private static final String EOF = "\u0000eof";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Path world = Path.of(args.length > 0 && !args[0].startsWith("--") ? args[0] : "world");
        if (List.of(args).contains("--client")) FMLEnvironment.dist = Dist.CLIENT;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--without")) TransformingClassLoader.leaveOut(List.of(args[i + 1].split(",")));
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
            modPacks = new java.util.ArrayList<>(List.of(new MultiPackResourceManager.Pack("vanilla", vanillaRoot(loader))));
            modPacks.addAll(ModLoader.loadMods(loader, ModLoader.discover(loader)));
            if (Main.class.getClassLoader() instanceof TransformingClassLoader transforming) transforming.audit();
        }
        MinecraftServer server = new MinecraftServer(world, modPacks);
        server.start();
        server.getPlayerList().login("Dev");
        if (FMLEnvironment.dist.isClient()) Minecraft.start(server);
        return server;
    }

    /** Runs one console line: a command as the console, or "as <player> <command>" as that player. */
    public static void runConsoleLine(MinecraftServer server, String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("login ")) {
            String name = line.substring("login ".length()).trim();
            if (server.getPlayerList().getPlayerByName(name) != null) server.print(name + " is already online");
            else server.getPlayerList().login(name);
            return;
        }
        if (line.startsWith("as ")) {
            String[] parts = line.substring(3).trim().split("\\s+", 2);
            ServerPlayer player = server.getPlayerList().getPlayerByName(parts[0]);
            if (player == null || parts.length < 2) {
                server.print("No such player: " + parts[0]);
                return;
            }
            if (!runVerb(server, player, parts[1].split("\\s+"))) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), parts[1]);
            return;
        }
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /** A player's own action where vanilla has no command: {@code attack <entity id>}, {@code use} (the held item, for its duration),
     * {@code travel <dimension>} (to the same x and z there, as through a portal), {@code break <x> <y> <z>} (a ship's block shown
     * there breaks in its Sable plot), {@code shoot <entity> <x> <y> <z>} (a projectile of the player's, from the eyes toward the point). */
    private static boolean runVerb(MinecraftServer server, ServerPlayer player, String[] words) {
        switch (words[0]) {
            case "attack" -> {
                Entity target = words.length > 1 && words[1].matches("\\d+") ? player.serverLevel().getEntity(Integer.parseInt(words[1])) : null;
                if (target == null) server.print("No entity #" + (words.length > 1 ? words[1] : "?") + " in " + player.getGameProfile().getName() + "'s level");
                else {
                    player.attack(target);
                    server.print(player.getGameProfile().getName() + " attacks " + target.getName().getString() + " #" + target.getId()
                            + (target instanceof LivingEntity living ? String.format(" (health %.1f)", living.getHealth()) : ""));
                }
                return true;
            }
            case "use" -> {
                String name = player.getGameProfile().getName();
                ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
                if (held.isEmpty()) {
                    server.print(name + " holds nothing to use");
                    return true;
                }
                PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
                InteractionResult result = event.isCanceled() ? event.getCancellationResult()
                        : held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND).getResult();
                server.print(name + " uses " + held.getHoverName().getString() + ": " + result.name().toLowerCase(java.util.Locale.ROOT)
                        + (player.isUsingItem() ? " (using for " + player.getUseItemRemainingTicks() + " ticks)" : ""));
                return true;
            }
            case "travel" -> {
                net.minecraft.resources.ResourceLocation id = words.length > 1 ? net.minecraft.resources.ResourceLocation.tryParse(words[1]) : null;
                net.minecraft.server.level.ServerLevel destination = id == null ? null
                        : server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
                if (destination == null) server.print("No dimension " + (words.length > 1 ? words[1] : "?"));
                else {
                    int x = player.blockPosition().getX(), z = player.blockPosition().getZ();
                    player.changeDimension(destination, x + 0.5, destination.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
                    server.print(player.getGameProfile().getName() + " travels to " + id);
                }
                return true;
            }
            case "break" -> {
                if (words.length < 4 || !(words[1] + " " + words[2] + " " + words[3]).matches("-?\\d+ -?\\d+ -?\\d+")) {
                    server.print("Usage: break <x> <y> <z>");
                    return true;
                }
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                net.minecraft.core.BlockPos plot = player.level().getBlockState(pos).isAir()
                        ? dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(player.serverLevel()).plotBlockAt(net.minecraft.world.phys.Vec3.atCenterOf(pos)) : null;
                String at = pos.toShortString() + (plot != null ? " (a ship's block)" : "");
                if (plot != null) pos = plot;
                net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(pos);
                String name = player.getGameProfile().getName();
                if (state.isAir()) server.print("Nothing to break at " + pos.toShortString());
                else if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(player.level(), pos, state, player)).isCanceled())
                    server.print(name + " cannot break the block at " + at);
                else {
                    player.level().removeBlock(pos, false);
                    server.print(name + " breaks " + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + at);
                }
                return true;
            }
            case "shoot" -> {
                net.minecraft.resources.ResourceLocation id = words.length > 4 ? net.minecraft.resources.ResourceLocation.tryParse(words[1]) : null;
                Entity made = id == null || !(words[2] + " " + words[3] + " " + words[4]).matches("-?[\\d.]+ -?[\\d.]+ -?[\\d.]+") ? null
                        : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id).map(type -> (Entity) type.create(player.level())).orElse(null);
                if (!(made instanceof net.minecraft.world.entity.projectile.Projectile projectile)) {
                    server.print("Usage: shoot <projectile entity> <x> <y> <z>");
                    return true;
                }
                net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
                net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])).subtract(eye);
                projectile.moveTo(eye.x, eye.y, eye.z, 0.0F, 0.0F);
                projectile.setOwner(player);
                projectile.shoot(to.x, to.y, to.z, 1.5F, 0.0F);
                player.level().addFreshEntity(projectile);
                server.print(player.getGameProfile().getName() + " shoots " + id + " toward " + words[2] + " " + words[3] + " " + words[4]);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** The stand-in's own data (vanilla tags) is the first pack. */
    private static Path vanillaRoot(ClassLoader loader) {
        return ModLoader.toPath(loader.getResource("data/minecraft/tags/worldgen/structure/village.json")).getParent().getParent().getParent().getParent().getParent().getParent();
    }

    private static void bootstrap() {
        Object[] vanilla = {SoundEvents.RAID_HORN, ParticleTypes.POOF, MobEffects.POISON, Potions.WATER, DataComponents.CUSTOM_NAME, Items.AIR, EntityType.PLAYER};
        if (vanilla.length == 0) throw new IllegalStateException();
    }
}
