/*
 * Builds the operator subcommands of /ambush as a Brigadier tree and runs them against the saved
 * ambush state, the loaded registries and faction reputation. admin adds its children to whatever
 * root it is given, and AmbushRuntime registers that root again so they join the one /ambush node.
 * Every handler reports through result, which turns an error message into a failure returning 0
 * and otherwise sends a success returning 1.
 */
package com.cydeto.ambush;

import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;

/** The operator children of the {@code /ambush} root: dry runs, spawning switches, the natural rate, reputation, ships. */
final class AmbushCommands {
    private AmbushCommands() {
    }

    /**
     * Each child is gated separately by op; dryrun without a player argument inspects around the
     * command source's own player.
     */
    static LiteralArgumentBuilder<CommandSourceStack> admin(LiteralArgumentBuilder<CommandSourceStack> root) {
        return root
                .then(op("dryrun").then(definition().executes(context -> dryRun(context.getSource(), id(context), context.getSource().getPlayer()))
                        .then(player().executes(context -> dryRun(context.getSource(), id(context), EntityArgument.getPlayer(context, "player"))))))
                .then(op("natural").executes(context -> {
                    // The toggle returns the new value, and the message reports that value.
                    boolean on = AmbushState.get(context.getSource().getServer()).toggleNaturalSpawning();
                    return result(context.getSource(), null, "Natural ambush spawning is now " + (on ? "on." : "off."));
                }))
                .then(op("toggle").then(definition().executes(context -> {
                    // known runs before the toggle, so an id that is neither loaded nor turned off
                    // changes no state.
                    String error = known(context.getSource(), id(context));
                    if (error != null) return result(context.getSource(), error, "");
                    boolean on = AmbushState.get(context.getSource().getServer()).toggleAmbushSpawning(id(context));
                    return result(context.getSource(), null, "Ambush " + id(context) + " is now " + (on ? "on." : "off."));
                })))
                .then(op("spawning").then(definition().then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(context -> {
                            String error = known(context.getSource(), id(context));
                            if (error != null) return result(context.getSource(), error, "");
                            boolean on = BoolArgumentType.getBool(context, "enabled");
                            // setAmbushSpawning reports whether anything changed, so asking for
                            // the value already set says "was already" instead of "is now".
                            boolean changed = AmbushState.get(context.getSource().getServer()).setAmbushSpawning(id(context), on);
                            return result(context.getSource(), null, "Ambush " + id(context) + (changed ? " is now " : " was already ")
                                    + (on ? "on." : "off."));
                        }))))
                .then(op("disabled").executes(context -> {
                    // Copied into a TreeSet so the ids print in sorted order.
                    Set<String> disabled = new TreeSet<>(AmbushState.get(context.getSource().getServer()).disabledAmbushes());
                    return result(context.getSource(), null, disabled.isEmpty() ? "No ambush is turned off."
                            : "Turned off: " + String.join(", ", disabled));
                }))
                .then(op("always").then(player().executes(context -> {
                    ServerPlayer player = EntityArgument.getPlayer(context, "player");
                    // Toggles a per-player flag keyed by UUID; strike treats that flag as a roll
                    // that always wins.
                    boolean on = AmbushState.get(player.server).toggleAlways(player.getUUID());
                    return result(context.getSource(), null, "Every eligible ambush roll for " + name(player)
                            + (on ? " now succeeds." : " is random again."));
                })))
                .then(op("rate").then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.1, 20.0))
                        .executes(context -> rate(context.getSource(), DoubleArgumentType.getDouble(context, "multiplier")))))
                .then(op("reputation")
                        .then(Commands.literal("set").then(player().then(Commands.argument("faction", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(AmbushRuntime.factions().factionIds(), builder))
                                .then(Commands.argument("value", IntegerArgumentType.integer()).executes(context -> setReputation(context))))))
                        .then(Commands.literal("list").then(player().executes(context -> {
                            ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            Map<ResourceLocation, Integer> all = FactionReputation.all(player);
                            // Entries are formatted as faction=value and sorted as strings before
                            // joining.
                            return result(context.getSource(), null, all.isEmpty() ? name(player) + " has no stored reputation."
                                    : name(player) + "'s reputation: " + all.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
                                    .sorted().collect(Collectors.joining(", ")));
                        })))
                        .then(Commands.literal("clear").then(player().executes(context -> {
                            ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            FactionReputationState.get(player.server).clear(player);
                            return result(context.getSource(), null, "Cleared " + name(player) + "'s faction reputation.");
                        }))))
                .then(op("ships").then(player().executes(context ->
                        result(context.getSource(), null, SableCompat.inspect(EntityArgument.getPlayer(context, "player"))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        // Permission level 2 is required on each child on its own.
        return Commands.literal(name).requires(source -> source.hasPermission(2));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> definition() {
        // Suggestions come from the currently loaded definitions, sorted; the argument itself
        // accepts any id, which known or the registry lookup then checks.
        return Commands.argument("id", ResourceLocationArgument.id()).suggests((context, builder) -> SharedSuggestionProvider.suggest(
                AmbushRuntime.registry().all().stream().map(AmbushDefinition::id).sorted(), builder));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> player() {
        return Commands.argument("player", EntityArgument.player());
    }

    private static String id(CommandContext<CommandSourceStack> context) {
        // Normalised through ResourceLocation, so an id typed without a namespace becomes
        // minecraft:<path>, not ambush:<path>.
        return ResourceLocationArgument.getId(context, "id").toString();
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    /** Null when the id is loaded or already turned off (so a removed definition can still be turned back on). */
    private static String known(CommandSourceStack source, String id) {
        return AmbushRuntime.registry().find(id) != null || AmbushState.get(source.getServer()).disabledAmbushes().contains(id)
                ? null : "Unknown ambush definition: " + id;
    }

    /** The preflight report of a loaded definition, or of a datapack file the limits rejected at load, around the player. */
    private static int dryRun(CommandSourceStack source, String id, ServerPlayer player) {
        AmbushDefinition definition = AmbushRuntime.registry().find(id);
        if (definition == null) {
            // An id that is not loaded is looked up as a datapack file,
            // <namespace>:<FOLDER>/<path>.json, and read without the load-time limits, so a file
            // rejected at load can still be inspected.
            ResourceLocation location = ResourceLocation.parse(id);
            Optional<Resource> file = source.getServer().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(
                    location.getNamespace(), AmbushRegistry.FOLDER + "/" + location.getPath() + ".json"));
            if (file.isEmpty()) return result(source, "Unknown ambush definition: " + id, "");
            try (Reader reader = file.get().openAsReader()) {
                definition = AmbushDefinition.readWithoutLimits(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException invalid) {
                return result(source, "Ambush " + id + " can't be read: " + invalid.getMessage(), "");
            }
        }
        String report = AmbushPreflight.inspect(source.getServer(), definition, player);
        // Only the report's first line decides the outcome: if it ends in ": PASS" the whole
        // report is sent as a success, otherwise the whole report is sent as a failure.
        return report.split("\n", 2)[0].endsWith(": PASS") ? result(source, null, report) : result(source, report, "");
    }

    /** Sets the natural rate and rescales the remaining cooldowns of the interval definitions' groups to it. */
    private static int rate(CommandSourceStack source, double multiplier) {
        MinecraftServer server = source.getServer();
        AmbushState state = AmbushState.get(server);
        // The old multiplier is read before the new one is set, because rescaling needs both to
        // convert the remaining cooldowns.
        double previous = state.naturalRateMultiplier();
        state.setNaturalRateMultiplier(multiplier);
        // Only the cooldown groups of interval-triggered definitions are rescaled; the set drops
        // duplicates when definitions share a group.
        Set<String> groups = AmbushRuntime.registry().all().stream().filter(definition -> definition.trigger().equals("interval"))
                .map(AmbushDefinition::cooldownGroup).collect(Collectors.toSet());
        // The value read back from the state, not the argument, is passed on and reported, so
        // whatever the state stores is what applies.
        state.rescaleNaturalCooldowns(groups, server.overworld().getGameTime(), previous, state.naturalRateMultiplier());
        return result(source, null, "Natural rate multiplier is now " + state.naturalRateMultiplier() + " (was " + previous
                + "); remaining natural cooldowns rescaled.");
    }

    private static int setReputation(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        ResourceLocation faction = ResourceLocationArgument.getId(context, "faction");
        // An undeclared faction is refused before any reputation is written.
        if (!AmbushRuntime.factions().declared(faction)) return result(context.getSource(), "Unknown faction: " + faction, "");
        FactionStanding rules = AmbushRuntime.factions().standing(faction);
        // The value returned by set is the one reported, together with the attitude the standing
        // rules give it.
        int value = FactionReputation.set(player, faction, rules, IntegerArgumentType.getInteger(context, "value"));
        return result(context.getSource(), null, name(player) + "'s reputation with " + faction + " is now " + value + " ("
                + rules.attitude(value).name().toLowerCase(Locale.ROOT) + ").");
    }

    private static int result(CommandSourceStack source, String error, String success) {
        // Failures return 0 and successes 1 as the command result; the true flag also broadcasts a
        // success to other operators.
        if (error != null) {
            source.sendFailure(Component.literal(error));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(success), true);
        return 1;
    }
}
