/*
 * Drives the /ambush operator commands through the server's own command dispatcher, against ambush
 * and faction datapacks written into a temporary world, and checks the captured output lines, the
 * entities tagged "ambush_owned" and the stored AmbushState. The helpers count those tagged
 * entities, measure how many appear over a run of ticks after a clear, and ask the dispatcher for
 * tab completions. One test checks that a dry run reports each action's own error under its JSON
 * path. The other walks through permission refusal, suggestions, dry-run estimates, toggling,
 * natural spawning, cooldown rate scaling and reputation.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmbushCommandsTest {
    /**
     * A chance of 1.0 and checks every 20 ticks make PATROL strike within a 20-tick window. Its
     * single group of two zombies gives the dry-run estimate entities=2 and a strike count of 2.
     * The 600-tick cooldown keeps a second strike out of the windows the tests use.
     */
    private static final String PATROL = """
            {"trigger": {"check_every_ticks": 20, "cooldown_ticks": 600, "chance": {"base": 1.0}},
             "wave": {"radius": 16, "minimum_radius": 6, "groups": [{"entity": "minecraft:zombie", "count": 2}]}}""";

    @TempDir
    Path world;

    /**
     * Spawned ambush entities are recognised only by the "ambush_owned" tag, so this count over
     * every overworld entity is how each test measures a strike.
     */
    private static long owned(TestServer test) {
        long count = 0;
        for (var entity : test.server.overworld().getAllEntities()) if (entity.getTags().contains("ambush_owned")) count++;
        return count;
    }

    /**
     * Clearing first removes entities left by earlier strikes, so the count covers only the given
     * ticks, which are run straight on the server.
     */
    private static long strikesIn(TestServer test, int ticks) {
        test.run("/ambush clear");
        for (int i = 0; i < ticks; i++) test.server.tickServer();
        return owned(test);
    }

    /**
     * The line has no leading slash. It is parsed with a server command source, and the completion
     * future is joined before reading the suggestion texts.
     */
    private static List<String> suggestions(TestServer test, String line) {
        CommandDispatcher<CommandSourceStack> dispatcher = test.server.getCommands().getDispatcher();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, test.server.createCommandSourceStack())).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void aShipDryRunNamesEachActionsOwnFault() throws IOException {
        // The action object is left unclosed on purpose; each definition appends that action's own
        // keys and the closing brace.
        String ship = "{\"type\": \"sable_structure\", \"template\": \"ambush:small_airship\", \"assembly_origin\": [2, 0, 3]";
        // A string where a cannon count is expected must surface as a NumberFormatException in the
        // template check of actions[0].
        DatapackLoadTest.write(world, "t/ambushes/hardware.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [" + ship
                + ", \"hardware_requirements\": {\"minimum_cannons\": \"two\"}}]}");
        // Action "a" has a crew entity and action "b" has lifecycle events but no entities, so
        // only actions[1] should get the living-crew warning.
        DatapackLoadTest.write(world, "t/ambushes/crewless.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [" + ship
                + ", \"structure_key\": \"a\", \"entities\": [{\"entity\": \"minecraft:pillager\"}]}, " + ship + ", \"structure_key\": \"b\", \"sable_events\": [{\"id\": \"close\","
                + " \"trigger\": {\"type\": \"range\", \"range\": 12}, \"actions\": [{\"type\": \"particle\", \"particle\": \"minecraft:poof\"}]}]}]}");
        // Both actions carry the same out-of-template position, so the assertion below expects it
        // reported once under each action's index.
        DatapackLoadTest.write(world, "t/ambushes/positions.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [" + ship
                + ", \"structure_key\": \"a\", \"redstone_activations\": [{\"position\": [9, 9, 9]}]}, " + ship + ", \"structure_key\": \"b\", \"redstone_activations\": [{\"position\": [9, 9, 9]}]}]}");
        TestServer test = new TestServer(world);
        test.run("/ambush dryrun t:hardware");
        test.run("/ambush dryrun t:crewless");
        test.run("/ambush dryrun t:positions");
        String shown = String.join("\n", test.output);
        assertTrue(shown.contains("ERROR: $.actions[0]: template check failed: java.lang.NumberFormatException: For input string: \"two\""), shown);
        assertTrue(shown.contains("$.actions[1]: lifecycle events default to a living-crew gate but no configured crew was found"), shown);
        for (int index = 0; index < 2; index++)
            assertTrue(shown.contains("$.actions[" + index + "].redstone_activations[0].position position [9, 9, 9] is outside template"), shown);
        test.stop();
    }

    @Test
    void operatorCommandsRunThroughTheDispatcher() throws IOException {
        DatapackLoadTest.write(world, "t/ambushes/patrol.json", PATROL);
        DatapackLoadTest.write(world, "t/ambushes/horde.json", PATROL.replace("\"count\": 2", "\"count\": 200}, {\"entity\": \"minecraft:husk\", \"count\": 100"));
        DatapackLoadTest.write(world, "t/ambushes/raid_horde.json", "{\"trigger\": {\"chance\": {\"base\": 0.0}}, \"actions\": [{\"type\": \"raid\","
                + " \"waves\": [{\"groups\": [{\"spawns\": [{\"entity\": \"minecraft:pillager\", \"count\": 300}]}]}]}]}");
        DatapackLoadTest.write(world, "t/ambush_factions/guild.json", """
                {"standing": {"ally_at": 500, "events": [{"on": "threshold", "threshold": 500, "toast": {"title": "Guild friend"}}]}}""");
        TestServer test = new TestServer(world);
        AmbushState state = AmbushState.get(test.server);
        // Run as the non-operator Dev, the toggle must be refused and natural spawning stays
        // enabled.
        test.run("as Dev /ambush natural");
        assertTrue(state.naturalSpawningEnabled(), "a non-operator is refused");
        assertEquals(List.of("t:patrol"), suggestions(test, "ambush toggle t:"));
        // Faction ids come from ambush_factions, so t:guild must be offered as the reputation
        // target.
        assertTrue(suggestions(test, "ambush reputation set Dev ").contains("t:guild"));

        test.run("/ambush dryrun t:patrol Dev");
        test.run("/ambush dryrun t:horde");
        test.run("/ambush dryrun t:raid_horde");
        String shown = String.join("\n", test.output);
        assertTrue(shown.contains("Ambush true dry-run t:patrol: PASS\nESTIMATE: ships=0, entities=2"), shown);
        // The horde replacement yields two groups, 200 zombies and 100 husks, and 300 exceeds the
        // 256 cap. The raid's single spawn of 300 hits the same cap, and splitting after the
        // raid's FAIL header makes sure that error belongs to its own report and not the horde's.
        assertTrue(shown.contains("Ambush true dry-run t:horde: FAIL") && shown.contains("ERROR: entities=300 exceeds maxEntitiesPerEncounter=256"), shown);
        assertTrue(shown.contains("Ambush true dry-run t:raid_horde: FAIL") && shown.split("t:raid_horde: FAIL", 2)[1].contains("ERROR: entities=300 exceeds maxEntitiesPerEncounter=256"), shown);
        assertEquals(0, owned(test), "a dry run spawns nothing");

        test.run("/ambush toggle t:patrol");
        assertEquals(0, strikesIn(test, 40), "turned off");
        test.run("/ambush spawning t:patrol true");
        assertEquals(2, strikesIn(test, 20), "turned on again");
        test.run("/ambush natural");
        // The strike just before left a 600-tick cooldown, so it is cleared; otherwise the
        // cooldown alone would yield 0 and the natural-spawning check would prove nothing.
        state.cooldowns(test.dev.getUUID()).clear();
        assertEquals(0, strikesIn(test, 40), "natural spawning off");
        test.run("/ambush natural");
        assertEquals(2, strikesIn(test, 20), "natural spawning on");

        long now = test.server.overworld().getGameTime();
        long remaining = state.cooldowns(test.dev.getUUID()).get("default") - now;
        test.run("/ambush rate 2");
        // Rate 2 should halve the remaining "default" cooldown: with 581 ticks left, 581 / 2.0 =
        // 290.5 rounds to 291.
        assertEquals(Math.round(remaining / 2.0), state.cooldowns(test.dev.getUUID()).get("default") - now);

        test.output.clear();
        // Setting 600 crosses the faction's ally_at threshold of 500, which must send the "Guild
        // friend" toast packet to Dev. The listed value the test expects afterwards is 650.
        test.run("/ambush reputation set Dev t:guild 600");
        test.run("/ambush reputation list Dev");
        assertTrue(test.output.contains("[packet Dev] ambush:toast ToastPayload[title=Guild friend, description=, icon=]"), test.output.toString());
        assertTrue(test.output.contains("Dev's reputation: t:guild=650"), test.output.toString());
        test.stop();
    }
}
