/*
 * Runs invasion sessions on a real TestServer and checks them through the output lines it records,
 * the session state, and the living tagged invaders. Each test writes a server config and datapack
 * JSON into a fresh temporary world, starts the server, makes Dev an operator, then drives
 * sessions with "as <player>" commands and advances time by calling tickServer directly. Waves are
 * found by polling for living invasion entities and are usually killed at once, so that clearing,
 * victory and rewards follow within a few dozen ticks. One test calls the wave director's pool and
 * choose methods directly on a loaded profile.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvasionTest {
    /**
     * An ambush whose trigger chance is 0.0, so it never fires by itself and only spawns its two
     * zombies when an invasion chooses it; tests build variants from it with String.replace.
     */
    private static final String PAIR = """
            {"trigger": {"chance": {"base": 0.0}}, "wave": {"groups": [{"entity": "minecraft:zombie", "count": 2}]}}""";
    /**
     * Lives objective with 2 lives per player and a 40-tick respawn grace, three waves, a budget
     * of 100 and one pool entry costing 10. Tests patch it by replacing exact substrings such as
     * the telegraph_ticks key, so its spacing must keep matching those targets.
     */
    private static final String PROFILE = """
            {"objective": {"type": "lives", "lives_per_player": 2, "respawn_grace_ticks": 40, "count_non_combat_deaths": true},
             "waves": {"count": 3, "telegraph_ticks": 20, "retry_ticks": 20, "spawn_distance": 24},
             "budget": {"base": 100}, "pool": [{"ambush": "t:pair", "cost": 10, "max_per_wave": 8}]}""";

    @TempDir
    Path world;

    /**
     * The config and datapack files are all written before the TestServer is constructed; files
     * holds path and content pairs, so an odd count throws on files[i + 1].
     */
    private TestServer start(Path at, String config, String... files) throws IOException {
        Files.createDirectories(at.resolve("serverconfig"));
        Files.writeString(at.resolve("serverconfig/ambush-server.toml"), config);
        for (int i = 0; i < files.length; i += 2) DatapackLoadTest.write(at, files[i], files[i + 1]);
        TestServer test = new TestServer(at);
        // Dev must be an operator for starts to succeed, as the refused start by Alex in the first
        // test shows.
        test.run("/op Dev");
        return test;
    }

    /**
     * Joining with newlines lets an assertion match lines that must come in a fixed sequence, such
     * as a chat line directly followed by its sound line.
     */
    private static String shown(TestServer test) {
        return String.join("\n", test.output);
    }

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    private static List<Entity> invaders(TestServer test) {
        List<Entity> found = new ArrayList<>();
        // Dead entities are skipped, so mobs already killed no longer count.
        for (Entity entity : test.server.overworld().getAllEntities()) if (entity.isAlive() && AmbushInvasionState.isInvasionEntity(entity)) found.add(entity);
        return found;
    }

    /** Ticks until the next wave stands (killed at once, before it reaches anyone, when asked). */
    private static List<Entity> awaitWave(TestServer test, boolean kill) {
        // Polls for at most 600 ticks and stops on the first tick any invader is alive; if none
        // come it returns an empty list instead of failing, leaving the callers' size checks to
        // catch it.
        for (int i = 0; i < 600 && invaders(test).isEmpty(); i++) test.server.tickServer();
        List<Entity> wave = invaders(test);
        // 1000 damage as a player attack by Dev kills each mob outright and credits Dev; the list
        // returned is the one taken before the kill, so its size is the wave's size.
        if (kill) for (Entity mob : wave) mob.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
        return wave;
    }

    @Test
    void aTwoWaveGroundDefenseRunsThroughTheCommands() throws IOException {
        TestServer test = start(world, "");
        test.run("login Alex");
        // The trailing 2 sets the session to two waves, as the later status line wave=1/2 shows.
        test.run("as Alex /ambush invasion start ambush:ground_defense 2");
        assertTrue(AmbushInvasionState.get(test.server).sessions().isEmpty(), "a non-operator's start is refused");
        test.run("as Dev /ambush invasion start ambush:nope");
        test.run("as Dev /ambush invasion start ambush:ground_defense 2");
        // Alex joins Dev's session, which is why later status lines show two lives entries, [3,
        // 3].
        test.run("as Alex /ambush invasion join");
        // Alex has joined but neither owns the session nor is an operator, so the stop is refused
        // and the session keeps running.
        test.run("as Alex /ambush invasion stop");
        assertTrue(shown(test).contains("[to Dev] Unknown invasion profile: ambush:nope"));
        assertTrue(shown(test).contains("[to Dev] Wave 1 approaching!\n[sound Dev] minecraft:event.raid.horn"));
        assertTrue(shown(test).contains("[to Alex] Only the current invasion owner or an administrator can stop it."));

        assertEquals(4, awaitWave(test, false).size(), "two zombie pairs: max_per_wave 2, and the skeletons wait for wave 2");
        assertTrue(shown(test).contains("[bossbar Alex] + 'Invasion 1/2 | telegraph' 0% red"));
        test.run("as Alex /ambush invasion status");
        assertTrue(shown(test).contains("[to Alex] ambush:ground_defense wave=1/2 phase=FIGHT site=1,-60,1 lives=[3, 3] kills=0 unresolved ground enemies=4"));
        // Each kill is credited to Dev; the next status counts kills=4, one per mob of the wave.
        for (Entity mob : invaders(test)) mob.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
        ticks(test, 20);
        test.run("as Dev /ambush invasion status");
        assertTrue(shown(test).contains("[to Dev] Wave cleared."));
        assertTrue(shown(test).contains("wave=1/2 phase=INTERMISSION site=1,-60,1 lives=[3, 3] kills=4"));

        // With both participants ready the intermission is cut short, so wave 2's announcement
        // appears within the next 20 ticks.
        test.run("as Dev /ambush invasion ready");
        test.run("as Alex /ambush invasion ready");
        ticks(test, 20);
        assertTrue(shown(test).contains("[to Alex] Wave 2 approaching!"), "ready skips the intermission");
        assertEquals(6, awaitWave(test, true).size());
        // 40 ticks after wave 2 dies are enough for victory and the reward handout.
        ticks(test, 40);
        assertTrue(shown(test).contains("[to Dev] Victory! All waves defeated!"));
        // Each participant's reward is checked by a different item: 8 emeralds for Dev and 8 bread
        // for Alex.
        assertEquals(8, test.dev.getInventory().countItem(Items.EMERALD));
        assertEquals(8, test.server.getPlayerList().getPlayerByName("Alex").getInventory().countItem(Items.BREAD));

        test.run("as Dev /ambush invasion start ambush:ground_defense 2");
        awaitWave(test, false);
        test.run("/ambush clear");
        assertTrue(shown(test).contains("[to Dev] Invasion ended. Stopped by /ambush clear."));
        assertTrue(invaders(test).isEmpty() && AmbushInvasionState.get(test.server).sessions().isEmpty());
        test.stop();
    }

    @Test
    void theShipProfileStartedAtGameTimeZeroLeavesItsObjectivePhase() throws IOException {
        TestServer test = start(world, "");
        // With no profile argument the session that starts has five waves, as wave=1/5 shows; from
        // game time zero, 41 ticks must carry it from its objective phase into wave 1's telegraph.
        test.run("as Dev /ambush invasion start");
        ticks(test, 41);
        test.run("as Dev /ambush invasion status");
        assertTrue(shown(test).contains("wave=1/5 phase=TELEGRAPH"), shown(test));
        test.stop();
    }

    @Test
    void aWonDefenseLeavesTheBalloonWithThePlayer() throws IOException {
        // The pair variant gains the piglin default faction; the guard profile defends a structure
        // built by the invasion_objective ambush over one wave whose budget buys exactly one pair.
        TestServer test = start(world, "", "t/ambushes/pair.json", PAIR.replace("{\"trigger\"", "{\"default_faction\": \"ambush:piglin\", \"trigger\""),
                "t/ambush_invasions/guard.json", """
                {"objective": {"type": "defend_structure", "ambush": "ambush:invasion_objective"}, "waves": {"count": 1, "telegraph_ticks": 20},
                 "budget": {"base": 10}, "pool": [{"ambush": "t:pair", "cost": 10}]}""");
        test.run("as Dev /ambush invasion start t:guard");
        // iterator().next() expects the one session just started; objectiveId is a UUID string,
        // used below to look the structure up in the ship journal.
        String balloon = AmbushInvasionState.get(test.server).sessions().iterator().next().objectiveId;
        awaitWave(test, true);
        ticks(test, 60);
        assertTrue(shown(test).contains("[to Dev] Victory! All waves defeated!"), shown(test));
        ShipRecord kept = ShipOperationJournal.get(test.server).get(java.util.UUID.fromString(balloon));
        assertTrue(kept != null && kept.captured && !kept.cleanupRequested, "the balloon stays, captured");
        test.stop();
    }

    @Test
    void theLivesObjectiveEndsTheSessionAfterTheGrace() throws IOException {
        // A 400-tick telegraph keeps any wave from spawning during the test, so only Dev's deaths
        // act on the lives objective.
        TestServer test = start(world, "", "t/ambushes/pair.json", PAIR, "t/ambush_invasions/hold.json", PROFILE.replace("\"telegraph_ticks\": 20", "\"telegraph_ticks\": 400"));
        test.run("as Dev /ambush invasion start t:hold");
        // The tag is read while the session is running, since an ended session leaves sessions().
        String tag = AmbushInvasionState.get(test.server).sessions().iterator().next().tag();
        // Trace with 2 lives: the first kill leaves 1, the second lands inside the 40-tick grace
        // and costs nothing; after 60 more ticks the third kill takes the last life and ends the
        // session.
        test.run("/kill Dev");
        test.run("/kill Dev");
        assertTrue(shown(test).contains("[to Dev] Dev: 1 lives remaining."));
        assertFalse(shown(test).contains("Dev: 0 lives"), "the respawn grace spares the defender");
        ticks(test, 60);
        test.run("/kill Dev");
        assertTrue(shown(test).contains("[to Dev] Dev: 0 lives remaining.\n[to Dev] Invasion ended. The defenders ran out of lives."));
        Entity straggler = EntityType.ZOMBIE.create(test.server.overworld());
        straggler.addTag(tag);
        // The straggler carries the ended session's tag, and the world must refuse to add it.
        assertFalse(test.server.overworld().addFreshEntity(straggler), "an ended invasion's mob is kept out");
        test.stop();
    }

    @Test
    void theBudgetChoosesWithinMaxPerWave() throws IOException {
        TestServer test = start(world, "", "t/ambushes/pair.json", PAIR, "t/ambushes/late.json", PAIR.replace("zombie", "husk"),
                "t/ambushes/noisy.json", PAIR.replace("}]}}", "}]}, \"actions\": [{\"type\": \"sound\", \"sound\": \"minecraft:event.raid.horn\"}]}"),
                "t/ambush_invasions/hold.json", PROFILE.replace("\"max_per_wave\": 8}", "\"max_per_wave\": 2}, {\"ambush\": \"t:late\", \"cost\": 10, \"min_wave\": 3},"
                        + " {\"ambush\": \"t:noisy\", \"cost\": 1}"));
        // The patched pool lists pair (max 2 per wave), late (the husk variant, from wave 3) and
        // noisy (cost 1, with an extra sound action).
        InvasionProfile profile = AmbushRuntime.invasionProfiles().get("t:hold");
        List<InvasionDirector.Candidate> pool = InvasionDirector.pool(profile, AmbushRuntime.registry(), AmbushRuntime.factions());
        // Only noisy is dropped by pool, and its sole difference from pair is the sound action.
        assertEquals(List.of("t:pair", "t:late"), pool.stream().map(c -> c.definition().id()).toList(), "a non-ship action is not invasion-safe");
        // Wave 1, budget 100: pair stops at two by max_per_wave although the budget fits ten, and
        // late waits for wave 3; the supplier fixed at 0.5 makes each choice repeatable.
        assertEquals(List.of("t:pair", "t:pair"), ids(InvasionDirector.choose(pool, profile, 1, 100, 8, AmbushRuntime.factions(), () -> 0.5)));
        // Budget 15 fits one cost-10 pair; a second would need 20.
        assertEquals(List.of("t:pair"), ids(InvasionDirector.choose(pool, profile, 1, 15, 8, AmbushRuntime.factions(), () -> 0.5)));
        // At wave 3 late becomes eligible; the result has four picks, two of them late.
        List<String> third = ids(InvasionDirector.choose(pool, profile, 3, 100, 8, AmbushRuntime.factions(), () -> 0.5));
        assertEquals(4, third.size());
        assertEquals(2, third.stream().filter("t:late"::equals).count());
        test.stop();
    }

    private static List<String> ids(List<InvasionDirector.Candidate> chosen) {
        return chosen.stream().map(c -> c.definition().id()).toList();
    }

    @Test
    void theInvasionConfigCapsSessionsDefinitionsAndLiveMobs() throws IOException {
        // Each server gets its own subdirectory, so the second server does not reopen the first
        // one's world.
        TestServer test = start(world.resolve("a"), "[invasion]\ninvasionMaxDefinitionsPerWave = 2\n", "t/ambushes/pair.json", PAIR, "t/ambush_invasions/hold.json", PROFILE);
        test.run("login Alex");
        // Alex is made an operator so that the refusal of Alex's start comes from the session
        // limit and not from permission.
        test.run("/op Alex");
        test.run("as Dev /ambush invasion start t:hold");
        test.run("as Alex /ambush invasion start t:hold");
        assertTrue(shown(test).contains("[to Alex] The invasion session limit is reached."));
        // The cap of two definitions gives two pairs, four mobs, although budget 100 would buy
        // ten.
        assertEquals(4, awaitWave(test, false).size(), "two definitions of the budget's ten");
        test.stop();
        test = start(world.resolve("b"), "[invasion]\ninvasionMaxLiveEntities = 3\n", "t/ambushes/pair.json", PAIR, "t/ambush_invasions/hold.json", PROFILE);
        test.run("as Dev /ambush invasion start t:hold");
        // With at most three live mobs only one pair of two stands, since a second pair would make
        // four.
        assertEquals(2, awaitWave(test, false).size(), "a second pair would pass three live mobs");
        test.stop();
    }
}
