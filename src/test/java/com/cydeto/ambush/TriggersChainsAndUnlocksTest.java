/*
 * Integration tests that write ambush definitions into a temporary world, boot the server through
 * TestServer, and drive it with console lines and single ticks. Each ambush is judged by how many
 * entities of its mob type tagged ambush_owned exist afterwards. start writes the datapack files
 * before the server is built, ticks advances it, kill slays an untagged mob as Dev, and owned
 * counts a dimension's tagged mobs. Within each test every definition with a wave uses its own mob
 * type, so one type's count stands for one ambush. The schedule test stops the server and builds a
 * new one on the same directory to check what persists.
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
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TriggersChainsAndUnlocksTest {
    @TempDir
    Path world;

    /** A definition that always rolls, in its own cooldown group, whose wave is two mobs of the given type. */
    private static String definition(String trigger, String mob, String extra) {
        // The cooldown group is named after the mob, and extra gets its trailing comma only when
        // it is not empty. An empty extra puts "wave" straight after the cooldown group's comma,
        // so a definition with no extra keys still forms valid JSON.
        return "{\"trigger\": {\"type\": \"" + trigger + "\", \"check_every_ticks\": 20, \"cooldown_ticks\": 6000, \"chance\": {\"base\": 1.0}},"
                + " \"cooldown_group\": \"" + mob + "\", " + extra + (extra.isEmpty() ? "" : ", ")
                + "\"wave\": {\"radius\": 10, \"minimum_radius\": 4, \"groups\": [{\"entity\": \"minecraft:" + mob + "\", \"count\": 2}]}}";
    }

    /**
     * The dimension is looked up again on the server by its key. An entity counts only if it has
     * the ambush_owned tag and its type string equals "minecraft:" plus the name, so mobs summoned
     * by kill are never included.
     */
    private static List<Entity> owned(TestServer test, Level dimension, String type) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : test.server.getLevel(dimension.dimension()).getAllEntities())
            if (entity.getTags().contains("ambush_owned") && entity.getType().toString().equals("minecraft:" + type)) found.add(entity);
        return found;
    }

    private static List<Entity> owned(TestServer test, String type) {
        return owned(test, test.server.overworld(), type);
    }

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    /**
     * Arguments alternate path and content, so an odd count makes files[i + 1] throw. The files
     * are written before TestServer boots, and Dev is made invulnerable before any tick runs.
     */
    private TestServer start(String... files) throws IOException {
        for (int i = 0; i < files.length; i += 2) DatapackLoadTest.write(world, files[i], files[i + 1]);
        TestServer test = new TestServer(world);
        test.dev.setInvulnerable(true);
        return test;
    }

    /** Summons a mob by Dev and has Dev kill it. */
    private static void kill(TestServer test, String type) {
        // Every live, untagged mob of the type is hit with 1000 damage credited to Dev, not only
        // the one just summoned. Ambush mobs are skipped, so killing a husk in the portal test
        // leaves the two ambush husks standing. The kill happens within the call, without a tick.
        test.run("/summon minecraft:" + type + " 3 -60 3");
        for (Entity entity : test.server.overworld().getAllEntities())
            if (entity.isAlive() && !entity.getTags().contains("ambush_owned") && entity.getType().toString().equals("minecraft:" + type))
                entity.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
    }

    @Test
    void eachTriggerStrikesAsTheServerFiresIt() throws IOException {
        TestServer test = start(
                "t/ambushes/portal.json", definition("portal", "husk", "\"conditions\": {\"dimensions\": [\"minecraft:overworld\"]}"),
                "t/ambushes/kills.json", definition("kill", "pillager", "\"kill_count\": 3, \"kill_entity\": \"minecraft:zombie\""),
                "t/ambushes/village.json", "{\"format\": \"easy\", \"preset\": \"village\", \"chance\": 100, \"check_every_seconds\": 1, \"spawn_near_player\": true,"
                        + " \"mobs\": [{\"entity\": \"minecraft:skeleton\", \"count\": 2, \"avoid_line_of_sight\": false}]}",
                "t/ambushes/diamond.json", definition("block_active", "vindicator", "\"conditions\": {\"active_blocks\": [\"minecraft:diamond_block\"]}"));
        ticks(test, 40);
        // Each travel fires the portal trigger. In the nether, the overworld-only condition blocks
        // it. Back in the overworld, two husks are counted with no tick in between, so the strike
        // happens during the travel itself.
        test.run("as Dev travel the_nether");
        ticks(test, 1);
        assertTrue(owned(test, test.server.getLevel(Level.NETHER), "husk").isEmpty(), "the portal definition is for the overworld only");
        test.run("as Dev travel overworld");
        assertEquals(2, owned(test, "husk").size(), "back through the portal it strikes");

        // Only zombies count toward kill_count 3, so the husk in between adds nothing. After the
        // third zombie, two pillagers exist without any tick, so the kill trigger strikes during
        // the kill.
        kill(test, "zombie");
        kill(test, "husk");
        kill(test, "zombie");
        assertTrue(owned(test, "pillager").isEmpty(), "two zombies are not yet three");
        kill(test, "zombie");
        assertEquals(2, owned(test, "pillager").size(), "the third zombie strikes");

        assertTrue(owned(test, "skeleton").isEmpty() && owned(test, "vindicator").isEmpty(), "no village, no diamond block yet");
        // Dev stands at 120, 120, inside the village placed at 100, 100, and 40 ticks cover the
        // one-second checks. The diamond block later goes 8 blocks east of Dev, inside the wave
        // radius of 10, and the following 20 ticks give one check period.
        test.run("/place structure minecraft:village_plains 100 -60 100");
        test.run("/tp Dev 120 -60 120");
        ticks(test, 40);
        assertEquals(2, owned(test, "skeleton").size(), "inside the village it strikes");
        assertTrue(owned(test, "vindicator").isEmpty());
        test.run("/setblock 128 -60 120 minecraft:diamond_block");
        ticks(test, 20);
        assertEquals(2, owned(test, "vindicator").size(), "the diamond block within the wave radius strikes");
        test.stop();
    }

    @Test
    void failureEventsAndInlineAmbushesChainAnotherAmbush() throws IOException {
        // reinforcements uses the portal trigger and no travel happens here, so its pillagers can
        // only come from failing's failure action. nested has no wave of its own, and its inline
        // group gives no count, which yields the single witch asserted below.
        TestServer test = start(
                "t/ambushes/failing.json", definition("interval", "zombie",
                        "\"failure_events\": {\"timeout_ticks\": 40, \"actions\": [{\"type\": \"ambush\", \"ambush\": \"t:reinforcements\"}]}"),
                "t/ambushes/reinforcements.json", definition("portal", "pillager", ""),
                "t/ambushes/nested.json", "{\"trigger\": {\"check_every_ticks\": 20, \"cooldown_ticks\": 6000, \"chance\": {\"base\": 1.0}}, \"cooldown_group\": \"nested\","
                        + " \"actions\": [{\"type\": \"inline_ambush\", \"definition\": {\"wave\": {\"radius\": 10, \"minimum_radius\": 4,"
                        + " \"groups\": [{\"entity\": \"minecraft:witch\"}]}}}]}");
        ticks(test, 41);
        assertEquals(2, owned(test, "zombie").size());
        assertEquals(1, owned(test, "witch").size(), "the inline definition's wave came");
        assertTrue(owned(test, "pillager").isEmpty());
        // Another 40 ticks let failing's 40-tick timeout pass, and only then do the chained
        // pillagers appear.
        ticks(test, 40);
        assertEquals(2, owned(test, "pillager").size(), "the failed encounter chains its reinforcements");
        test.stop();
    }

    @Test
    void delayedActionsWaitInALimitedScheduleThatSurvivesARestart() throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        // The config caps scheduled actions at two per owner and three overall. All three of
        // delayed's actions name t:target, a portal ambush that can only arrive through them.
        Files.writeString(world.resolve("serverconfig/ambush-server.toml"), "[safety]\nmaxScheduledActionsPerOwner = 2\nmaxScheduledActionsGlobal = 3\n");
        String later = "{\"type\": \"ambush\", \"ambush\": \"t:target\", \"after_ticks\": 100}";
        TestServer test = start("t/ambushes/target.json", definition("portal", "husk", ""),
                "t/ambushes/delayed.json", "{\"trigger\": {\"check_every_ticks\": 20, \"cooldown_ticks\": 6000, \"chance\": {\"base\": 1.0}},"
                        + " \"actions\": [" + later + ", " + later.replace("100", "200") + ", " + later.replace("100", "300") + "]}");
        ticks(test, 21);
        AmbushScheduleState schedule = AmbushScheduleState.get(test.server);
        assertEquals(2, schedule.countForOwner(test.dev.getUUID()), "the owner's limit drops the third");
        UUID other = UUID.randomUUID();
        // After Dev's two entries, one more from another owner reaches the global cap of three, so
        // the next add returns false. Its large last argument keeps that entry in the schedule to
        // the end, as the final assertion shows.
        assertTrue(schedule.add(other, new JsonObject(), Vec3.ZERO, 1_000_000));
        assertFalse(schedule.add(other, new JsonObject(), Vec3.ZERO, 1_000_000), "the global limit");
        ticks(test, 60);
        test.stop();

        // The new server is built directly, since the datapack files are already in the world
        // directory. Ticks run before the stop: 21 + 60 = 81. After 38 more the count is 119,
        // still short of tick 120, and two more reach 121. So the schedule's clock carries on
        // across the restart.
        test = new TestServer(world);
        ticks(test, 38);
        assertTrue(owned(test, "husk").isEmpty(), "not due before tick 120");
        ticks(test, 2);
        assertEquals(2, owned(test, "husk").size(), "the first delayed ambush runs 100 ticks after the strike, across the restart");
        // 100 more ticks reach the 200-tick action, adding two husks. The 300-tick one was dropped
        // by the owner cap, and Dev's fired entries leave the schedule.
        ticks(test, 100);
        assertEquals(4, owned(test, "husk").size());
        assertEquals(1, AmbushScheduleState.get(test.server).entries().size(), "only the other owner's entry is left");
        test.stop();
    }

    @Test
    void unlockProgressFromResidenceKillsAndBlockBreaks() throws IOException {
        TestServer test = start(
                "t/ambushes/resident.json", definition("interval", "pillager",
                        "\"unlock\": {\"progress\": {\"event\": \"biome_time\", \"duration_ticks\": 100, \"conditions\": {\"biomes\": [\"minecraft:nether_wastes\"]}}}"),
                "t/ambushes/hunter.json", definition("interval", "skeleton",
                        "\"unlock\": {\"progress\": {\"event\": \"kill\", \"entity\": \"minecraft:spider\", \"count\": 2}}"),
                "t/ambushes/miner.json", definition("interval", "zombie",
                        "\"unlock\": {\"progress\": {\"event\": \"mine_block\", \"block\": \"minecraft:stone\", \"count\": 5}}"),
                "t/ambushes/tracker.json", definition("interval", "witch", "\"unlock\": {\"progress\": {\"event\": \"kill\","
                        + " \"entities\": [\"minecraft:spider\", \"minecraft:husk\"], \"require_each_entity\": true, \"time_window_ticks\": 2400}}"));
        ServerLevel nether = test.server.getLevel(Level.NETHER);
        // 20 ticks pass in the overworld first, and the nether pillagers are then looked up in
        // that level. After 80 nether ticks nothing strikes; 40 more carry the stay past 100 and
        // through a check.
        ticks(test, 20);
        test.run("as Dev travel the_nether");
        ticks(test, 80);
        assertTrue(owned(test, nether, "pillager").isEmpty(), "80 ticks in the nether are not yet 100");
        ticks(test, 40);
        assertEquals(2, owned(test, nether, "pillager").size(), "after 100 ticks in the nether it strikes");
        test.run("as Dev travel overworld");

        // hunter needs two spider kills, and tracker needs a spider and a husk within 2400 ticks.
        // The second spider unlocks hunter but, being the same kind, leaves tracker locked until
        // the husk dies.
        kill(test, "spider");
        ticks(test, 40);
        assertTrue(owned(test, "skeleton").isEmpty());
        kill(test, "spider");
        assertFalse(AmbushState.get(test.server).unlockedAt(test.dev.getUUID()).containsKey("t:tracker"), "a second spider is not a second kind");
        ticks(test, 20);
        assertEquals(2, owned(test, "skeleton").size(), "the second spider unlocks it");
        kill(test, "husk");
        ticks(test, 20);
        assertEquals(2, owned(test, "witch").size(), "spider and husk within the window unlock it");

        // The fill lays five stones from x 2 to 6. Breaking x 2 to 5 gives four, short of count 5,
        // and breaking x 6 makes the fifth.
        test.run("/fill 2 -60 2 6 -60 2 minecraft:stone");
        for (int x = 2; x <= 5; x++) test.run("as Dev break " + x + " -60 2");
        ticks(test, 40);
        assertTrue(owned(test, "zombie").isEmpty(), "four stones are not five");
        test.run("as Dev break 6 -60 2");
        ticks(test, 20);
        assertEquals(2, owned(test, "zombie").size(), "the fifth stone unlocks it");
        test.stop();
    }
}
