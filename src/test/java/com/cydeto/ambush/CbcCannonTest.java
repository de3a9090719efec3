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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Create Big Cannons present (its stand-in): a mounted cannon assembled, loaded and fired as the mod does it. */
class CbcCannonTest {
    @TempDir
    Path world;

    @Test
    void anAssembledCannonIsLoadedAndItsShotFliesAndExplodesCreditedToItsOperator() throws IOException {
        TestServer test = new TestServer(world);
        ServerLevel level = test.server.overworld();
        assertTrue(CbcCannonController.supportedVersion());
        BlockPos mountPos = new BlockPos(20, 80, 0);
        test.run("/setblock 20 80 0 createbigcannons:cannon_mount");
        test.run("/fill 20 81 -2 20 81 0 createbigcannons:cannon_barrel");
        test.run("/fill 15 76 -20 25 86 -20 minecraft:stone");
        JsonObject assembly = JsonParser.parseString("{\"mount_positions\": [[0, 0, 0]], \"lever_delay_ticks\": 0}").getAsJsonObject();
        RuntimeStructureInitializer.Result assembled = null;
        for (int tick = 0; tick < 10 && !CbcCannonController.hasContraption(level.getBlockEntity(mountPos)); tick++) {
            assembled = RuntimeStructureInitializer.assembleCannons(level, mountPos, assembly, new HashSet<>(), tick);
            ModIntegrationsTest.ticks(test, 1);
        }
        BlockEntity mount = level.getBlockEntity(mountPos);
        assertTrue(CbcCannonController.hasContraption(mount), String.valueOf(assembled));
        assertTrue(level.getBlockState(new BlockPos(20, 81, -1)).isAir(), "the barrels became the cannon");

        JsonObject load = JsonParser.parseString("{\"propellant_stack_snbt\": \"{id:\\\"createbigcannons:big_cartridge\\\"}\","
                + " \"fuze\": \"createbigcannons:impact_fuze\"}").getAsJsonObject();
        assertTrue(CbcCannonController.initialize(level, mount, load));
        CbcCannonController.CannonLoadState state = CbcCannonController.inspectLoad(level, mount);
        assertEquals(new CbcCannonController.CannonLoadState(true, "createbigcannons:he_shell", 1, "createbigcannons:big_cartridge"), state);
        assertTrue(CbcCannonController.initialize(level, mount, load), "the same load again is already there");

        Entity cannon = level.getEntities((Entity) null,
                new net.minecraft.world.phys.AABB(mountPos).inflate(2), e -> e.getClass().getName().endsWith("PitchOrientedContraptionEntity")).get(0);
        test.dev.startRiding(cannon);
        CbcCannonController.AssembledCannonFireResult fired = CbcCannonController.fireAssembledCannon(level, mount, mountPos, null, 8, List.of(), List.of());
        assertEquals(Boolean.TRUE, fired.successfulShot());
        assertFalse(CbcCannonController.inspectLoad(level, mount).loaded(), "the fire spent the load");
        Entity shell = level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(mountPos).inflate(6),
                e -> e.getType().toString().equals("createbigcannons:he_shell")).get(0);
        assertEquals(test.dev.getUUID(), shell.getPersistentData().getUUID("ambush_firing_player"), "the mixin credits the operator");
        assertFalse(CbcCannonController.fireAssembledCannon(level, mount, mountPos, null, 8, List.of(), List.of()).successfulShot(), "nothing left to fire");

        ModIntegrationsTest.ticks(test, 30);
        String out = String.join("\n", test.output);
        assertTrue(shell.isRemoved(), out);
        assertTrue(shell.getZ() < -18 && shell.getZ() > -22, "it flew north to the wall: " + shell.position());
        assertTrue(level.getBlockState(BlockPos.containing(shell.position())).isAir(), "the explosion broke the wall where it hit");
        assertNotNull(CbcCannonController.physicalAimOfMount(mount));
        test.stop();
    }
}
