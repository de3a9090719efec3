/*
 * Writes JSON datapack files into a temporary world, starts a TestServer over it, and asserts
 * which ambush definitions and factions the runtime registry accepted. The tests check that each
 * bad file is rejected alone while its neighbours still load, and that a corrected file loads
 * after /reload. They also cover optional blocks, legacy key rewriting and weighted index
 * selection. The static write helper is shared by the other test classes to lay out their
 * datapacks.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatapackLoadTest {
    /**
     * A fragment without braces: tests wrap it as "{" + WAVE + "}" or append more keys after a
     * comma. The chance of 1.0 makes the trigger succeed, and the single group asks for two
     * zombies.
     */
    private static final String WAVE = "\"trigger\":{\"chance\":{\"base\":1.0}},\"wave\":{\"groups\":[{\"entity\":\"minecraft:zombie\",\"count\":2}]}";

    @TempDir
    Path world;

    /**
     * A file such as "t/ambushes/good.json" lands under datapacks/test/data/, so its namespace is
     * t and the tests look it up as "t:good". The parent directories are created first because
     * Files.writeString does not create them, and an existing file is overwritten, which the
     * reload step depends on.
     */
    static void write(Path world, String file, String json) throws IOException {
        Path path = world.resolve("datapacks/test/data/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, json);
    }

    @Test
    void definitionsAndFactionsLoadAndBadFilesAreRejectedAlone() throws IOException {
        write(world, "t/ambushes/good.json", "{" + WAVE + "}");
        // Uses the easy format's own keys (format, preset, mob, amount) in place of a trigger and
        // wave, and must still load.
        write(world, "t/ambushes/easy.json", "{\"format\":\"easy\",\"preset\":\"night\",\"mob\":\"minecraft:skeleton\",\"amount\":3}");
        write(world, "t/ambushes/unknown_key.json", "{" + WAVE + ",\"bogus\":1}");
        write(world, "t/ambushes/unknown_action.json", "{" + WAVE + ",\"actions\":[{\"type\":\"teleport_everyone\"}]}");
        write(world, "t/ambushes/bad_faction.json", "{" + WAVE + ",\"default_faction\":\"Not A Faction!\"}");
        write(world, "t/ambushes/needs_mod.json", "{" + WAVE + ",\"_required_mods\":[\"nosuchmod\"]}");
        write(world, "t/ambushes/not_json.json", "this is { not json");
        // Lists the same faction as both ally and enemy, and is expected to appear under "t:torn"
        // in the factions' rejected map.
        write(world, "t/ambush_factions/torn.json", "{\"allied_with\":[\"ambush:piglin\"],\"hostile_to\":[\"ambush:piglin\"]}");
        // Every file is written before the server starts, because the assertions that follow read
        // what was loaded at startup.
        TestServer test = new TestServer(world);
        AmbushRegistry registry = AmbushRuntime.registry();
        assertNotNull(registry.find("t:good"));
        // One spawn entry for the one group, even though that group's count is 2.
        assertEquals(1, registry.find("t:good").spawns().size());
        assertNotNull(registry.find("t:easy"));
        // Each id doubles as the assertion message, so a failure names the file that slipped
        // through.
        for (String rejected : new String[] {"t:unknown_key", "t:unknown_action", "t:bad_faction", "t:needs_mod", "t:not_json"})
            assertNull(registry.find(rejected), rejected);
        assertNull(registry.find(""));
        // Both built-in factions stay declared even though the file that refers to one of them was
        // rejected.
        assertTrue(AmbushRuntime.factions().declared(ResourceLocation.parse("ambush:villager")));
        assertTrue(AmbushRuntime.factions().declared(ResourceLocation.parse("ambush:piglin")));
        assertTrue(AmbushRuntime.factions().rejected().containsKey("t:torn"));

        // Replaces the broken file with valid content; after /reload the registry is fetched again
        // and the id now resolves.
        write(world, "t/ambushes/not_json.json", "{" + WAVE + "}");
        test.run("/reload");
        assertNotNull(AmbushRuntime.registry().find("t:not_json"));
        test.stop();
    }

    @Test
    void validOptionalBlocksLoadAndMalformedOnesAreRejected() throws IOException {
        // The player-distance gate gives only a horizontal axis, which must be enough.
        write(world, "t/ambushes/gate.json", "{" + WAVE + ",\"actions\":[{\"type\":\"sound\",\"sound\":\"minecraft:ambient.cave\",\"suppress_when_player_within\":{\"horizontal\":16}}]}");
        write(world, "t/ambushes/audio.json", "{" + WAVE + ",\"encounter_audio\":{\"sound\":\"minecraft:ambient.cave\"}}");
        write(world, "t/ambushes/silent.json", "{" + WAVE + ",\"encounter_audio\":{\"volume\":1}}");
        // The target rope length of 30 for sequence "lower" lies within the default bounds of 10
        // to 40 that the assertion message names.
        write(world, "t/ambushes/winch.json", "{" + WAVE + ",\"actions\":[{\"type\":\"sable_structure\",\"template\":\"ambush:small_airship\",\"assembly_origin\":[2,0,3],"
                + "\"conditional_redstone_sequences\":[{\"id\":\"lower\",\"steps\":[{\"operation\":\"toggle\",\"component\":\"levers\"}]}],\"rope_winch_controller\":{"
                + "\"drivetrains\":[{\"engine_local\":[0,0,0],\"clutch_local\":[0,0,1],\"gearshift_local\":[0,0,2]}],\"sequence_target_rope_lengths\":{\"lower\":30}}}]}");
        // Left open after the toggle operation, so the two files below differ only in how they
        // finish the step: a fractional position, or a fractional delay_ticks.
        String step = "{" + WAVE + ",\"actions\":[{\"type\":\"sable_structure\",\"template\":\"ambush:small_airship\",\"assembly_origin\":[2,0,3],"
                + "\"conditional_redstone_sequences\":[{\"id\":\"x\",\"steps\":[{\"operation\":\"toggle\",";
        write(world, "t/ambushes/half_position.json", step + "\"position\":[1.5,0,0]}]}]}]}");
        write(world, "t/ambushes/half_delay.json", step + "\"component\":\"levers\",\"delay_ticks\":2.5}]}]}]}");
        TestServer test = new TestServer(world);
        assertNotNull(AmbushRuntime.registry().find("t:gate"), "a one-axis gate");
        assertNotNull(AmbushRuntime.registry().find("t:winch"), "a sequence rope length within the default bounds 10..40");
        assertNotNull(AmbushRuntime.registry().find("t:audio"), "root encounter_audio");
        assertNull(AmbushRuntime.registry().find("t:silent"), "root encounter_audio without sound");
        assertNull(AmbushRuntime.registry().find("t:half_position"), "a fractional sequence position");
        assertNull(AmbushRuntime.registry().find("t:half_delay"), "a fractional sequence delay_ticks");
        test.stop();
    }

    @Test
    void legacyActionKeysCompileToTheirCurrentForms() throws IOException {
        // Old keys: a despawn flag with a tick count, and a rotation given in degrees.
        write(world, "t/ambushes/legacy.json", "{" + WAVE + ",\"actions\":[{\"type\":\"sound\",\"sound\":\"minecraft:ambient.cave\",\"split_off_despawn\":true,"
                + "\"split_off_despawn_ticks\":300,\"schematic_rotation_degrees\":350}]}");
        TestServer test = new TestServer(world);
        JsonObject action = AmbushRuntime.registry().find("t:legacy").raw().getAsJsonArray("actions").get(0).getAsJsonObject();
        // The flag and its tick count merge into one cleanup object with mode "timed" and the same
        // 300 ticks.
        assertEquals("{\"mode\":\"timed\",\"despawn_after_ticks\":300}", action.get("split_fragment_cleanup").toString());
        assertEquals("none", action.get("schematic_rotation").getAsString(), "350 degrees");
        test.stop();
    }

    @Test
    void weightedSelectionNeverPicksZeroOrNegativeWeights() {
        // Only index 2 holds a positive weight; zeros, the negative and NaN are never picked, so
        // every roll, including the out-of-range 1.0 and -1.0, lands on 2.
        double[] weights = {0.0, -3.0, 2.0, Double.NaN, 0.0};
        for (double roll : new double[] {0.0, 0.5, 0.999, 1.0, -1.0}) assertEquals(2, WeightedSelection.chooseIndex(weights, roll));
        // No positive weight, and an empty array, both yield -1.
        assertEquals(-1, WeightedSelection.chooseIndex(new double[] {0.0, -1.0}, 0.5));
        assertEquals(-1, WeightedSelection.chooseIndex(new double[0], 0.5));
        // The expected index matches a roll of 0.5 scaled to 2 out of the total 4, which lies past
        // the first weight of 1.
        assertEquals(1, WeightedSelection.chooseIndex(new double[] {1.0, 3.0}, 0.5));
    }
}
