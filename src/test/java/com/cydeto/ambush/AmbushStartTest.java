/*
 * Starts a test server over a temporary world and checks that the ambush mod is loaded. It checks
 * that both horn items and the faction_call data component are registered under the mod's
 * namespace, and that the safety config holds its defaults. It then gives Dev a villager horn
 * through the /give command to confirm the item is usable in game.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmbushStartTest {
    @TempDir
    Path world;

    @Test
    void serverStartsWithTheModItsHornsComponentAndConfig() throws Exception {
        TestServer test = new TestServer(world);
        assertTrue(ModList.get().isLoaded("ambush"));
        assertEquals(AmbushItems.VILLAGER_HORN.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse("ambush:villager_horn")));
        assertEquals(AmbushItems.PIGLIN_HORN.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse("ambush:piglin_horn")));
        assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse("ambush:faction_call")));
        assertEquals(256, AmbushSafetyConfig.MAX_ENTITIES.get());
        // Reading the generated server config file checks the default written to disk, in addition
        // to the in-memory limit checked above.
        assertTrue(Files.readString(world.resolve("serverconfig/ambush-server.toml")).contains("invasionMaxLiveEntities = 200"));

        test.run("/give Dev ambush:villager_horn");
        assertEquals(1, test.dev.getInventory().countItem(AmbushItems.VILLAGER_HORN.get()));
        assertTrue(test.output.contains("Gave 1 [Villager Horn] to Dev"), test.output.toString());
        test.stop();
    }
}
