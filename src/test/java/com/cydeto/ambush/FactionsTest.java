/*
 * Drives faction reputation by spawning mobs near Dev, optionally stamping them with a faction,
 * killing them with damage credited to Dev, and reading the stored value back through
 * FactionReputationState. The faction files and one ambush are written before the server starts,
 * so their standing rules, claimed mob types and hostilities apply from the first kill. The horn
 * tests check the order in which a support call is refused, then the full call: the horn's use
 * time, the arrival delay, the alliance gift and the cooldown, all observed through output lines
 * counted by text.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reputation from kills and won encounters, with its events; and the horn's call for support. */
class FactionsTest {
    private static final ResourceLocation RED = ResourceLocation.parse("t:red"), BLUE = ResourceLocation.parse("t:blue");
    private static final ResourceLocation VILLAGER = ResourceLocation.parse("ambush:villager");
    /**
     * A shared prefix ending in a comma, so each faction appends its own keys. The ally and
     * hostile thresholds lie far outside the values these tests reach. The 4 is the bounty enemies
     * pay for a claimed mob type.
     */
    private static final String STANDING = "\"ally_at\": 1000, \"hostile_below\": -1000, \"on_kill_enemy_claimed_mob\": 4, ";

    @TempDir
    Path world;

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    private static int reputation(TestServer test, ResourceLocation faction) {
        // Passes the faction's standing rules along with Dev's UUID to read the stored value.
        return FactionReputationState.get(test.server).reputation(test.dev.getUUID(), faction, AmbushRuntime.factions().standing(faction));
    }

    private static long count(TestServer test, String text) {
        return test.output.stream().filter(line -> line.contains(text)).count();
    }

    private static List<Mob> villagers(TestServer test) {
        // Every overworld entity stamped with the villager faction, cast to Mob.
        return StreamSupport.stream(test.server.overworld().getAllEntities().spliterator(), false)
                .filter(entity -> VILLAGER.equals(FactionMobs.factionOf(entity))).map(Mob.class::cast).toList();
    }

    /** A new mob of the type near Dev, stamped with the faction unless it is null. */
    private static Mob spawn(TestServer test, EntityType<? extends Mob> type, ResourceLocation faction) {
        Mob mob = type.create(test.server.overworld());
        mob.moveTo(5, -60, 5, 0, 0);
        // The faction is stamped before the mob is added to the level.
        if (faction != null) FactionMobs.apply(mob, faction);
        test.server.overworld().addFreshEntity(mob);
        return mob;
    }

    private static void kill(TestServer test, EntityType<? extends Mob> type, ResourceLocation faction) {
        // 1000 damage from a player-attack source kills the mob and credits the kill to Dev.
        spawn(test, type, faction).hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
    }

    @Test
    void killsAndWonEncountersMoveTheReputationWithinItsLimitsAndAThresholdEventFiresOnce() throws IOException {
        // Red is hostile to blue, claims husks with a value of 7, stays within -60 to 50, and
        // toasts when it crosses 45.
        DatapackLoadTest.write(world, "t/ambush_factions/red.json", "{\"hostile_to\": [\"t:blue\"], \"mob_types\": {\"minecraft:husk\": 7},"
                + " \"standing\": {" + STANDING + "\"minimum\": -60, \"maximum\": 50, \"on_kill_own_mob\": -30, \"on_kill_enemy_mob\": 20,"
                + " \"on_defeat_enemy_ambush\": 40, \"events\": [{\"on\": \"threshold\", \"threshold\": 45, \"toast\": {\"title\": \"Red salutes you\"}}]}}");
        DatapackLoadTest.write(world, "t/ambush_factions/blue.json", "{\"hostile_to\": [\"t:red\"], \"standing\": {" + STANDING
                + "\"on_kill_own_mob\": -10, \"on_kill_enemy_mob\": 15, \"on_defeat_enemy_ambush\": 25}}");
        DatapackLoadTest.write(world, "t/ambushes/blue_raid.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"default_faction\": \"t:blue\","
                + " \"wave\": {\"radius\": 8, \"minimum_radius\": 4, \"groups\": [{\"entity\": \"minecraft:stray\", \"count\": 2}]}}");
        // The namespace t_x holds an underscore, which the mob's stamp must carry through to the
        // faction id.
        DatapackLoadTest.write(world, "t_x/ambush_factions/red_guard.json", "{\"standing\": {" + STANDING + "\"on_kill_own_mob\": -30}}");
        TestServer test = new TestServer(world);
        // Killing an own red mob gives red -30 and its enemy blue +15.
        kill(test, EntityType.ZOMBIE, RED);
        assertEquals(-30, reputation(test, RED), "an own mob costs");
        ResourceLocation guard = ResourceLocation.parse("t_x:red_guard");
        kill(test, EntityType.ZOMBIE, guard);
        assertEquals(-30, reputation(test, guard), "a faction whose id holds underscores is read back from its mob");
        assertEquals(15, reputation(test, BLUE), "an enemy's mob pleases");
        // The husk carries no stamp but is claimed by red at 7, so red goes -30 + 7 = -23 and blue
        // gets the bounty of 4, 15 + 4 = 19.
        kill(test, EntityType.HUSK, null);
        assertEquals(-23, reputation(test, RED), "a claimed type pays its claim value");
        assertEquals(19, reputation(test, BLUE), "and its enemies their claimed-mob bounty");
        // Two more own kills would take red to -83, which is clamped to -60; blue gains 15 twice,
        // reaching 49.
        kill(test, EntityType.ZOMBIE, RED);
        kill(test, EntityType.ZOMBIE, RED);
        assertEquals(-60, reputation(test, RED), "clamped to the minimum");

        // The raid's chance is 0, so it only starts through this chained call.
        assertTrue(AmbushRuntime.triggerChained(test.dev, "t:blue_raid", true));
        // Every stamped mob, including the raid's strays, is collected before any is killed.
        // kill() is not credited to Dev, so only the won encounter moves the values: blue 49 - 25
        // = 24 and red -60 + 40 = -20.
        for (Entity mob : List.copyOf(StreamSupport.stream(test.server.overworld().getAllEntities().spliterator(), false)
                .filter(entity -> FactionMobs.factionOf(entity) != null).toList())) mob.kill();
        ticks(test, 1);
        assertEquals(49 - 25, reputation(test, BLUE), "a won encounter costs its faction");
        assertEquals(-20, reputation(test, RED), "and pleases its enemies");

        // Each blue stray gives red +20: -20 + 80 = 60, clamped to 50, crossing 45 on the way.
        for (int i = 0; i < 4; i++) kill(test, EntityType.STRAY, BLUE);
        assertEquals(50, reputation(test, RED), "clamped to the maximum");
        assertEquals(1, count(test, "[packet Dev] ambush:toast"), "crossing 45 shows the toast");
        // Red stays at 50, above the threshold, so the threshold event does not fire a second
        // time.
        kill(test, EntityType.STRAY, BLUE);
        assertEquals(1, count(test, "[packet Dev] ambush:toast"), "staying above it does not");
        assertEquals(AmbushFactions.Relation.HOSTILE, AmbushFactions.relation(RED, BLUE));
        test.stop();
    }

    @Test
    void theHornIsRefusedWithoutAllianceRouteProtocolOrSchedulerRoom() throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        // Written before the server starts, so each owner may hold only one scheduled action.
        Files.writeString(world.resolve("serverconfig/ambush-server.toml"), "[safety]\nmaxScheduledActionsPerOwner = 1\n");
        TestServer test = new TestServer(world);
        // Each step below clears one refusal and each message is counted once, which shows the
        // order of the checks.
        assertFalse(FactionSupportService.tryCall(test.dev, VILLAGER));
        assertEquals(1, count(test, "You are not allied with this faction."));
        FactionReputation.set(test.dev, VILLAGER, AmbushRuntime.factions().standing(VILLAGER), 1500);
        // An empty entry due at Long.MAX_VALUE never runs, so it keeps Dev's single slot filled.
        AmbushScheduleState.get(test.server).add(test.dev.getUUID(), new JsonObject(), Vec3.ZERO, Long.MAX_VALUE);
        assertFalse(FactionSupportService.tryCall(test.dev, VILLAGER));
        assertEquals(1, count(test, "Faction support could not be queued because the scheduler is full."));
        test.dev.changeDimension(test.server.getLevel(Level.NETHER), 0, 64, 0);
        // The scheduler is still full here, yet the route message answers, so the route check
        // comes before the scheduler one.
        assertFalse(FactionSupportService.tryCall(test.dev, VILLAGER));
        assertEquals(1, count(test, "This faction has no support route for the current dimension."));
        // An unknown faction is refused for lacking a protocol, not for lacking an alliance.
        assertFalse(FactionSupportService.tryCall(test.dev, ResourceLocation.parse("t:nobody")));
        assertEquals(1, count(test, "This faction has no support call protocol."));
        test.stop();
    }

    @Test
    void blowingTheHornBringsTheSupportAfterTheDelayAndItsCooldownHoldsTheNextCall() {
        TestServer test = new TestServer(world);
        test.run("/op Dev");
        for (ResourceLocation faction : List.of(VILLAGER, ResourceLocation.parse("ambush:piglin"))) {
            Mob zombie = spawn(test, EntityType.ZOMBIE, faction);
            ticks(test, 40);
            // The list holds the same VILLAGER instance, so != tells the two factions apart: the
            // villager zombie spares Dev and the piglin zombie targets him.
            assertEquals(faction != VILLAGER, zombie.getTarget() == test.dev, "a neutral faction spares Dev, neutral piglins attack him without gold");
            zombie.discard();
        }
        // A value of 1500 makes Dev allied, and within 100 ticks one gift villager appears.
        FactionReputation.set(test.dev, VILLAGER, AmbushRuntime.factions().standing(VILLAGER), 1500);
        ticks(test, 100);
        assertEquals(1, villagers(test).size(), "the alliance gift comes once allied");
        test.run("/give Dev ambush:piglin_horn");
        // Overrides the horn's faction with the villager one, which the message below shows
        // answering.
        test.dev.getMainHandItem().set(AmbushDataComponents.FACTION_CALL, new FactionCallComponent(VILLAGER));
        test.run("as Dev use");
        // No message after 39 ticks; the 40th tick ends the horn's use and queues the support.
        ticks(test, 39);
        assertEquals(0, count(test, "support is on its way"), "the horn sounds for its whole use");
        ticks(test, 1);
        assertEquals(1, count(test, "Allied villager support is on its way; arrival in "), "the component's faction answers");
        assertEquals(1, count(test, "item.goat_horn.sound.5"));
        // After the 2400-tick delay two golems join the gift, making three villager-faction mobs,
        // none targeting Dev.
        ticks(test, 2400);
        assertEquals(3, villagers(test).size(), "two golems arrive");
        for (Mob golem : villagers(test)) assertFalse(golem.getTarget() == test.dev, "allies spare Dev");
        // A second use within the cooldown is refused, and the gift count stays at three.
        test.run("as Dev use");
        ticks(test, 40);
        assertEquals(1, count(test, "Faction support is on cooldown for "));
        assertEquals(3, villagers(test).size(), "the gift is not given again");
        test.stop();
    }
}
