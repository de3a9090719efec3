/*
 * Checks the micro_structure action, which builds a small set of blocks and mobs near a player and
 * removes it later. Each test writes one ambush into a fresh world, lets the server tick until the
 * trigger fires, then reads the placement's origin from MicroStructureState's latest placement for
 * Dev and inspects blocks, block entities, tagged entities and the recorded output around it. The
 * fort tests cover placement distance, surface replacement, chest contents, cleanup after the
 * lifetime across a restart, early removal by /ambush clear, and refused placements; the battery
 * tests cover a cannon that fires through its button only when Dev lies in its bearing.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicroStructureActionTest {
    /** A 5x4 cobblestone floor laid into the grass, a chest on it, and two pillagers standing on the floor. */
    private static final String FORT = """
            {"trigger": {"check_every_ticks": 20, "cooldown_ticks": 100000, "chance": {"base": 1.0}},
             "actions": [{"type": "micro_structure", "radius": 16, "min_radius": 6, "surface_layer_y": 1, "lifetime_ticks": 400,
               "blocks": [BLOCKS{"block": "minecraft:chest", "offset": [4, 1, 3], "nbt": "{Items: [{Slot: 0b, id: 'minecraft:bread', count: 3}]}"}],
               "entities": [{"entity": "minecraft:pillager", "offsets": [[1, 1, 1], [3, 1, 2]]}]}]}""";

    /** A battery: a cannon mount with two barrels east of its top, and a stone button beside it. */
    private static final String BATTERY = """
            {"trigger": {"check_every_ticks": 20, "cooldown_ticks": 100000, "chance": {"base": 1.0}},
             "actions": [{"type": "micro_structure", "faction": "ambush:piglin", "radius": 16, "min_radius": 12, "lifetime_ticks": 1200,
               "blocks": [{"block": "minecraft:stone", "offset": [0, 0, 0]}, {"block": "createbigcannons:cannon_mount", "offset": [0, 1, 0]},
                 {"block": "createbigcannons:cannon_barrel", "offset": [0, 2, 0]}, {"block": "createbigcannons:cannon_barrel", "offset": [1, 2, 0]},
                 {"block": "minecraft:stone_button", "offset": [0, 1, 1]}],
               "runtime": {"cannon_assembly": {"mount_positions": [[0, 1, 0]], "lever_delay_ticks": 0},
                 "initial_cannon_loads": [{"mount_local": [0, 1, 0], "shell_stack_snbt": "{id:\\"createbigcannons:he_shell\\"}", "propellant_stack_snbt": "{id:\\"createbigcannons:big_cartridge\\"}"}],
                 "weapons": {"enabled": true, "target_encounter_owner": true, "alignment_tolerance_degrees": 20,
                   "fire_controls": [{"mount_local": [0, 1, 0], "button_local": [0, 1, 1], "aim_local": [1, 0, 0]}]}}}]}""";

    @TempDir
    Path world;

    /**
     * Builds 20 entries for x 0..4 and z 0..3 at offset y 0, each ending in a comma so the chest
     * entry that follows BLOCKS keeps the array valid JSON.
     */
    private static String fort() {
        StringBuilder blocks = new StringBuilder();
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 4; z++) blocks.append("{\"block\": \"minecraft:cobblestone\", \"offset\": [").append(x).append(", 0, ").append(z).append("], \"replace\": \"surface\"},");
        return FORT.replace("BLOCKS", blocks);
    }

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    private static List<Entity> crew(TestServer test) {
        List<Entity> found = new ArrayList<>();
        // Collects every ambush-owned entity in the overworld, alive or dead, not only this
        // structure's crew.
        for (Entity entity : test.server.overworld().getAllEntities()) if (entity.getTags().contains("ambush_owned")) found.add(entity);
        return found;
    }

    @Test
    void fortStandsWithItsCrewThenIsCleanedUpAfterARestartExceptTheBlockDevReplaced() throws IOException {
        DatapackLoadTest.write(world, "t/ambushes/fort.json", fort());
        TestServer test = new TestServer(world);
        // 20 ticks reach the trigger's first check, which places the fort.
        ticks(test, 20);
        BlockPos anchor = MicroStructureState.get(test.server).latestPlacement(test.dev.getUUID()).origin;
        ServerLevel level = test.server.overworld();
        double distance = Math.sqrt(Math.pow(anchor.getX() - test.dev.getX(), 2) + Math.pow(anchor.getZ() - test.dev.getZ(), 2));
        // The accepted band 5 to 17 leaves one block either side of min_radius 6 and radius 16,
        // measured horizontally from the origin corner to Dev.
        assertTrue(distance >= 5 && distance <= 17, "distance " + distance);
        assertEquals(-61, anchor.getY(), "the floor lies in the grass layer");
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 4; z++) assertTrue(level.getBlockState(anchor.offset(x, 0, z)).is(Blocks.COBBLESTONE));
        // The chest at [4, 1, 3] takes slot 0 from its entry's nbt: 3 bread.
        assertEquals(3, ((Container) level.getBlockEntity(anchor.offset(4, 1, 3))).getItem(0).getCount());
        assertTrue(((Container) level.getBlockEntity(anchor.offset(4, 1, 3))).getItem(0).is(Items.BREAD));
        List<Entity> crew = crew(test);
        assertEquals(2, crew.size());
        // The pillagers stand at local y 1, directly on the floor laid at local y 0.
        for (Entity member : crew) assertTrue(level.getBlockState(member.blockPosition().below()).is(Blocks.COBBLESTONE), "the crew stands on the floor");

        // Dev changes the origin cell before the restart; the second server opens the same world
        // and must finish the cleanup from saved state.
        test.run("/setblock " + anchor.getX() + " " + anchor.getY() + " " + anchor.getZ() + " minecraft:oak_planks");
        test.stop();
        test = new TestServer(world);
        level = test.server.overworld();
        // 400 ticks match lifetime_ticks, after which the floor turns back to grass and the chest
        // cell to air, except the cell Dev changed.
        ticks(test, 400);
        assertTrue(level.getBlockState(anchor).is(Blocks.OAK_PLANKS), "Dev's block is left alone");
        assertTrue(level.getBlockState(anchor.offset(1, 0, 0)).is(Blocks.GRASS_BLOCK), "the grass is back");
        assertTrue(level.getBlockState(anchor.offset(4, 0, 3)).is(Blocks.GRASS_BLOCK));
        assertTrue(level.getBlockState(anchor.offset(4, 1, 3)).isAir());

        // Places a second fort on demand; true means it was placed.
        assertTrue(AmbushRuntime.triggerChained(test.dev, "t:fort", true), "a second one");
        BlockPos second = MicroStructureState.get(test.server).latestPlacement(test.dev.getUUID()).origin;
        assertTrue(level.getBlockState(second.offset(2, 0, 2)).is(Blocks.COBBLESTONE));
        test.run("/ambush clear");
        // One tick after /ambush clear both the blocks and the crew must be gone.
        ticks(test, 1);
        assertTrue(level.getBlockState(second.offset(2, 0, 2)).is(Blocks.GRASS_BLOCK), "/ambush clear removes it early");
        assertTrue(crew(test).isEmpty());
        test.stop();
    }

    @Test
    void aPieceLeftOutOrAlreadyStandingKeepsTheBlockEntityThatIsThere() throws IOException {
        // Here BLOCKS is one stone at [0, 1, 0] and the chest moves to the origin with blend set,
        // so the chest entry meets whatever block already stands there.
        DatapackLoadTest.write(world, "t/ambushes/cache.json", FORT.replace("BLOCKS", "{\"block\": \"minecraft:stone\", \"offset\": [0, 1, 0]},")
                .replace("[4, 1, 3]", "[0, 0, 0], \"blend\": true"));
        TestServer test = new TestServer(world);
        // Covers a 41 by 41 square at y -60 with empty chests, so the origin lands on a chest that
        // already stands.
        test.run("/fill -20 -60 -20 20 -60 20 minecraft:chest");
        ticks(test, 20);
        BlockPos anchor = MicroStructureState.get(test.server).latestPlacement(test.dev.getUUID()).origin;
        assertTrue(test.server.overworld().getBlockState(anchor.above()).is(Blocks.STONE));
        // The chest that was there stays empty instead of receiving the 3 bread from the nbt.
        assertTrue(((Container) test.server.overworld().getBlockEntity(anchor)).isEmpty(), "Dev's chest keeps its own contents");
        test.stop();
    }

    @Test
    void aStructureThatFindsNoSpotIsNotPlacedAndAnOversizedOneIsRejected() throws IOException {
        // KEYS and BLOCKS are placeholders; each definition tries at most 4 spots and never
        // triggers by chance.
        String action = "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [{\"type\": \"micro_structure\", \"attempts\": 4, KEYS, \"blocks\": [BLOCKS]}]}";
        String stone = "{\"block\": \"minecraft:stone\", \"offset\": [0, 0, 0]}";
        // Replacing "0, 0" in [0, 0, 0] yields [0, -1, 0], a stone one below the origin, where air
        // mode would have to replace grass.
        DatapackLoadTest.write(world, "t/ambushes/into_grass.json", action.replace("KEYS", "\"replace_mode\": \"air\"").replace("BLOCKS", stone.replace("0, 0", "0, -1")));
        // The two build-check variants differ only in the inhabited threshold: 50 ticks lies under
        // Dev's 100, 500 above.
        DatapackLoadTest.write(world, "t/ambushes/at_home.json", action.replace("KEYS", "\"player_build_inhabited_ticks\": 50").replace("BLOCKS", stone));
        DatapackLoadTest.write(world, "t/ambushes/in_the_open.json", action.replace("KEYS", "\"player_build_inhabited_ticks\": 500").replace("BLOCKS", stone));
        StringBuilder huge = new StringBuilder(stone);
        // 5000 entries: x is i % 40 - 20 and z is i / 40 % 40 - 20, both in -20..19, and y is i /
        // 1600, 0..3; past the 4096-block limit, so the definition is rejected at load.
        for (int i = 1; i < 5000; i++) huge.append(",{\"block\": \"minecraft:stone\", \"offset\": [").append(i % 40 - 20).append(", ").append(i / 1600).append(", ").append(i / 40 % 40 - 20).append("]}");
        DatapackLoadTest.write(world, "t/ambushes/huge.json", action.replace("KEYS, ", "").replace("BLOCKS", huge));
        TestServer test = new TestServer(world);
        assertNull(AmbushRuntime.registry().find("t:huge"), "more than 4096 blocks");
        // 100 ticks give Dev the inhabited time the build checks read; the output is then cleared
        // so the check below sees only lines from the three triggers.
        ticks(test, 100);
        test.output.clear();
        assertFalse(AmbushRuntime.triggerChained(test.dev, "t:into_grass", true), "air mode can't replace the grass");
        assertFalse(AmbushRuntime.triggerChained(test.dev, "t:at_home", true), "Dev has been here for 100 ticks");
        // No "[block]" line shows the refused attempts changed no blocks.
        assertTrue(test.output.stream().noneMatch(line -> line.startsWith("[block]")), test.output.toString());
        assertTrue(AmbushRuntime.triggerChained(test.dev, "t:in_the_open", true));
        test.stop();
    }

    @Test
    void aBatteryAssemblesLoadsAndFiresItsCannonByItsButtonOnceDevIsInBearing() throws IOException {
        DatapackLoadTest.write(world, "t/ambushes/battery.json", BATTERY);
        TestServer test = new TestServer(world);
        ticks(test, 21);
        BlockPos anchor = MicroStructureState.get(test.server).latestPlacement(test.dev.getUUID()).origin;
        // Dev moves about 30 blocks north of the mount, far outside 20 degrees of the +x aim.
        test.dev.teleportTo(anchor.getX() + 0.5, anchor.getY() + 1, anchor.getZ() - 30.5);
        ticks(test, 60);
        assertFalse(String.join("\n", test.output).contains("[+entity] createbigcannons:he_shell"), "north of it Dev is off its bearing");
        // Now Dev stands about 20 blocks east, along the aim.
        test.dev.teleportTo(anchor.getX() + 20.5, anchor.getY() + 1, anchor.getZ() + 0.5);
        ticks(test, 60);
        String out = String.join("\n", test.output);
        // A powered button and a new shell entity show the mount fired through its button.
        assertTrue(out.contains("minecraft:stone_button[face=floor,facing=north,powered=true]") && out.contains("[+entity] createbigcannons:he_shell"), out);
        String blast = test.output.stream().filter(line -> line.contains("entity.generic.explode at ")).findFirst().orElseThrow();
        // The regex keeps the first number after " at ", the explosion's x, which must fall within
        // 3 blocks of Dev's x.
        assertEquals(anchor.getX() + 20.5, Double.parseDouble(blast.replaceAll(".* at ([-0-9.]+),.*", "$1")), 3, "it hit Dev: " + blast);
        test.stop();
    }

    @Test
    void aBatteryThatNeedsAClearPathFiresPastItsOwnMount() throws IOException {
        // The flag is inserted right after enabled; with the path check on, the battery's own
        // blocks must not stop the shot.
        DatapackLoadTest.write(world, "t/ambushes/battery.json", BATTERY.replace("\"enabled\": true,", "\"enabled\": true, \"require_clear_path\": true,"));
        TestServer test = new TestServer(world);
        ticks(test, 21);
        BlockPos anchor = MicroStructureState.get(test.server).latestPlacement(test.dev.getUUID()).origin;
        test.dev.teleportTo(anchor.getX() + 20.5, anchor.getY() + 1, anchor.getZ() + 0.5);
        ticks(test, 60);
        assertTrue(String.join("\n", test.output).contains("[+entity] createbigcannons:he_shell"), String.join("\n", test.output));
        test.stop();
    }

    @Test
    void aBatteryAimedByItsMountsOwnAnglesFiresAlongItsBarrelsOnly() throws IOException {
        // Without aim_local the aim comes from the mount's own angles, which follow the barrels
        // toward +x.
        DatapackLoadTest.write(world, "t/ambushes/battery.json", BATTERY.replace(", \"aim_local\": [1, 0, 0]", ""));
        TestServer test = new TestServer(world);
        ticks(test, 21);
        BlockPos anchor = MicroStructureState.get(test.server).latestPlacement(test.dev.getUUID()).origin;
        // About 20 blocks west, behind the barrels, Dev must draw no shell.
        test.dev.teleportTo(anchor.getX() - 19.5, anchor.getY() + 1, anchor.getZ() + 0.5);
        ticks(test, 60);
        assertFalse(String.join("\n", test.output).contains("[+entity] createbigcannons:he_shell"), "west of it Dev is behind its barrels");
        test.dev.teleportTo(anchor.getX() + 20.5, anchor.getY() + 1, anchor.getZ() + 0.5);
        ticks(test, 60);
        assertTrue(String.join("\n", test.output).contains("[+entity] createbigcannons:he_shell"), String.join("\n", test.output));
        test.stop();
    }
}
