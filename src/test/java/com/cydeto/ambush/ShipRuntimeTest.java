/*
 * Covers a single airship's life on a full server: where it is placed, its crew and their
 * targeting, its range event, persistence across a restart and its removal by lifetime or by
 * /ambush clear. Most scenarios load the datapack definition and wait for its trigger. Others
 * apply an action object straight to Dev through SableCompat.apply, expecting 1 when a ship is
 * placed and 0 when it is refused, and read the refusal reason from SableCompat.inspect. The
 * journal record links the steps: its handle, resources and timers are compared against the live
 * sub-levels and entities.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShipRuntimeTest {
    /**
     * Left unclosed so that callers can append keys. DEFINITION adds sable_events and closes the
     * object, while tests add a bare brace or aggro ranges before parsing. Lifetime is 600 ticks.
     */
    private static final String AIRSHIP = """
            {"type": "sable_structure", "template": "ambush:small_airship", "assembly_origin": [2, 0, 3], "structure_key": "raider",
             "placement": "air", "spawn_distance": 40, "minimum_spawn_distance": 30, "offset_y": 20, "lifetime_ticks": 600,
             "entities": [{"entity": "minecraft:pillager", "count": 2}]""";
    /**
     * The close event fires when a player comes within 12 blocks and sends the shout message to
     * that player.
     */
    private static final String DEFINITION = "{\"trigger\": {\"check_every_ticks\": 20, \"cooldown_ticks\": 24000, \"chance\": {\"base\": 1.0}},"
            + " \"actions\": [" + AIRSHIP + ", \"sable_events\": [{\"id\": \"close\", \"trigger\": {\"type\": \"range\", \"range\": 12},"
            + " \"message\": \"The raider's crew shouts at you!\", \"actions\": [{\"type\": \"particle\", \"particle\": \"minecraft:poof\"}]}]}]}";

    @TempDir
    Path world;

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    private static List<ServerSubLevel> ships(TestServer test) {
        return SubLevelContainer.getContainer(test.server.overworld()).getAllSubLevels();
    }

    private static ShipOperationJournal journal(TestServer test) {
        return ShipOperationJournal.get(test.server);
    }

    private TestServer start() throws IOException {
        DatapackLoadTest.write(world, "t/ambushes/airship.json", DEFINITION);
        TestServer test = new TestServer(world);
        test.run("/op Dev");
        return test;
    }

    @Test
    void anOffsetXShipStandsTowardPlusXWhereItsDryRunPutsIt() throws IOException {
        // Adds offset_x 40 ahead of offset_y. The dry run must report the assembly origin and that
        // position. The ship placed after 21 ticks must have its anchor at least 30 along both +x
        // and +z.
        DatapackLoadTest.write(world, "t/ambushes/airship.json", DEFINITION.replace("\"offset_y\"", "\"offset_x\": 40, \"offset_y\""));
        TestServer test = new TestServer(world);
        test.run("/ambush dryrun t:airship Dev");
        assertTrue(String.join("\n", test.output).contains("assembly_origin=[2,0,3] position=40.5,-40.0,40.5"), test.output.toString());
        ticks(test, 21);
        Vec3 anchor = journal(test).entries().iterator().next().anchor;
        assertTrue(anchor.x >= 30 && anchor.z >= 30, "placed at " + anchor);
        test.stop();
    }

    @Test
    void airshipStrikesDevWithItsCrewAboardAndLeavesWithTheJournalRecordAfterItsLifetime() throws IOException {
        TestServer test = start();
        ticks(test, 21);
        assertEquals(1, ships(test).size(), test.output.toString());
        ServerSubLevel ship = ships(test).get(0);
        ShipRecord record = journal(test).entries().iterator().next();
        assertEquals(ShipPhase.OPERATIONAL, record.phase);
        assertEquals(ship.getUniqueId(), record.handle.subLevelId);
        // The same 95 hull blocks that the split test counts against.
        assertEquals(95, record.initialHullCount);
        double[] bounds = SableCompat.worldBoundsOf(ship);
        // Uses the bottom of the bounds for y rather than the middle, so the later teleport to 6
        // below it puts Dev under the hull.
        Vec3 centre = new Vec3((bounds[0] + bounds[3]) / 2, bounds[1], (bounds[2] + bounds[5]) / 2);
        double away = Math.hypot(centre.x - test.dev.getX(), centre.z - test.dev.getZ());
        // The horizontal distance is allowed from 29 to 45, around the configured 30 to 40 spawn
        // band.
        assertTrue(away >= 29 && away <= 45, "distance " + away);
        assertTrue(bounds[1] >= test.dev.getY() + 19, "height " + bounds[1]);
        assertEquals(2, record.resources.ownedEntityIds.size());
        for (UUID id : record.resources.ownedEntityIds) {
            Entity crew = test.server.overworld().getEntity(id);
            // The tags tie each crew member to the owning player and to the action id written
            // without dashes.
            assertTrue(crew.getTags().containsAll(List.of("ambush_owned", "ambush_owner_" + test.dev.getUUID(), "ambush_airship_aggro",
                    "ambush_action_" + record.actionId.toString().replace("-", ""))));
            // Both the Sable companion and the crew coordinates must place the crew on this ship.
            assertEquals(ship, SableCompanion.INSTANCE.getContaining(crew));
            assertEquals(ship, AirshipCrewCoordinates.subLevel(crew));
        }
        ticks(test, 40);
        // Forty ticks with Dev out of range send nothing. Teleporting Dev 6 blocks below the hull
        // bottom at its centre brings him within 12, and the message arrives within 2 ticks.
        assertFalse(test.output.contains("[to Dev] The raider's crew shouts at you!"), "the event waits for its range");
        test.run(String.format("/tp Dev %.1f %.1f %.1f", centre.x, centre.y - 6, centre.z));
        ticks(test, 2);
        assertTrue(test.output.contains("[to Dev] The raider's crew shouts at you!"));
        assertTrue(SableCompat.inspect(test.dev).contains("raider"));

        // In total 21 + 40 + 2 + 560 = 623 ticks exceed the 600-tick lifetime, so the ship, its
        // crew and its journal record must all be gone.
        ticks(test, 560);
        assertTrue(ships(test).isEmpty(), "the lifetime ends the ship");
        assertTrue(record.resources.ownedEntityIds.stream().allMatch(id -> test.server.overworld().getEntity(id) == null));
        assertTrue(journal(test).entries().isEmpty());
        test.stop();
    }

    @Test
    void crewTakeTheOwnerWithinAggroRangeAndLetGoBeyondDeaggroRange() throws IOException {
        TestServer test = start();
        // aggro_range 48 and deaggro_range 64 form a band, traced along -z from the centre. At 56
        // Dev is ignored while no target is held. At 40 he is taken, at 56 again he is kept, and
        // at 72 he is dropped.
        JsonObject action = JsonParser.parseString(AIRSHIP + ", \"aggro_range\": 48, \"deaggro_range\": 64}").getAsJsonObject();
        assertEquals(1, SableCompat.apply(test.dev, action, true));
        double[] bounds = SableCompat.worldBoundsOf(ships(test).get(0));
        Vec3 centre = new Vec3((bounds[0] + bounds[3]) / 2, (bounds[1] + bounds[4]) / 2, (bounds[2] + bounds[5]) / 2);
        List<Mob> crew = journal(test).entries().iterator().next().resources.ownedEntityIds.stream()
                .map(id -> (Mob) test.server.overworld().getEntity(id)).toList();
        test.run(String.format("/tp Dev %.1f %.1f %.1f", centre.x, centre.y, centre.z - 56));
        ticks(test, 2);
        assertTrue(crew.stream().allMatch(mob -> mob.getTarget() == null), "beyond aggro_range");
        test.run(String.format("/tp Dev %.1f %.1f %.1f", centre.x, centre.y, centre.z - 40));
        ticks(test, 2);
        assertTrue(crew.stream().allMatch(mob -> mob.getTarget() == test.dev), "within aggro_range");
        test.run(String.format("/tp Dev %.1f %.1f %.1f", centre.x, centre.y, centre.z - 56));
        ticks(test, 2);
        assertTrue(crew.stream().allMatch(mob -> mob.getTarget() == test.dev), "kept within deaggro_range");
        test.run(String.format("/tp Dev %.1f %.1f %.1f", centre.x, centre.y, centre.z - 72));
        ticks(test, 2);
        assertTrue(crew.stream().allMatch(mob -> mob.getTarget() == null), "let go beyond deaggro_range");
        test.stop();
    }

    @Test
    void aRestartKeepsTheJournalRecordAndItClosesOnTime() throws IOException {
        TestServer test = start();
        // By 121 ticks the 20-tick trigger has fired, so a record exists before stopping. A new
        // server on the same world directory reads it back with its phase, cleanup time,
        // sub-level, crew, baseline blocks and key unchanged.
        ticks(test, 121);
        ShipRecord before = journal(test).entries().iterator().next();
        test.stop();
        TestServer again = new TestServer(world);
        ShipRecord after = journal(again).get(before.actionId);
        assertNotNull(after);
        assertEquals(ShipPhase.OPERATIONAL, after.phase);
        assertEquals(before.cleanupAt, after.cleanupAt);
        assertEquals(before.handle.subLevelId, after.handle.subLevelId);
        assertEquals(before.resources.ownedEntityIds, after.resources.ownedEntityIds);
        assertEquals(before.resources.baselineBlocks, after.resources.baselineBlocks);
        assertEquals("raider", after.structureKey);
        // Ticks to 5 before cleanupAt, where the record must remain, then 10 more, after which it
        // must be gone. cleanupAt is an absolute game time that survives the restart.
        ticks(again, (int) (after.cleanupAt - again.server.overworld().getGameTime()) - 5);
        assertFalse(journal(again).entries().isEmpty());
        ticks(again, 10);
        assertTrue(journal(again).entries().isEmpty());
        again.stop();
    }

    @Test
    void ambushClearRemovesALiveShip() throws IOException {
        TestServer test = start();
        ticks(test, 21);
        assertEquals(1, ships(test).size());
        // Clear removes the sub-level at once but pauses admissions until the journal has drained
        // over the next 2 ticks.
        test.run("/ambush clear");
        assertTrue(ships(test).isEmpty());
        assertTrue(AmbushRuntime.admissionsPaused(), "new ships wait while the clear is pending");
        ticks(test, 2);
        assertTrue(journal(test).entries().isEmpty());
        assertFalse(AmbushRuntime.admissionsPaused());
        test.stop();
    }

    @Test
    void eachPlacementRefusesASiteItsKeysForbid() throws IOException {
        TestServer test = start();
        // Turns the airship into a water-placed boat 10 to 20 blocks out. It is refused until
        // water is present.
        JsonObject boat = JsonParser.parseString(AIRSHIP.replace("sable_structure", "sable_boat").replace("\"air\"", "\"water\"")
                .replace("\"minimum_spawn_distance\": 30", "\"minimum_spawn_distance\": 10").replace("\"spawn_distance\": 40", "\"spawn_distance\": 20") + "}").getAsJsonObject();
        assertEquals(0, SableCompat.apply(test.dev, boat.deepCopy(), true));
        assertTrue(SableCompat.inspect(test.dev).contains("no level water at least 2 deep"), SableCompat.inspect(test.dev));
        // A water layer two deep, from y -62 to -61 over x -20..20 and z 5..45, gives the boat a
        // site, and the bottom of its bounds floors to y -61.
        test.run("/fill -20 -62 5 20 -61 45 minecraft:water");
        assertEquals(1, SableCompat.apply(test.dev, boat.deepCopy(), true));
        assertEquals(-61, (int) Math.floor(SableCompat.worldBoundsOf(ships(test).get(0))[1]), "the boat's hull sits in the water");

        // A surface car with bearing 180 and a single site attempt, so one obstruction is enough
        // to refuse it.
        JsonObject car = JsonParser.parseString(AIRSHIP.replace("sable_structure", "sable_car").replace("\"air\"", "\"surface\"")
                .replace("\"minimum_spawn_distance\": 30", "\"minimum_spawn_distance\": 10").replace("\"spawn_distance\": 40", "\"spawn_distance\": 20, \"spawn_bearing_degrees\": 180, \"spawn_clearance\": {\"maximum_attempts\": 1}")
                + "}").getAsJsonObject();
        // A 2 by 5 by 2 stone pillar at x 0..1, z -21..-20 makes the car's ground uneven. Filling
        // it back with air lets the car place.
        test.run("/fill 0 -60 -21 1 -56 -20 minecraft:stone");
        assertEquals(0, SableCompat.apply(test.dev, car.deepCopy(), true));
        assertTrue(SableCompat.inspect(test.dev).contains("ground not flat"), SableCompat.inspect(test.dev));
        test.run("/fill 0 -60 -21 1 -56 -20 minecraft:air");
        assertEquals(1, SableCompat.apply(test.dev, car.deepCopy(), true));

        // With a single attempt for the air ship, the first one takes the site and the second is
        // refused because a ship is already there. That leaves three ships: the boat, the car and
        // the first air ship.
        JsonObject air = JsonParser.parseString(AIRSHIP.replace("\"spawn_distance\": 40", "\"spawn_distance\": 40, \"spawn_clearance\": {\"maximum_attempts\": 1}") + "}").getAsJsonObject();
        assertEquals(1, SableCompat.apply(test.dev, air.deepCopy(), true));
        assertEquals(0, SableCompat.apply(test.dev, air.deepCopy(), true));
        assertTrue(SableCompat.inspect(test.dev).contains("another ship is there"), SableCompat.inspect(test.dev));
        assertEquals(3, ships(test).size());
        test.stop();
    }
}
