/*
 * Connects to FTB Quests only through reflection, so nothing is linked against it when it is
 * absent. initialize registers a proxy listener on the quest-started event. When a quest starts,
 * each ambush:trigger: tag fires that ambush for the online team members, or for players chosen by
 * an ambush:target: tag. completeTaggedTasks works the other way: it marks every quest task
 * carrying a given tag complete for the player's team, and does nothing until initialize has
 * succeeded. Reflection failures inside these hooks are logged, not thrown.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Optional reflective connector for FTB Quests quests and tasks. */
final class FtbQuestsIntegration {
    /**
     * Set only after a successful registration; prevents registering twice and gates
     * completeTaggedTasks.
     */
    private static boolean registered;

    private FtbQuestsIntegration() {
    }

    static void initialize() {
        if (registered) {
            return;
        }
        try {
            final var eventClass = Class.forName("dev.ftb.mods.ftbquests.events.ObjectStartedEvent");
            final var event = eventClass.getField("QUEST").get(null);
            final var actorClass = Class.forName("dev.architectury.event.EventActor");
            final var eventResultClass =
                    Class.forName("dev.architectury.event.EventResult");
            final var pass = eventResultClass.getMethod("pass");
            // The proxy implements EventActor. act forwards the event and answers pass, the Object
            // methods get identity-based answers, and any other method returns null.
            final var listener = Proxy.newProxyInstance(
                    FtbQuestsIntegration.class.getClassLoader(),
                    new Class<?>[] {actorClass},
                    (proxy, method, args) -> {
                        final var name = method.getName();
                        if ("act".equals(name)
                                && args != null
                                && args.length > 0) {
                            onQuestStarted(args[0]);
                            return pass.invoke(null);
                        }
                        if ("toString".equals(name)) {
                            return "AmbushFtbQuestsListener";
                        }
                        if ("hashCode".equals(name)) {
                            return System.identityHashCode(proxy);
                        }
                        if ("equals".equals(name)) {
                            return args != null
                                    && args.length > 0
                                    && proxy == args[0];
                        }
                        return null;
                    });
            final var registerMethod =
                    Class.forName("dev.architectury.event.Event")
                            .getMethod("register", Object.class);
            registerMethod.invoke(event, listener);
            registered = true;
            Ambush.LOGGER.info("Enabled optional FTB Quests integration");
        } catch (final ClassNotFoundException absent) {
            // The companion is deliberately optional.
        } catch (final Throwable failure) {
            // Any other failure leaves registered false, so a later initialize call tries again.
            Ambush.LOGGER.warn(
                    "Could not enable optional FTB Quests integration",
                    failure);
        }
    }

    private static void onQuestStarted(final Object startedEvent) {
        try {
            final var quest = startedEvent.getClass()
                    .getMethod("getObject")
                    .invoke(startedEvent);
            @SuppressWarnings("unchecked") final var members =
                    (List<Object>) startedEvent.getClass()
                            .getMethod("getOnlineMembers")
                            .invoke(startedEvent);
            final List<String> tags = new ArrayList<>();
            // Tags are copied to strings first so both the trigger loop and target selection can
            // scan them.
            for (final var tag : (Iterable<?>) quest.getClass().getMethod("getTags").invoke(quest)) {
                tags.add(String.valueOf(tag));
            }
            for (final var tag : tags) {
                // Each ambush:trigger: tag fires on its own, e.g. ambush:trigger:mymod:raid fires
                // mymod:raid, so one quest can start several ambushes.
                if (!tag.startsWith("ambush:trigger:")) {
                    continue;
                }
                final var id = tag.substring("ambush:trigger:".length());
                // Targets are resolved once per member, so one player can be triggered more than
                // once. For example, all_other with two online members and three players online
                // gives four triggers.
                for (final var member : members) {
                    if (member instanceof ServerPlayer player) {
                        for (final var target : targets(player, tags)) {
                            AmbushRuntime.triggerChained(target, id, true);
                        }
                    }
                }
            }
        } catch (final Throwable failure) {
            Ambush.LOGGER.warn("FTB Quests ambush trigger hook failed", failure);
        }
    }

    private static List<ServerPlayer> targets(
            final ServerPlayer source,
            final List<String> tags) {
        // Only the first ambush:target: tag counts; with none, or with an unrecognised selector,
        // the member targets themself.
        final var selector = tags.stream()
                .filter(tag -> tag.startsWith("ambush:target:"))
                .map(tag -> tag.substring("ambush:target:".length()))
                .findFirst()
                .orElse("self");
        final var online = source.server.getPlayerList().getPlayers();
        // random_online draws from every online player, the source included.
        if ("random_online".equals(selector)) {
            return online.isEmpty()
                    ? List.of()
                    : List.of(online.get(source.getRandom().nextInt(online.size())));
        }
        if ("all_other".equals(selector)) {
            return online.stream()
                    .filter(player -> !player.getUUID().equals(source.getUUID()))
                    .toList();
        }
        if ("nearest_other".equals(selector)) {
            return online.stream()
                    .filter(player -> !player.getUUID().equals(source.getUUID()))
                    .min(Comparator.comparingDouble(source::distanceToSqr))
                    .map(List::of)
                    .orElse(List.of());
        }
        // player:<name> matches the first online player whose name equals it ignoring case, or
        // nobody.
        if (selector.startsWith("player:")) {
            final var name = selector.substring("player:".length());
            return online.stream()
                    .filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name))
                    .findFirst()
                    .map(List::of)
                    .orElse(List.of());
        }
        return List.of(source);
    }

    static void completeTaggedTasks(
            final ServerPlayer player,
            final JsonObject hooks,
            final String field) {
        // The hook value under field is the task tag, e.g. a field holding quest_done completes
        // every task tagged quest_done.
        if (!registered || hooks == null || !hooks.has(field)) {
            return;
        }
        final var tag = hooks.get(field).getAsString();
        if (tag.isBlank()) {
            return;
        }
        try {
            final var serverQuestFileClass =
                    Class.forName("dev.ftb.mods.ftbquests.quest.ServerQuestFile");
            final var instance = serverQuestFileClass.getMethod("getInstance").invoke(null);
            // An absent quest file or absent team data makes the call return without doing
            // anything.
            if (!(instance instanceof Optional<?> fileOptional)
                    || fileOptional.isEmpty()) {
                return;
            }
            final var file = fileOptional.get();
            final var teamOptional = invoke(file, "getTeamData", player);
            if (!(teamOptional instanceof Optional<?> optional)
                    || optional.isEmpty()) {
                return;
            }
            for (final var task : (Iterable<?>) invoke(file, "getAllTasks")) {
                if ((Boolean) invoke(task, "hasTag", tag)) {
                    invoke(optional.get(), "markTaskCompleted", task);
                }
            }
        } catch (final Throwable failure) {
            Ambush.LOGGER.warn(
                    "FTB Quests task completion hook failed for tag={}",
                    tag,
                    failure);
        }
    }

    /**
     * Calls the first public method with this name and argument count, without checking parameter
     * types, so with overloads of equal arity the choice follows getMethods order. A miss throws
     * NoSuchMethodException, which the callers' catch logs.
     */
    private static Object invoke(
            final Object target,
            final String method,
            final Object... arguments) throws Exception {
        for (final var candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method)
                    && candidate.getParameterCount() == arguments.length) {
                return candidate.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
