/*
 * Checks that a quest tagged ambush:trigger:t:quest_wave starts that ambush for the player when
 * the quest starts, and that the ambush then completes quest tasks by tag: the start task at once
 * and the success task after its mobs die.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The optional mods present (their stand-ins): FTB Quests. */
class ModIntegrationsTest {
    /**
     * Chance 0.0 keeps the ambush from striking by itself; the three task tags name the tasks it
     * completes on start, success and failure.
     */
    static final String QUEST_WAVE = """
            {"trigger": {"check_every_ticks": 20, "chance": {"base": 0.0}},
             "wave": {"radius": 12, "minimum_radius": 6, "groups": [{"entity": "minecraft:zombie", "count": 2}]},
             "ftb_quests": {"on_start_task_tag": "raid_started", "on_success_task_tag": "raid_won", "on_failure_task_tag": "raid_lost"}}""";
    /**
     * The quest names the ambush by id after the ambush:trigger: prefix, and each task's tag
     * matches one of the ambush's three.
     */
    static final String QUESTS = """
            {"quests": [{"id": "raid", "tags": ["ambush:trigger:t:quest_wave"],
              "tasks": [{"id": "start", "tags": ["raid_started"]}, {"id": "win", "tags": ["raid_won"]}, {"id": "lose", "tags": ["raid_lost"]}]}]}""";

    @TempDir
    Path world;

    static List<Entity> owned(TestServer test) {
        List<Entity> found = new ArrayList<>();
        // Dead entities are included; the test reads this before its kill.
        for (Entity entity : test.server.overworld().getAllEntities()) if (entity.getTags().contains("ambush_owned")) found.add(entity);
        return found;
    }

    static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    static TestServer startWithQuests(Path world) throws IOException {
        DatapackLoadTest.write(world, "t/ambushes/quest_wave.json", QUEST_WAVE);
        // The quest file goes into the world before the server is constructed.
        Files.createDirectories(world.resolve("ftbquests"));
        Files.writeString(world.resolve("ftbquests/quests.json"), QUESTS);
        TestServer test = new TestServer(world);
        test.run("/op Dev");
        return test;
    }

    @Test
    void aTaggedQuestStartedForDevRunsItsAmbushAndWinningCompletesTheSuccessTask() throws IOException {
        TestServer test = startWithQuests(world);
        // 40 ticks pass two trigger checks without the quest started.
        ticks(test, 40);
        assertTrue(owned(test).isEmpty(), "nothing strikes before the quest");
        test.run("/ftbquests start Dev raid");
        String out = String.join("\n", test.output);
        assertTrue(out.contains("[ftbquests] quest raid started for Dev"), out);
        assertTrue(out.contains("Dev's team completed task start of quest raid"), out);
        assertEquals(2, owned(test).size(), out);
        for (Entity mob : owned(test)) mob.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
        // Two ticks after the kill the win task completes and the lose task never does.
        ticks(test, 2);
        out = String.join("\n", test.output);
        assertTrue(out.contains("Dev's team completed task win of quest raid"), out);
        assertFalse(out.contains("completed task lose"), out);
        test.stop();
    }
}
