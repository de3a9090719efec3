// Stand-in for FTB Quests' ServerQuestFile: the quests of <world>/ftbquests/quests.json ({"quests": [{"id", "tags",
// "tasks": [{"id", "tags"}]}]}), a team per player (TeamData) whose tasks can be completed, and the quest-started event.
package dev.ftb.mods.ftbquests.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.ftb.mods.ftbquests.events.ObjectStartedEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerQuestFile {
    private static ServerQuestFile instance;
    private final MinecraftServer server;
    private final Map<String, Quest> quests = new java.util.LinkedHashMap<>();
    private final Map<UUID, TeamData> teams = new HashMap<>();

    private ServerQuestFile(MinecraftServer server) {
        this.server = server;
    }

    public static Optional<ServerQuestFile> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Reads the world's quest file when the server starts (none: no quests); null when it stops. */
    public static void load(MinecraftServer server) {
        instance = server == null ? null : new ServerQuestFile(server);
        if (server == null) return;
        // This stub reads one JSON file from the world folder, while FTB Quests itself keeps its
        // chapters as SNBT files under config/ftbquests/quests.
        Path file = server.getWorldPath().resolve("ftbquests/quests.json");
        try {
            if (Files.exists(file)) {
                for (JsonElement q : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("quests")) {
                    Quest quest = new Quest(q.getAsJsonObject().get("id").getAsString(), tags(q.getAsJsonObject()));
                    if (q.getAsJsonObject().has("tasks")) for (JsonElement t : q.getAsJsonObject().getAsJsonArray("tasks"))
                        quest.tasks.add(new Task(quest, t.getAsJsonObject().get("id").getAsString(), tags(t.getAsJsonObject())));
                    instance.quests.put(quest.id, quest);
                }
            }
            server.print("[ftbquests] " + instance.quests.size() + " quests loaded from " + file);
        } catch (IOException | RuntimeException e) {
            server.print("[ftbquests] cannot read " + file + ": " + e.getMessage());
        }
    }

    private static Set<String> tags(JsonObject json) {
        Set<String> tags = new LinkedHashSet<>();
        if (json.has("tags")) json.getAsJsonArray("tags").forEach(tag -> tags.add(tag.getAsString()));
        return tags;
    }

    /**
     * Quests are looked up here by the string id from the JSON, whereas FTB Quests identifies
     * quest objects by long ids.
     */
    public Optional<Quest> getQuest(String id) {
        return Optional.ofNullable(quests.get(id));
    }

    public List<Task> getAllTasks() {
        List<Task> tasks = new ArrayList<>();
        quests.values().forEach(quest -> tasks.addAll(quest.tasks));
        return tasks;
    }

    public Optional<TeamData> getTeamData(ServerPlayer player) {
        // Each player here is a team of one, keyed by UUID and made on the first call, so the
        // result is never empty; FTB Quests ties team data to FTB Teams, where several players can
        // share one team.
        return Optional.of(teams.computeIfAbsent(player.getUUID(), id -> new TeamData(player.getGameProfile().getName())));
    }

    /** Starts the quest for the player's team: posts ObjectStartedEvent.QUEST with the team's online members. */
    public void startQuest(ServerPlayer player, Quest quest) {
        server.print("[ftbquests] quest " + quest.id + " started for " + player.getGameProfile().getName());
        ObjectStartedEvent.QUEST.invoker().act(new ObjectStartedEvent.QuestEvent(quest, List.of(player)));
    }

    public static final class Quest {
        private final String id;
        private final Set<String> tags;
        private final List<Task> tasks = new ArrayList<>();

        Quest(String id, Set<String> tags) {
            this.id = id;
            this.tags = tags;
        }

        public Set<String> getTags() {
            return tags;
        }
    }

    public static final class Task {
        private final Quest quest;
        private final String id;
        private final Set<String> tags;

        Task(Quest quest, String id, Set<String> tags) {
            this.quest = quest;
            this.id = id;
            this.tags = tags;
        }

        public boolean hasTag(String tag) {
            return tags.contains(tag);
        }
    }

    public final class TeamData {
        private final String name;
        private final Set<Task> completed = new LinkedHashSet<>();

        TeamData(String name) {
            this.name = name;
        }

        public boolean isCompleted(Task task) {
            return completed.contains(task);
        }

        public void markTaskCompleted(Task task) {
            if (!completed.add(task)) return;
            server.print("[ftbquests] " + name + "'s team completed task " + task.id + " of quest " + task.quest.id);
            if (completed.containsAll(task.quest.tasks)) server.print("[ftbquests] " + name + "'s team completed quest " + task.quest.id);
        }
    }
}
