/*
 * Runs the raid action and the vanilla_raid_wave trigger on a TestServer. A raid spawns its waves
 * in order, each only after the previous one dies, tracks them on a boss bar and runs its
 * completion actions on victory; a wave that spawns nothing is retried and then aborted. The
 * vanilla trigger adds tagged mobs to a vanilla raid's wave, no more often per raid than its
 * maximum allows.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaidTest {
    /**
     * Two waves after a 20-tick horn delay with 20 ticks between waves; on victory the completion
     * actions play a sound and spawn a zombie.
     */
    private static final String RAID = """
            {"trigger": {"check_every_ticks": 20, "cooldown_ticks": 72000, "chance": {"base": 1.0}},
             "actions": [{"type": "raid", "horn_delay_ticks": 20, "between_waves_ticks": 20, "waves": [
               {"name": "Scouts", "groups": [{"radius": 12, "min_radius": 6, "spawns": [{"entity": "minecraft:pillager", "count": 2}]}]},
               {"name": "Brutes", "groups": [{"radius": 12, "min_radius": 6, "spawns": [{"entity": "minecraft:vindicator", "boss_bar": {"name": "Captain"}}]}]}],
               "completion_actions": [{"type": "sound", "sound": "minecraft:entity.player.levelup"},
                 {"type": "entity_wave", "waves": [{"entries": [{"entity": "minecraft:zombie"}]}]}]}]}""";

    @TempDir
    Path world;

    /**
     * Wave indices are zero-based, so wave(test, 0) is Scouts; only living mobs count.
     */
    private static List<Entity> wave(TestServer test, int index) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : test.server.overworld().getAllEntities())
            if (entity.isAlive() && entity.getTags().stream().anyMatch(tag -> tag.startsWith("ambush_raid_") && tag.endsWith("_wave_" + index))) found.add(entity);
        return found;
    }

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    private static void kill(TestServer test, List<? extends Entity> mobs) {
        for (Entity mob : mobs) mob.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
    }

    private static boolean shown(TestServer test, String prefix) {
        return test.output.stream().anyMatch(line -> line.startsWith(prefix));
    }

    @Test
    void twoWaveRaidRunsWaveByWaveThenItsCompletionActions() throws IOException {
        DatapackLoadTest.write(world, "t/ambushes/raid.json", RAID);
        TestServer test = new TestServer(world);
        // Tick 20 fires the trigger: horn and a full boss bar for wave 1.
        ticks(test, 20);
        assertTrue(shown(test, "[sound Dev] minecraft:event.raid.horn"));
        assertTrue(test.output.contains("[bossbar Dev] + 'Ambush Raid - Wave 1/2: Scouts' 100% red"), test.output.toString());
        // After the 20-tick horn delay the two scouts stand, each tagged with Dev as owner.
        ticks(test, 20);
        List<Entity> scouts = wave(test, 0);
        assertEquals(2, scouts.size());
        assertTrue(scouts.stream().allMatch(mob -> mob.getTags().contains("ambush_owner_" + test.dev.getUUID())));
        assertTrue(test.output.contains("[bossbar Dev] ~ 'Ambush Raid - Wave 1/2: Scouts - 2 remaining' 100% red"));
        // 100 ticks with scouts alive must spawn nothing of wave 2.
        ticks(test, 100);
        assertTrue(wave(test, 1).isEmpty(), "wave 2 waits for wave 1");
        kill(test, scouts);
        // After the kill, 120 ticks cover the 20-tick pause between waves and wave 2's spawn.
        ticks(test, 120);
        assertEquals(1, wave(test, 1).size());
        assertTrue(test.output.contains("[bossbar Dev] ~ 'Ambush Raid - Wave 2/2: Brutes - 1 remaining' 100% red"));
        assertTrue(test.output.contains("[bossbar Dev] + 'Captain' 100% red"), "a raid mob has its lifecycle boss bar");
        assertTrue(!shown(test, "[sound Dev] minecraft:entity.player.levelup"));
        kill(test, wave(test, 1));
        // 80 ticks after wave 2 dies: victory bar at 0%, the challenge sound, then the completion
        // sound and zombie.
        ticks(test, 80);
        assertTrue(test.output.contains("[bossbar Dev] ~ 'Ambush Raid - Victory' 0% red"));
        assertTrue(shown(test, "[sound Dev] minecraft:ui.toast.challenge_complete"));
        assertTrue(shown(test, "[sound Dev] minecraft:entity.player.levelup"));
        assertTrue(shown(test, "[+entity] minecraft:zombie"));
        // A further 120 ticks remove the victory bar.
        ticks(test, 120);
        assertTrue(test.output.contains("[bossbar Dev] - Ambush Raid - Victory"));
        test.stop();
    }

    @Test
    void waveThatSpawnsNothingIsRetriedThriceThenAborted() throws IOException {
        // Water placement for the scouts finds no spot, so wave 1 spawns nothing.
        DatapackLoadTest.write(world, "t/ambushes/raid.json", RAID.replace("\"count\": 2", "\"count\": 2, \"placement\": \"water\""));
        TestServer test = new TestServer(world);
        ticks(test, 40);
        for (int retry = 1; retry <= 3; retry++) {
            // The retry counter lives in the raid's scheduled JSON action under
            // _raid_spawn_retries; it reads 1 at tick 40 and grows by one every further 40 ticks.
            JsonObject raid = AmbushScheduleState.get(test.server).entries().get(0).action;
            assertEquals(retry, raid.get("_raid_spawn_retries").getAsInt());
            ticks(test, 40);
        }
        // After the third retry the raid's entry is gone, its bar removed and no mob of either
        // wave stands.
        assertTrue(AmbushScheduleState.get(test.server).entries().isEmpty(), "aborted");
        assertTrue(test.output.contains("[bossbar Dev] - Ambush Raid - Wave 1/2: Scouts"));
        assertTrue(wave(test, 0).isEmpty() && wave(test, 1).isEmpty());
        test.stop();
    }

    @Test
    void vanillaRaidWaveStrikesOncePerRaid() throws IOException {
        // Chance 1.0 per wave with at most one strike per raid, so only wave 1 should be
        // reinforced.
        DatapackLoadTest.write(world, "t/ambushes/reinforce.json", """
                {"trigger": {"type": "vanilla_raid_wave", "chance_per_wave": 1.0, "maximum_per_raid": 1},
                 "wave": {"radius": 10, "minimum_radius": 4, "groups": [{"entity": "minecraft:vindicator", "count": 2}]}}""");
        TestServer test = new TestServer(world);
        test.run("/startraid Dev");
        ticks(test, 25);
        // Searches within 64 blocks around Dev.
        List<Raider> raiders = test.server.overworld().getEntitiesOfClass(Raider.class, test.dev.getBoundingBox().inflate(64));
        assertEquals(2, raiders.stream().filter(r -> r.getCurrentRaid() != null && r.getWave() == 1).count());
        assertEquals(2, raiders.stream().filter(r -> r.getTags().contains("ambush_owned")).count(), "wave 1 is reinforced");
        // Only raiders with a current raid are killed, so the owned reinforcements from wave 1 can
        // remain.
        kill(test, raiders.stream().filter(r -> r.getCurrentRaid() != null).toList());
        ticks(test, 25);
        raiders = test.server.overworld().getEntitiesOfClass(Raider.class, test.dev.getBoundingBox().inflate(64));
        assertEquals(2, raiders.stream().filter(r -> r.getCurrentRaid() != null && r.getWave() == 2).count());
        // An unchanged count of two owned raiders shows wave 2 got no reinforcements.
        assertEquals(2, raiders.stream().filter(r -> r.getTags().contains("ambush_owned")).count(), "wave 2 is not");
        test.stop();
    }
}
