/*
 * Drives a full server through datapack ambush definitions that spawn several ships at once, and
 * through the built-in defaults. It then checks placement, faction targeting, convoy slots and the
 * invasion objective from the ship journal and the sub-levels. Most scenarios write one definition
 * whose trigger checks every 20 ticks with chance 1.0, and they tick 21 times for it to fire. The
 * others start with no datapack and rely on the defaults. Its ticks and centre helpers are also
 * called by the destruction tests.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fleets (formations, convoys, skirmishes) and natural airships, as the running server makes them. */
class ShipFleetTest {
    /**
     * A brace-less fragment of a ship action, spliced into each action object built below.
     */
    private static final String SHIP = """
            "template": "ambush:small_airship", "assembly_origin": [2, 0, 3], "placement": "air", "spawn_distance": 40,
             "minimum_spawn_distance": 30, "offset_y": 20, "lifetime_ticks": 2400""";

    @TempDir
    Path world;

    static void ticks(TestServer test, int n) {
        // Runs n full server ticks, advancing trigger checks, timers and ship motion together.
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    static ShipOperationJournal journal(TestServer test) {
        return ShipOperationJournal.get(test.server);
    }

    static Vec3 centre(TestServer test, ShipRecord record) {
        ServerSubLevel ship = ShipCleanup.ownedSubLevel(test.server.overworld(), record);
        double[] b = SableCompat.worldBoundsOf(ship);
        // Bounds are read as min x, y, z followed by max x, y, z, so each axis uses (min + max) /
        // 2. For example, x from 10 to 16 gives 13.
        return new Vec3((b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2);
    }

    private TestServer start(String file, String json) throws IOException {
        if (file != null) DatapackLoadTest.write(world, file, json);
        TestServer test = new TestServer(world);
        test.run("/op Dev");
        return test;
    }

    private static String definition(String action) {
        return "{\"trigger\": {\"check_every_ticks\": 20, \"cooldown_ticks\": 24000, \"chance\": {\"base\": 1.0}}, \"actions\": [" + action + "]}";
    }

    @Test
    void aConvoyFormationOfThreeFormsAroundItsLeaderThenKeepsItsRolesAndSlots() throws IOException {
        TestServer test = start("t/ambushes/convoy.json", definition("{\"type\": \"sable_formation\", " + SHIP + ", \"faction\": \"ambush:villager\","
                + " \"convoy\": {\"navigation\": \"hold\", \"formation\": {\"mode\": \"column\", \"spacing\": 16}},"
                + " \"members\": [{\"structure_key\": \"flagship\", \"convoy_role\": \"leader\"}, {\"structure_key\": \"escort_a\", \"convoy_role\": \"escort\"},"
                + " {\"structure_key\": \"escort_b\", \"convoy_role\": \"escort\"}]}"));
        ticks(test, 21);
        List<ShipRecord> fleet = List.copyOf(journal(test).entries());
        // Journal order follows the members' order in the definition.
        assertEquals(List.of("flagship", "escort_a", "escort_b"), fleet.stream().map(record -> record.structureKey).toList(), test.output.toString());
        assertEquals(3, SubLevelContainer.getContainer(test.server.overworld()).getAllSubLevels().size());
        Vec3 leader = centre(test, fleet.get(0)), a = centre(test, fleet.get(1)), b = centre(test, fleet.get(2));
        // Right after spawning, each escort is within 24 blocks of the leader, while the two
        // escorts are at least 24 apart.
        assertTrue(leader.distanceTo(a) <= 24 && leader.distanceTo(b) <= 24 && a.distanceTo(b) >= 24, leader + " " + a + " " + b);
        // The convoy is looked up from an escort, not from the leader. It still resolves the
        // flagship as leader, with roles in member order.
        ConvoyRuntime.Convoy convoy = ConvoyRuntime.of(journal(test), fleet.get(1));
        assertEquals(fleet.get(0), convoy.leader().record());
        assertEquals(List.of(ConvoyRole.LEADER, ConvoyRole.ESCORT, ConvoyRole.ESCORT), convoy.members().stream().map(ConvoyRuntime.Member::role).toList());
        // After 200 ticks, the holding leader's centre must be exactly unchanged. Each escort must
        // be less than 1 block from its formation slot horizontally, and its slot must lie at a
        // larger z than the leader.
        ticks(test, 200);
        assertEquals(leader, centre(test, fleet.get(0)), "a holding convoy's leader stays");
        for (ConvoyRuntime.Member escort : convoy.members().subList(1, 3)) {
            Vec3 slot = ConvoyRuntime.formationSlot(test.server.overworld(), convoy, escort);
            assertTrue(Math.hypot(slot.x - centre(test, escort.record()).x, slot.z - centre(test, escort.record()).z) < 1, "escorts take their column slots");
            assertTrue(slot.z > leader.z, "the column trails its leader, which faces north: " + slot);
        }
        test.stop();
    }

    @Test
    void aFormationMemberOfAnUnknownTypeIsPlacedAsAnAirship() throws IOException {
        // The member declares type airship, which the formation treats as unknown, and it is still
        // spawned under the key flagship.
        TestServer test = start("t/ambushes/fleet.json", definition("{\"type\": \"sable_formation\", " + SHIP + ", \"members\": [{\"structure_key\": \"flagship\", \"type\": \"airship\"}]}"));
        ticks(test, 21);
        assertEquals(List.of("flagship"), journal(test).entries().stream().map(record -> record.structureKey).toList(), test.output.toString());
        test.stop();
    }

    @Test
    void aTwoSideSkirmishSpawnsShipsOfBothFactionsThatTargetEachOther() throws IOException {
        // The two sides are set 96 apart with ship_ai distance 24. Their placed centres must be 90
        // to 100 apart. Within 100 more ticks, each ship must target the other's action id and the
        // gap must shrink by more than 20.
        TestServer test = start("t/ambushes/skirmish.json", definition("{\"type\": \"skirmish\", " + SHIP + ", \"separation\": 96,"
                + " \"ship_ai\": {\"distance\": 24}, \"sides\": [{\"faction\": \"ambush:villager\", \"structure_key\": \"villager_ship\"},"
                + " {\"faction\": \"ambush:piglin\", \"structure_key\": \"piglin_ship\"}]}"));
        ticks(test, 21);
        List<ShipRecord> ships = List.copyOf(journal(test).entries());
        assertEquals(2, ships.size(), test.output.toString());
        assertEquals(List.of("ambush:villager", "ambush:piglin"), ships.stream().map(ship -> journal(test).faction(ship).faction().toString()).toList());
        double apart = centre(test, ships.get(0)).distanceTo(centre(test, ships.get(1)));
        assertTrue(apart >= 90 && apart <= 100, "apart " + apart);
        ticks(test, 100);
        assertEquals(ships.get(1).actionId, ships.get(0).factionTargetId);
        assertEquals(ships.get(0).actionId, ships.get(1).factionTargetId);
        assertTrue(centre(test, ships.get(0)).distanceTo(centre(test, ships.get(1))) < apart - 20, "they close in on each other");
        test.stop();
    }

    @Test
    void aDefendingShipLetsGoOfAContactThatLeavesItsDefendRange() throws IOException {
        // Villagers defend within 40 and piglins ignore, so only the villager ship is expected to
        // take a target.
        TestServer test = start("t/ambushes/skirmish.json", definition("{\"type\": \"skirmish\", " + SHIP + ", \"separation\": 32, \"sides\": ["
                + "{\"faction\": \"ambush:villager\", \"faction_behavior\": {\"hostile_response\": \"defend\", \"defend_range\": 40}},"
                + " {\"faction\": \"ambush:piglin\", \"faction_behavior\": {\"hostile_response\": \"ignore\"}}]}"));
        ticks(test, 22);
        List<ShipRecord> ships = List.copyOf(journal(test).entries());
        assertEquals(ships.get(1).actionId, ships.get(0).factionTargetId, "the contact within 40 is engaged");
        ShipCleanup.ownedSubLevel(test.server.overworld(), ships.get(1)).logicalPose().position().add(0, 0, 80);
        ticks(test, 1);
        assertNull(ships.get(0).factionTargetId, "beyond 40, neither aiming at it nor at a convoy, it is let go");
        test.stop();
    }

    @Test
    void withTheDefaultCurveANaturalAirshipComesToDevWithinTheCurvesWindow() throws IOException {
        TestServer test = start(null, null);
        long started = test.server.overworld().getGameTime();
        while (journal(test).entries().isEmpty() && test.server.overworld().getGameTime() - started <= 120_000) test.server.tickServer();
        long after = test.server.overworld().getGameTime() - started;
        assertTrue(after >= 48_000 && after <= 120_000, "after " + after);
        ShipRecord ship = journal(test).entries().iterator().next();
        assertEquals("piglin_raider", ship.structureKey);
        assertEquals(test.dev.getUUID(), ship.ownerId);
        assertNotNull(ShipCleanup.ownedSubLevel(test.server.overworld(), ship));
        test.stop();
    }

    @Test
    void aPlainInvasionStartDefendsTheStandardObjectiveShipAgainstShipWavesUntilItsHullFails() throws IOException {
        TestServer test = start(null, null);
        ticks(test, 1);
        // Started as Dev, the invasion's first journal entry is its objective: the
        // defense_balloon, with no crew and on the villager side.
        test.run("as Dev /ambush invasion start");
        ShipRecord objective = journal(test).entries().iterator().next();
        assertEquals("defense_balloon", objective.structureKey, test.output.toString());
        assertTrue(objective.resources.ownedEntityIds.isEmpty());
        assertEquals("ambush:villager", journal(test).faction(objective).faction().toString());
        // Waits up to 400 ticks for the first wave to add ships, then 40 more. Every ship other
        // than the objective must be a piglin_ structure aimed at the objective.
        for (int i = 0; i < 400 && journal(test).entries().size() == 1; i++) test.server.tickServer();
        ticks(test, 40);
        List<ShipRecord> raiders = journal(test).entries().stream().filter(ship -> ship != objective).toList();
        assertTrue(!raiders.isEmpty() && raiders.stream().allMatch(ship -> ship.structureKey.startsWith("piglin_")), test.output.toString());
        assertTrue(raiders.stream().allMatch(ship -> objective.actionId.equals(ship.factionTargetId)), "the wave makes for the objective");
        assertTrue(String.join("\n", test.output).contains("| Hull 100%"));
        // The hull list holds the first eight ring positions plus a 3 by 5 layer at y = 4, 23
        // blocks in all. Breaking 22 of them shows Hull 76% with the session still running.
        // Breaking the 23rd ends the invasion with the hull-failed message and leaves no sessions.
        List<BlockPos> hull = new ArrayList<>(ShipDestructionTest.ring().subList(0, 8));
        for (int x = -1; x <= 1; x++) for (int z = -2; z <= 2; z++) hull.add(new BlockPos(x, 4, z));
        ShipDestructionTest.breaks(test, "Dev", objective, hull.subList(0, 22));
        ticks(test, 40);
        assertTrue(AmbushInvasionState.get(test.server).sessions().size() == 1 && String.join("\n", test.output).contains("| Hull 76%"));
        ShipDestructionTest.breaks(test, "Dev", objective, hull.subList(22, 23));
        ticks(test, 40);
        assertTrue(test.output.contains("[to Dev] Invasion ended. The defense balloon's hull failed."), String.join("\n", test.output));
        assertTrue(AmbushInvasionState.get(test.server).sessions().isEmpty());
        test.stop();
    }
}
