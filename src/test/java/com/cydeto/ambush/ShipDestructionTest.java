/*
 * Exercises how damage to a spawned raider ship is credited and how a ship that splits apart stays
 * tracked, by driving a full server through commands and ticks. Each scenario writes the raider
 * definition into a temporary world, starts the server, forces spawns through the trigger chain
 * and breaks blocks at world positions computed from the ship's template offsets. Records from the
 * ship journal are reused across steps, so a seen-set matches each forced spawn to its own record.
 * Rewards and faction reputation are checked cumulatively from ship to ship.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Destruction credit and splits of a damaged ship, through player breaks, a projectile's explosion and the Sable stand-in. */
class ShipDestructionTest {
    /**
     * Zero chance and zero weight; the tests spawn it through triggerChained. Each destroyed ship
     * pays 8 gold ingots by command, which is why the gold counts below step by 8, and the ship is
     * cleaned up at 15 percent.
     */
    private static final String RAIDER = """
            {"trigger": {"chance": {"base": 0.0}}, "weight": 0, "actions": [{"type": "sable_structure", "template": "ambush:small_airship",
             "assembly_origin": [2, 0, 3], "structure_key": "raider", "placement": "air", "spawn_distance": 40, "minimum_spawn_distance": 30,
             "offset_y": 20, "faction": "ambush:piglin", "destroyed_cleanup_percent": 15, "entities": [{"entity": "minecraft:pillager", "count": 2}],
             "destroyed_rewards": [{"type": "command", "command": "give {player} minecraft:gold_ingot 8"}]}]}""";
    private static final ResourceLocation PIGLIN = ResourceLocation.parse("ambush:piglin"), VILLAGER = ResourceLocation.parse("ambush:villager");

    @TempDir
    Path world;

    /** The balloon's outer ring (its corners aside, which hold it to the deck's posts), relative to the assembly origin. */
    static List<BlockPos> ring() {
        List<BlockPos> ring = new ArrayList<>();
        // Ten side positions come first, alternating x = -2 and x = 2 for z from -2 to 2, then six
        // end positions alternating z = -3 and z = 3. So subList(0, 13) covers both sides and
        // three end blocks, and index 13 is (0, 3, 3).
        for (int z = -2; z <= 2; z++) ring.addAll(List.of(new BlockPos(-2, 3, z), new BlockPos(2, 3, z)));
        for (int x = -1; x <= 1; x++) ring.addAll(List.of(new BlockPos(x, 3, -3), new BlockPos(x, 3, 3)));
        return ring;
    }

    /** The world position where the ship shows its block at this template offset from the assembly origin. */
    private static BlockPos shown(TestServer test, ShipRecord record, BlockPos offset) {
        ServerSubLevel ship = ShipCleanup.ownedSubLevel(test.server.overworld(), record);
        // Maps the plot block (plot centre plus offset) through the ship's logical pose into the
        // world. Taking the block's centre before BlockPos.containing floors it keeps a small
        // rotation or float error from landing in a neighbouring block.
        return BlockPos.containing(ship.logicalPose().transformPosition(Vec3.atCenterOf(ship.getPlot().getCenterBlock().offset(offset))));
    }

    /**
     * Breaks each offset as the named player through the test server's break command, so the
     * damage is attributed to that player. The world position is recomputed for every block, so a
     * ship that moves between breaks is still hit.
     */
    static void breaks(TestServer test, String player, ShipRecord record, List<BlockPos> offsets) {
        for (BlockPos offset : offsets) {
            BlockPos at = shown(test, record, offset);
            test.run("as " + player + " break " + at.getX() + " " + at.getY() + " " + at.getZ());
        }
    }

    private static ShipRecord raider(TestServer test, Set<UUID> seen) {
        // Forces a raider for Dev, then picks the first journal record whose action id is new to
        // seen. Set.add returns false for ids already taken, so earlier ships still in the journal
        // are skipped.
        assertTrue(AmbushRuntime.triggerChained(test.dev, "t:raider", true));
        ShipRecord record = ShipOperationJournal.get(test.server).entries().stream().filter(ship -> seen.add(ship.actionId)).findFirst().orElseThrow();
        ShipFleetTest.ticks(test, 1);
        return record;
    }

    private static int reputation(TestServer test, ServerPlayer player, ResourceLocation faction) {
        // Passes the faction's standing along; its start value is what the tests expect for a
        // player who was never credited.
        return FactionReputationState.get(test.server).reputation(player.getUUID(), faction, AmbushRuntime.factions().standing(faction));
    }

    private TestServer start() throws IOException {
        // Alex logs in and is moved to 20, -60, 0 so that a second player can deal damage.
        DatapackLoadTest.write(world, "t/ambushes/raider.json", RAIDER);
        TestServer test = new TestServer(world);
        test.run("/op Dev");
        test.run("login Alex");
        test.run("/tp Alex 20 -60 0");
        ShipFleetTest.ticks(test, 1);
        return test;
    }

    @Test
    void theLastPlayerToDamageAShipWithinTheWindowIsCreditedWhenItFallsUnderItsCleanupPercent() throws IOException {
        TestServer test = start();
        ServerPlayer alex = test.server.getPlayerList().getPlayerByName("Alex");
        // Baselines for Dev's reputation, compared after each credited ship.
        int piglin = reputation(test, test.dev, PIGLIN), villager = reputation(test, test.dev, VILLAGER);
        Set<UUID> seen = new HashSet<>();
        ShipRecord first = raider(test, seen);
        // Thirteen ring breaks leave the first ship above its cleanup threshold, so no gold is
        // paid. The fourteenth break (index 13) crosses it and pays Dev 8 ingots.
        breaks(test, "Dev", first, ring().subList(0, 13));
        ShipFleetTest.ticks(test, 2);
        assertEquals(0, test.dev.getInventory().countItem(Items.GOLD_INGOT), "still above its cleanup percent");
        breaks(test, "Dev", first, ring().subList(13, 14));
        ShipFleetTest.ticks(test, 2);
        assertEquals(8, test.dev.getInventory().countItem(Items.GOLD_INGOT), test.output.toString());
        assertTrue(reputation(test, test.dev, PIGLIN) < piglin && reputation(test, test.dev, VILLAGER) > villager, "the piglins lose a ship, their enemies gain");
        piglin = reputation(test, test.dev, PIGLIN);
        // A credited ship is marked for cleanup with the failure reason destroyed.
        assertTrue(first.cleanupRequested && "destroyed".equals(first.failureReason));

        ShipRecord second = raider(test, seen);
        // Alex makes the first 13 breaks on the second ship. Dev then fires a fireball at the
        // centre of the bow block (0, 0, -3), so the last damage comes from Dev.
        breaks(test, "Alex", second, ring().subList(0, 13));
        BlockPos bow = shown(test, second, new BlockPos(0, 0, -3));
        test.run("as Dev shoot minecraft:fireball " + (bow.getX() + 0.5) + " " + (bow.getY() + 0.5) + " " + (bow.getZ() + 0.5));
        // Sixty ticks let the fireball reach the hull and explode. The explosion credits Dev,
        // taking him to 16 ingots.
        ShipFleetTest.ticks(test, 60);
        assertTrue(second.cleanupRequested, "Dev's fireball breaks the hull");
        assertEquals(16, test.dev.getInventory().countItem(Items.GOLD_INGOT));
        assertTrue(reputation(test, test.dev, PIGLIN) < piglin);
        piglin = reputation(test, test.dev, PIGLIN);
        // Alex's earlier breaks earn him nothing: no gold, and his villager reputation is still at
        // its start.
        assertEquals(0, alex.getInventory().countItem(Items.GOLD_INGOT));
        assertEquals(reputation(test, alex, VILLAGER), AmbushRuntime.factions().standing(VILLAGER).start());

        ShipRecord third = raider(test, seen);
        breaks(test, "Alex", third, ring().subList(0, 13));
        // After 1300 ticks, Alex's breaks lie outside the credit window.
        ShipFleetTest.ticks(test, 1300);
        ServerSubLevel hull = ShipCleanup.ownedSubLevel(test.server.overworld(), third);
        // The last ring block is removed directly, in plot coordinates, with no player behind it.
        test.server.overworld().removeBlock(hull.getPlot().getCenterBlock().offset(ring().get(13)), false);
        ShipFleetTest.ticks(test, 2);
        assertTrue(third.cleanupRequested);
        assertEquals(reputation(test, alex, PIGLIN), AmbushRuntime.factions().standing(PIGLIN).start(), "Alex's damage is too old to count");

        // The fourth ship is damaged by Dev but removed by /ambush clear rather than destroyed.
        // The journal empties and reputation is unchanged. Gold stays at 24: 8 each from the first
        // two ships and 8 from the third.
        ShipRecord fourth = raider(test, seen);
        breaks(test, "Dev", fourth, ring().subList(0, 13));
        test.run("/ambush clear");
        ShipFleetTest.ticks(test, 2);
        assertTrue(ShipOperationJournal.get(test.server).entries().isEmpty());
        assertEquals(piglin, reputation(test, test.dev, PIGLIN), "a ship removed by cleanup credits no one");
        assertEquals(24, test.dev.getInventory().countItem(Items.GOLD_INGOT), "only the uncredited third ship paid its owner");
        test.stop();
    }

    @Test
    void aShipBrokenInTwoKeepsItsRecordAndCrewOnTheDominantPartAndTakesTheFragmentAlongAtCleanup() throws IOException {
        TestServer test = start();
        ShipRecord record = raider(test, new HashSet<>());
        ServerSubLevel ship = ShipCleanup.ownedSubLevel(test.server.overworld(), record);
        List<BlockPos> deckRow = new ArrayList<>();
        // Breaking the whole deck row at z = 2, from x = -2 to 2, cuts that row off and splits the
        // ship into two sub-levels.
        for (int x = -2; x <= 2; x++) deckRow.add(new BlockPos(x, 0, 2));
        breaks(test, "Dev", record, deckRow);
        ShipFleetTest.ticks(test, 2);
        List<ServerSubLevel> parts = SubLevelContainer.getContainer(test.server.overworld()).getAllSubLevels();
        assertEquals(2, parts.size(), "the lever on the cut-off row falls away");
        // The fragment is whichever sub-level is not the original. The record keeps the original's
        // id and lists the fragment as a child.
        ServerSubLevel fragment = parts.get(0) == ship ? parts.get(1) : parts.get(0);
        assertEquals(ship.getUniqueId(), record.handle.subLevelId);
        assertTrue(record.resources.childSubLevelIds.contains(fragment.getUniqueId()));
        assertTrue(ShipCleanup.ownedBy(fragment, record.actionId), "the fragment carries the ship's stamp");
        // Both crew members stay alive and remain placed on the dominant part.
        assertEquals(2, record.resources.ownedEntityIds.size());
        for (UUID id : record.resources.ownedEntityIds) {
            Entity crew = test.server.overworld().getEntity(id);
            assertTrue(crew.isAlive());
            assertEquals(ship, AirshipCrewCoordinates.subLevel(crew));
        }
        assertFalse(record.cleanupRequested, "89 of 95 blocks stand");
        test.run("/ambush clear");
        // Clear removes the fragment too, leaving no sub-levels.
        assertTrue(SubLevelContainer.getContainer(test.server.overworld()).getAllSubLevels().isEmpty());
        test.stop();
    }
}
