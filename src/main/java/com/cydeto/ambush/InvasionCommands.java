/*
 * Defines the /invasion command tree and routes each subcommand to the server-wide
 * AmbushInvasionState, fetched on every call through AmbushInvasionState.get. start, join, leave
 * and ready need a player source and fail with a command syntax error otherwise, while status and
 * stop also work without a player. Most handlers report through result, which turns a null error
 * string into a success message and returns 1, or sends the error as a failure and returns 0.
 * classify lists the cheapest usable ambush definitions together with their estimated costs.
 */
package com.cydeto.ambush;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class InvasionCommands {
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // Running the bare literal shows the same report as status. Only start and classify
        // require permission level 2; stop checks ownership inside its handler instead.
        return Commands.literal("invasion")
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("start").requires(source -> source.hasPermission(2))
                        .executes(context -> start(context.getSource(), "ambush:standard", -1))
                        .then(Commands.argument("profile", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        AmbushRuntime.invasionProfiles().ids(), builder))
                                .executes(context -> start(context.getSource(), ResourceLocationArgument.getId(
                                        context, "profile").toString(), -1))
                                .then(Commands.argument("waves", IntegerArgumentType.integer(0, 10_000))
                                        .executes(context -> start(context.getSource(), ResourceLocationArgument
                                                .getId(context, "profile").toString(), IntegerArgumentType
                                                .getInteger(context, "waves"))))))
                .then(Commands.literal("join").executes(context -> {
                    // Throws CommandSyntaxException for a non-player source, which Brigadier
                    // reports to the sender.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // join returns an error message or null, and "Joined invasion." is shown only
                    // for null.
                    return result(context.getSource(), AmbushInvasionState.get(player.server).join(player),
                            "Joined invasion.");
                }))
                .then(Commands.literal("leave").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // leave returns no status, so this branch reports success whenever leave
                    // returns normally.
                    AmbushInvasionState.get(player.server).leave(player);
                    return result(context.getSource(), null, "Left invasion.");
                }))
                .then(Commands.literal("ready").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Like leave, ready gives no status, so the reply is always the success text.
                    AmbushInvasionState.get(player.server).ready(player);
                    return result(context.getSource(), null, "Ready for the next wave.");
                }))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("stop").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    AmbushInvasionState state = AmbushInvasionState.get(source.getServer());
                    ServerPlayer player = source.getPlayer();
                    // A player looks up the session they belong to; a source without a player
                    // starts with none.
                    AmbushInvasionState.Session session = player == null ? null : state.member(player);
                    // An administrator outside any session falls back to the first session that
                    // sessions() yields, so with several active invasions the one stopped depends
                    // on that order.
                    if (session == null && source.hasPermission(2)) session = state.sessions().stream()
                            .findFirst().orElse(null);
                    if (session == null) return result(source, "No invasion found.", "");
                    // Non-administrators may stop only a session whose owner equals their UUID
                    // string; a participant who is not the owner is refused.
                    if (!source.hasPermission(2) && (player == null || !session.owner.equals(player.getStringUUID())))
                        return result(source, "Only the current invasion owner or an administrator can stop it.",
                                "");
                    // Returns 1 without sending a success message from this handler.
                    state.stop(source.getServer(), session);
                    return 1;
                }))
                .then(Commands.literal("classify").requires(source -> source.hasPermission(2)).executes(context -> {
                    AmbushRegistry registry = AmbushRuntime.registry();
                    // Keeps at most 25 definitions that pass InvasionDirector.safe, cheapest
                    // first. The cost is computed once for sorting and again for the message,
                    // where it is rounded to a whole number.
                    registry.all().stream().filter(definition -> InvasionDirector.safe(definition.raw()))
                            .sorted(Comparator.comparingDouble(definition ->
                                    InvasionDirector.estimatedCost(definition.raw())))
                            .limit(25).forEach(definition -> context.getSource().sendSuccess(() ->
                                    Component.literal(definition.id() + " cost=" + Math.round(
                                            InvasionDirector.estimatedCost(definition.raw())) + " factions="
                                            + InvasionDirector.factions(definition.raw())), false));
                    return 1;
                }));
    }

    /**
     * Starts a session for the executing player. waves is -1 when the command omits a count,
     * otherwise 0..10000 from the argument. A RuntimeException from state.start is logged with its
     * stack trace and sent as a failure, while the CommandSyntaxException for a non-player source
     * still propagates to Brigadier.
     */
    private static int start(CommandSourceStack source, String profile, int waves)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        try {
            String error = AmbushInvasionState.get(player.server).start(player, profile, waves);
            return result(source, error, "Invasion deployment accepted.");
        } catch (RuntimeException error) {
            Ambush.LOGGER.error("Invasion start rejected for profile {}", profile, error);
            return result(source, "Invasion profile could not start: " + error.getMessage(), "");
        }
    }

    private static int status(CommandSourceStack source) {
        AmbushInvasionState state = AmbushInvasionState.get(source.getServer());
        ServerPlayer player = source.getPlayer();
        // Administrators see every session; any other source sees only sessions whose participants
        // contain its UUID string, so a source without a player and without permission sees none.
        List<AmbushInvasionState.Session> visible = state.sessions().stream()
                .filter(session -> source.hasPermission(2) || (player != null
                        && session.participants.contains(player.getStringUUID()))).toList();
        // With nothing visible, the reply is still a success and lists the known profile ids
        // instead.
        if (visible.isEmpty()) {
            return result(source, null, "No active invasion. Profiles: " + String.join(", ",
                    AmbushRuntime.invasionProfiles().ids()));
        }
        for (AmbushInvasionState.Session session : visible) {
            // Sends one line per session. A count of 0 prints as endless, so wave 3 of a 15-wave
            // profile reads wave=3/15 and an endless one reads wave=3/endless.
            source.sendSuccess(() -> Component.literal(session.profileId + " wave=" + session.wave + "/"
                    + (session.count == 0 ? "endless" : session.count) + " phase=" + session.phase
                    + " site=" + Math.round(session.x) + "," + Math.round(session.y) + ","
                    + Math.round(session.z) + " lives=" + session.lives.values() + " kills=" + session.kills
                    + " unresolved ground enemies=" + session.groundMobs.size()), false);
        }
        return 1;
    }

    /**
     * A non-null error is sent as a failure and returns 0; null sends the success text and returns
     * 1. Callers that only ever report errors pass an empty success text that is never shown.
     */
    private static int result(CommandSourceStack source, String error, String success) {
        if (error != null) {
            source.sendFailure(Component.literal(error));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(success), false);
        return 1;
    }
}
