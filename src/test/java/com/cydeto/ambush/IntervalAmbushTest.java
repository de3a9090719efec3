/*
 * Tests interval-triggered ambushes built from one night-wave definition, altered by string
 * replacement into variants with other gates, weights, cooldown groups and placements. start
 * writes the path and content pairs into the datapack, starts the server and ops Dev. owned finds
 * every overworld entity tagged ambush_owned, which serves as the record of what struck. The tests
 * tick the server in fixed steps and compare the owned set before and after, so a cooldown shows
 * as no new owned entity.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntervalAmbushTest {
    /**
     * Checks every 20 ticks with a cooldown of 600 and a certain roll, spawning 3 zombies in the
     * t:guard armor set and 2 skeletons, five mobs in all. Defeat grants regeneration, and after
     * 400 ticks a failure command gives Dev a diamond. Variants replace exact substrings of this
     * text, so any edit must keep those substrings intact.
     */
    private static final String NIGHT_WAVE = """
            {"trigger": {"check_every_ticks": 20, "cooldown_ticks": 600, "chance": {"base": 1.0}},
             "conditions": {"time": "night", "dimensions": ["minecraft:overworld"]},
             "wave": {"radius": 16, "minimum_radius": 6, "groups": [
               {"entity": "minecraft:zombie", "count": 3, "equipment": {"set": "t:guard"}},
               {"entity": "minecraft:skeleton", "count": 2}]},
             "success_events": {"rewards": [{"type": "effect", "effect": "minecraft:regeneration", "duration_ticks": 200}]},
             "failure_events": {"timeout_ticks": 400, "actions": [{"type": "command", "command": "give {player} minecraft:diamond"}]}}""";

    @TempDir
    Path world;

    private static List<Entity> owned(TestServer test) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : test.server.overworld().getAllEntities()) if (entity.getTags().contains("ambush_owned")) found.add(entity);
        return found;
    }

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    private TestServer start(String... files) throws IOException {
        // The array alternates path and content, so its length must be even.
        for (int i = 0; i < files.length; i += 2) DatapackLoadTest.write(world, files[i], files[i + 1]);
        TestServer test = new TestServer(world);
        test.run("/op Dev");
        return test;
    }

    @Test
    void nightWaveStrikesOnceWithinItsRadiiAndItsDefeatPaysTheReward() throws IOException {
        // The nether-only copy must add nothing in the overworld, so five mobs means only the
        // night wave struck.
        TestServer test = start("t/ambushes/night.json", NIGHT_WAVE, "t/ambush_armor_sets/guard.json", "{\"head\": \"minecraft:iron_helmet\"}",
                "t/ambushes/nether_only.json", NIGHT_WAVE.replace("minecraft:overworld", "minecraft:the_nether"));
        ticks(test, 200);
        assertTrue(owned(test).isEmpty(), "nothing strikes by day");
        test.run("/time set night");
        ticks(test, 20);
        List<Entity> wave = owned(test);
        assertEquals(5, wave.size());
        for (Entity mob : wave) {
            double distance = Math.sqrt(Math.pow(mob.getX() - test.dev.getX(), 2) + Math.pow(mob.getZ() - test.dev.getZ(), 2));
            // Horizontal distance only, with one block of slack around the minimum radius of 6 and
            // the radius of 16.
            assertTrue(distance >= 5 && distance <= 17, "distance " + distance);
            assertTrue(mob.getTags().contains("ambush_owner_" + test.dev.getUUID()));
            assertEquals(test.dev, ((Mob) mob).getTarget());
        }
        assertEquals(3, wave.stream().filter(m -> ((Mob) m).getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET)).count());
        ticks(test, 100);
        // 100 ticks is well within the 600-tick cooldown, so every owned entity must still be one
        // of the first wave.
        assertTrue(wave.containsAll(owned(test)), "the cooldown holds the second wave back");
        for (Entity mob : owned(test)) mob.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
        // One tick after every mob dies, the success reward applies.
        ticks(test, 1);
        assertTrue(test.dev.hasEffect(MobEffects.REGENERATION));
        test.stop();
    }

    @Test
    void eachGateHoldsTheWaveBack() throws IOException {
        String always = NIGHT_WAVE.replace("\"time\": \"night\", ", "");
        // The three variants need, in turn, a height from 100 to 320, five mined stone, and rain.
        TestServer test = start("t/ambushes/high.json", always.replace("\"dimensions\"", "\"height\": {\"min\": 100, \"max\": 320}, \"dimensions\""),
                "t/ambushes/locked.json", always.replace("\"trigger\"", "\"unlock\": {\"progress\": {\"event\": \"mine_block\", \"block\": \"minecraft:stone\", \"count\": 5}}, \"trigger\""),
                "t/ambushes/rainy.json", always.replace("\"dimensions\"", "\"weather\": \"rain\", \"dimensions\""));
        ticks(test, 40);
        assertTrue(owned(test).isEmpty(), "height, unlock and weather hold");
        test.run("/weather rain");
        // Rain now meets the rainy gate, but peaceful difficulty still holds it.
        test.run("/difficulty peaceful");
        ticks(test, 40);
        assertTrue(owned(test).isEmpty(), "peaceful holds");
        test.run("/difficulty normal");
        AmbushState.get(test.server).setAmbushSpawning("t:rainy", false);
        ticks(test, 40);
        assertTrue(owned(test).isEmpty(), "the per-id switch holds");
        AmbushState.get(test.server).setAmbushSpawning("t:rainy", true);
        // Only the rainy variant can strike; the other two stay gated, so five mobs come from it
        // alone.
        ticks(test, 20);
        assertEquals(5, owned(test).size(), "in the rain it strikes");
        test.stop();
    }

    @Test
    void rollPickCooldownPlacementAndFailure() throws IOException {
        // heavy and weightless share the "shared" group, and weightless has weight 0. builds uses
        // a build-up chance from 0 rising by 1.0 per failure in its own group. drowned checks
        // every 30 ticks and holds only a drowned placed in water.
        String wave = NIGHT_WAVE.replace("\"time\": \"night\", ", "");
        TestServer test = start(
                "t/ambushes/heavy.json", wave.replace("\"trigger\"", "\"cooldown_group\": \"shared\", \"trigger\""),
                "t/ambushes/weightless.json", wave.replace("\"trigger\"", "\"cooldown_group\": \"shared\", \"weight\": 0, \"trigger\"")
                        .replace("minecraft:zombie", "minecraft:husk"),
                "t/ambushes/builds.json", wave.replace("{\"base\": 1.0}", "{\"mode\": \"build_up\", \"base\": 0.0, \"increase_on_failure\": 1.0, \"max\": 1.0}")
                        .replace("\"trigger\"", "\"cooldown_group\": \"own\", \"trigger\"").replace("minecraft:zombie", "minecraft:pillager"),
                "t/ambushes/drowned.json", wave.replace("\"trigger\"", "\"cooldown_group\": \"wet\", \"trigger\"").replace("\"check_every_ticks\": 20", "\"check_every_ticks\": 30")
                        .replace("{\"entity\": \"minecraft:skeleton\", \"count\": 2}", "{\"entity\": \"minecraft:drowned\", \"placement\": \"water\"}")
                        .replace("{\"entity\": \"minecraft:zombie\", \"count\": 3, \"equipment\": {\"set\": \"t:guard\"}},", ""));
        ticks(test, 20);
        AmbushState state = AmbushState.get(test.server);
        // At the first check the build-up chance is still 0, so its roll fails and one failure is
        // recorded.
        assertEquals(1, state.chanceFailures(test.dev.getUUID()).get("t:builds"), "a build-up roll fails first");
        assertTrue(owned(test).stream().noneMatch(e -> e.getType().toString().equals("minecraft:husk")), "a zero weight is never picked");
        ticks(test, 20);
        // After one failure the chance is 0 + 1.0, capped at the maximum of 1.0, so the second
        // check strikes.
        assertTrue(owned(test).stream().anyMatch(e -> e.getType().toString().equals("minecraft:pillager")), "then the built-up chance strikes");
        assertFalse(state.chanceFailures(test.dev.getUUID()).containsKey("t:builds"), "success resets the failures");
        List<Entity> first = owned(test);
        // heavy and builds are on their 600-tick cooldowns, and weightless is held by the shared
        // group.
        ticks(test, 100);
        assertTrue(first.containsAll(owned(test)), "one cooldown group holds both of its definitions");
        // Tick 440 in all, past the 400-tick timeout of the first strike at tick 20, so the
        // failure command has run; the drowned never found water.
        ticks(test, 300);
        assertTrue(test.dev.getInventory().countItem(Items.DIAMOND) > 0, "the timed-out encounter runs its failure command");
        assertTrue(owned(test).stream().noneMatch(e -> e.getType().toString().equals("minecraft:drowned")), "no water spot on dry land");
        test.stop();
    }
}
