/*
 * Exercises the mod's cannon handling against Create Big Cannons blocks in a running test server.
 * The first test builds a mount with barrels and retries assembly each tick until a contraption
 * exists. It then loads that cannon through CbcCannonController, seats Dev as operator and fires.
 * It follows the shell into a stone wall and repeats the shot with a poison fluid shell. The
 * second test writes a gunship structure and an ambush definition that spawns it. It reads the
 * captured output to check rope links, a first shot exploding near Dev, a wait for reload, and no
 * shot once Dev is in another level.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Create Big Cannons present (its stand-in): a mounted cannon assembled, loaded and fired as the mod does it. */
class CbcCannonTest {
    /**
     * Datapacks, including the gunship structure template, are written under this world before the
     * server starts.
     */
    @TempDir
    Path world;

    @Test
    void anAssembledCannonIsLoadedAndItsShotFliesAndExplodesCreditedToItsOperator() throws IOException {
        TestServer test = new TestServer(world);
        ServerLevel level = test.server.overworld();
        assertTrue(CbcCannonController.supportedVersion());
        // The mount sits at (20, 80, 0) with barrels above it running north to z = -2. A stone
        // wall at z = -20 is the target the shot is expected to hit.
        BlockPos mountPos = new BlockPos(20, 80, 0);
        test.run("/setblock 20 80 0 createbigcannons:cannon_mount");
        test.run("/fill 20 81 -2 20 81 0 createbigcannons:cannon_barrel");
        test.run("/fill 15 76 -20 25 86 -20 minecraft:stone");
        // Mount position [0, 0, 0] is relative to mountPos, which is passed as the origin below; a
        // lever delay of 0 asks for no wait.
        JsonObject assembly = JsonParser.parseString("{\"mount_positions\": [[0, 0, 0]], \"lever_delay_ticks\": 0}").getAsJsonObject();
        RuntimeStructureInitializer.Result assembled = null;
        // Assembly may not finish in one tick, so it is retried for up to 10 ticks until the
        // mount's block entity reports a contraption. The last result is kept for the failure
        // message.
        for (int tick = 0; tick < 10 && !CbcCannonController.hasContraption(level.getBlockEntity(mountPos)); tick++) {
            assembled = RuntimeStructureInitializer.assembleCannons(level, mountPos, assembly, new HashSet<>(), tick);
            ModIntegrationsTest.ticks(test, 1);
        }
        BlockEntity mount = level.getBlockEntity(mountPos);
        assertTrue(CbcCannonController.hasContraption(mount), String.valueOf(assembled));
        // A barrel block turning to air shows the barrels were taken into the assembled
        // contraption entity.
        assertTrue(level.getBlockState(new BlockPos(20, 81, -1)).isAir(), "the barrels became the cannon");

        JsonObject load = JsonParser.parseString("{\"propellant_stack_snbt\": \"{id:\\\"createbigcannons:big_cartridge\\\"}\","
                + " \"fuze\": \"createbigcannons:impact_fuze\"}").getAsJsonObject();
        // The load names only propellant and fuze, yet the expected state has an HE shell and one
        // cartridge. A second identical initialize must still return true.
        assertTrue(CbcCannonController.initialize(level, mount, load));
        CbcCannonController.CannonLoadState state = CbcCannonController.inspectLoad(level, mount);
        assertEquals(new CbcCannonController.CannonLoadState(true, "createbigcannons:he_shell", 1, "createbigcannons:big_cartridge"), state);
        assertTrue(CbcCannonController.initialize(level, mount, load), "the same load again is already there");

        // The cannon entity is found by class name within two blocks of the mount; Dev rides it so
        // that he is credited as the operator.
        Entity cannon = level.getEntities((Entity) null,
                new net.minecraft.world.phys.AABB(mountPos).inflate(2), e -> e.getClass().getName().endsWith("PitchOrientedContraptionEntity")).get(0);
        test.dev.startRiding(cannon);
        CbcCannonController.AssembledCannonFireResult fired = CbcCannonController.fireAssembledCannon(level, mount, mountPos, null, 8, List.of(), List.of());
        assertEquals(Boolean.TRUE, fired.successfulShot());
        assertFalse(CbcCannonController.inspectLoad(level, mount).loaded(), "the fire spent the load");
        Entity shell = level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(mountPos).inflate(6),
                e -> e.getType().toString().equals("createbigcannons:he_shell")).get(0);
        // The shell's persistent data must carry Dev's UUID under "ambush_firing_player".
        assertEquals(test.dev.getUUID(), shell.getPersistentData().getUUID("ambush_firing_player"), "the mixin credits the operator");
        // Without a reload the spent cannon has nothing to fire.
        assertFalse(CbcCannonController.fireAssembledCannon(level, mount, mountPos, null, 8, List.of(), List.of()).successfulShot(), "nothing left to fire");

        ModIntegrationsTest.ticks(test, 30);
        String out = String.join("\n", test.output);
        assertTrue(shell.isRemoved(), out);
        // A z between -22 and -18 puts the shell at the wall at z = -20, and air at its position
        // shows the blast broke the stone there.
        assertTrue(shell.getZ() < -18 && shell.getZ() > -22, "it flew north to the wall: " + shell.position());
        assertTrue(level.getBlockState(BlockPos.containing(shell.position())).isAir(), "the explosion broke the wall where it hit");
        assertNotNull(CbcCannonController.physicalAimOfMount(mount));

        // The first blast broke the wall, so it is refilled before the fluid shell is loaded and
        // fired.
        JsonObject poison = JsonParser.parseString("{\"shell\": {\"type\": \"cbc_fluid_shell\", \"potion\": \"minecraft:poison\"},"
                + " \"propellant_stack_snbt\": \"{id:\\\"createbigcannons:big_cartridge\\\"}\", \"fuze\": \"createbigcannons:impact_fuze\"}").getAsJsonObject();
        test.run("/fill 15 76 -20 25 86 -20 minecraft:stone");
        assertTrue(CbcCannonController.initialize(level, mount, poison));
        assertEquals("createbigcannons:fluid_shell", CbcCannonController.inspectLoad(level, mount).projectileId());
        assertEquals(Boolean.TRUE, CbcCannonController.fireAssembledCannon(level, mount, mountPos, null, 8, List.of(), List.of()).successfulShot());
        ModIntegrationsTest.ticks(test, 30);
        // The fluid shell's burst is seen only in the output: 2000 mB of potion fluid carrying
        // poison.
        assertTrue(String.join("\n", test.output).contains("[fluid shell] create:potion (2000 mB, minecraft:poison) bursts"), String.join("\n", test.output));
        test.stop();
    }

    /** A gunship's hull of planks with a cannon (mount at [2, 1, 3], four barrels north of it) and a rope winch and connector. */
    private void writeGunship() throws IOException {
        // Size is 5 by 3 by 7. Palette order fixes the state indices stored in the hull map: 0
        // planks, 1 mount, 2 barrel, 3 winch, 4 connector.
        CompoundTag template = new CompoundTag();
        ListTag size = new ListTag(), palette = new ListTag(), blocks = new ListTag();
        for (int v : new int[] {5, 3, 7}) size.add(IntTag.valueOf(v));
        template.put("size", size);
        List<String> ids = List.of("minecraft:oak_planks", "createbigcannons:cannon_mount", "createbigcannons:cannon_barrel", "simulated:rope_winch", "simulated:rope_connector");
        for (String id : ids) {
            CompoundTag state = new CompoundTag();
            state.putString("Name", id);
            palette.add(state);
        }
        template.put("palette", palette);
        java.util.Map<BlockPos, Integer> hull = new java.util.LinkedHashMap<>();
        // betweenClosed reuses one mutable position, so each is made immutable before it becomes a
        // map key. The full 5 by 7 deck lies at y = 0, below every other block, so none is
        // overwritten.
        for (BlockPos deck : BlockPos.betweenClosed(BlockPos.ZERO, new BlockPos(4, 0, 6))) hull.put(deck.immutable(), 0);
        hull.put(new BlockPos(2, 1, 3), 1);
        // Barrels at y = 2 for z 0 to 3 sit over the mount at z = 3 and run north to z = 0.
        for (int z = 0; z < 4; z++) hull.put(new BlockPos(2, 2, z), 2);
        // The winch at (0, 1, 6) and connector at (4, 1, 6) match the rope link endpoints in the
        // definition below.
        hull.put(new BlockPos(0, 1, 6), 3);
        hull.put(new BlockPos(4, 1, 6), 4);
        hull.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            ListTag at = new ListTag();
            for (int v : new int[] {pos.getX(), pos.getY(), pos.getZ()}) at.add(IntTag.valueOf(v));
            block.put("pos", at);
            block.putInt("state", state);
            blocks.add(block);
        });
        template.put("blocks", blocks);
        // The file lands at data/t/structure/gunship.nbt in the test datapack, which is the
        // t:gunship template the ambush names.
        java.nio.file.Files.createDirectories(world.resolve("datapacks/test/data/t/structure"));
        NbtIo.writeCompressed(template, world.resolve("datapacks/test/data/t/structure/gunship.nbt"));
    }

    @Test
    void aShipsCannonIsLoadedFiresAtDevInRangeAndIsLoadedAgainAndItsRopesAreLinked() throws IOException {
        writeGunship();
        String shell = "\"shell_stack_snbt\": \"{id:\\\"createbigcannons:he_shell\\\"}\", \"propellant_stack_snbt\": \"{id:\\\"createbigcannons:big_cartridge\\\"}\"";
        // A 24000-tick cooldown allows one ambush during the test, and disabled ship AI keeps the
        // gunship in place. The fire activation starts after 20 ticks and repeats every 40 within
        // range 96. The mount at [2, 1, 3] is reloaded 60 ticks after it is spent.
        DatapackLoadTest.write(world, "t/ambushes/gunship.json", "{\"trigger\": {\"check_every_ticks\": 20, \"cooldown_ticks\": 24000, \"chance\": {\"base\": 1.0}},"
                + " \"actions\": [{\"type\": \"sable_structure\", \"template\": \"t:gunship\", \"assembly_origin\": [2, 0, 3], \"structure_key\": \"gunship\","
                + " \"offset_y\": 12, \"ship_ai\": {\"mode\": \"disabled\"}, \"rope_links\": [{\"from\": [0, 1, 6], \"to\": [4, 1, 6]}],"
                + " \"initial_cannon_loads\": [{\"apply_to_all\": true, " + shell + "}],"
                + " \"cannon_reloads\": [{\"mount_local\": [2, 1, 3], \"reload_after_ticks\": 60, " + shell + "}],"
                + " \"cannon_mount_aiming\": [{\"id\": \"gun\", \"mount_local\": [2, 1, 3], \"pitch_wheel_local\": [1, 1, 3], \"velocity\": 2}],"
                + " \"redstone_activations\": [{\"fire_mount_local\": [2, 1, 3], \"range\": 96, \"repeat_ticks\": 40, \"after_ticks\": 20}]}]}");
        TestServer test = new TestServer(world);
        // After 50 ticks the ropes must be linked and exactly one HE shell spawned.
        ModIntegrationsTest.ticks(test, 50);
        String out = String.join("\n", test.output);
        assertTrue(out.contains("[rope] strand") && out.contains(" links "), out);
        assertEquals(1, test.output.stream().filter(line -> line.contains("[+entity] createbigcannons:he_shell")).count(), out);
        ModIntegrationsTest.ticks(test, 40);
        out = String.join("\n", test.output);
        assertTrue(out.contains("entity.generic.explode"), out);
        String blast = test.output.stream().filter(line -> line.contains("entity.generic.explode")).findFirst().orElseThrow();
        // The explosion sound line holds its position as "at x, y, z"; the regex pulls out the
        // three numbers to check the blast landed within 6 blocks of Dev.
        String[] at = blast.replaceAll(".* at ([-0-9.]+), ([-0-9.]+), ([-0-9.]+) .*", "$1 $2 $3").split(" ");
        assertTrue(test.dev.position().distanceTo(new net.minecraft.world.phys.Vec3(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]))) < 6, blast);
        // Another 40-tick shot window has passed, but the cannon is still waiting for its reload,
        // so no second shell appears yet.
        assertEquals(1, test.output.stream().filter(line -> line.contains("[+entity] createbigcannons:he_shell")).count(), "spent: it waits for its reload");
        ModIntegrationsTest.ticks(test, 40);
        assertEquals(2, test.output.stream().filter(line -> line.contains("[+entity] createbigcannons:he_shell")).count(), String.join("\n", test.output));
        // Once Dev is in the Nether, 120 more ticks must bring no third shell even with the cannon
        // reloaded.
        test.run("as Dev travel the_nether");
        ModIntegrationsTest.ticks(test, 120);
        assertEquals(2, test.output.stream().filter(line -> line.contains("[+entity] createbigcannons:he_shell")).count(), "no shot at Dev in another level");
        test.stop();
    }
}
