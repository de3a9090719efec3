package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Run in a JVM of its own (pom.xml, execution mods-absent) with the optional mods' stand-ins left out. */
class ModsAbsentTest {
    @TempDir
    Path world;

    @Test
    void withoutTheOptionalModsTheirClassesAreMissingAndTheirJobsDegrade() throws IOException {
        // The assumption skips this test rather than failing it in any run where ftbquests is
        // loaded normally.
        assumeTrue(TransformingClassLoader.isLeftOut("ftbquests"), "runs only in the mods-absent execution");
        // A base chance of 0.0 keeps this ambush from firing on its own, so the test only checks
        // whether the definition survives loading.
        DatapackLoadTest.write(world, "t/ambushes/ship_ropes.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [{\"type\": \"sable_structure\","
                + " \"template\": \"ambush:small_airship\", \"rope_links\": [{\"from\": [0, 0, 0], \"to\": [1, 0, 0]}]}]}");
        DatapackLoadTest.write(world, "t/ambushes/shell_rain.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [{\"type\": \"cbc_shell_rain\", \"count\": 2}]}");
        TestServer test = ModIntegrationsTest.startWithQuests(world);
        for (String mod : List.of("createbigcannons", "create", "simulated", "ftbquests", "pillagerguns")) assertFalse(ModList.get().isLoaded(mod), mod);
        // Class.forName must throw for each name, which shows the mods' classes cannot be reached
        // at all, not just that they are unregistered.
        for (String name : List.of("rbasamoyai.createbigcannons.index.CBCDataComponents", "dev.ftb.mods.ftbquests.events.ObjectStartedEvent",
                "dev.architectury.event.EventResult", "dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior",
                "com.aero.pillagerguns.ai.GunAttackGoal", "com.simibubi.create.content.fluids.potion.PotionFluidHandler"))
            assertThrows(ClassNotFoundException.class, () -> Class.forName(name), name);
        assertFalse(CbcCannonController.supportedVersion());
        assertFalse(RopeController.supported());
        // The quest-driven ambush can still be started directly even though the quest mod is gone.
        assertTrue(AmbushRuntime.triggerChained(test.dev, "t:quest_wave", true), "the quest's ambush still runs by other means");
        test.run("/ftbquests start Dev raid");
        // Killing every owned mob gives a quest hook its chance to print; the output check below
        // expects it never does.
        for (Entity mob : ModIntegrationsTest.owned(test)) mob.hurt(test.server.overworld().damageSources().playerAttack(test.dev), 1000);
        ModIntegrationsTest.ticks(test, 2);
        String out = String.join("\n", test.output);
        assertFalse(out.contains("[ftbquests]"), out);
        // With the quest mod gone, the "/ftbquests" command above is rejected as an unknown
        // command.
        assertTrue(out.contains("Unknown command"), out);
        // A definition whose action needs an absent mod is dropped at load, so looking it up
        // returns null.
        assertEquals(null, AmbushRuntime.registry().find("t:ship_ropes"), "a ship needs Simulated");
        assertEquals(null, AmbushRuntime.registry().find("t:shell_rain"), "a shell rain needs Create Big Cannons");
        String gunboats = "{\"actions\": [{\"type\": \"sable_formation\", \"members\": [{\"template\": \"t:gunship\", \"required_mods\": [\"createbigcannons\"],"
                + " \"initial_cannon_loads\": [{\"apply_to_all\": true}], \"fallback\": {\"template\": \"ambush:small_airship\"}}]}]}";
        // Only "simulated" is reported missing: the member's createbigcannons requirement is
        // covered by its fallback template.
        assertEquals(List.of("simulated"), AmbushCompatibility.missingRequirements(com.google.gson.JsonParser.parseString(gunboats).getAsJsonObject()),
                "an armed member flies its unarmed fallback without Create Big Cannons");
        test.stop();
    }
}
