/*
 * Runs ambush actions against the player Dev on a TestServer and checks their effects through the
 * server's text output and the world's block state. strike writes a single definition holding the
 * given actions, starts the server and ticks until the interval check has fired. spawned parses
 * the "[+entity]" output lines to recover where each entity of a type joined the level, in join
 * order. The tests cover sound and fog delivery along with the fog's client-side application,
 * projectile and entity rains, multi-step waves, dimension-limited spawns, and temporary
 * structures and platforms.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EffectActionsTest {
    /**
     * Group 1 is the entity type and groups 2 to 4 its x, y and z, each possibly negative and
     * fractional.
     */
    private static final Pattern SPAWNED = Pattern.compile("\\[\\+entity] (\\S+) .* at (-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+) in");

    @TempDir
    Path world;

    /** Starts the server with one definition of the given actions and ticks until it strikes Dev. */
    private TestServer strike(String actions) throws IOException {
        // A chance of 1.0 strikes at the first check, and the 100000-tick cooldown keeps any
        // second strike out of the test. The definition holds no wave, only the given actions.
        DatapackLoadTest.write(world, "t/ambushes/effects.json",
                "{\"trigger\": {\"check_every_ticks\": 20, \"cooldown_ticks\": 100000, \"chance\": {\"base\": 1.0}}, \"actions\": [" + actions + "]}");
        TestServer test = new TestServer(world);
        // Ticks at least once, then stops on the first tick whose game time is a multiple of 20,
        // matching check_every_ticks 20.
        do test.server.tickServer(); while (test.server.overworld().getGameTime() % 20 != 0);
        return test;
    }

    private static void ticks(TestServer test, int n) {
        for (int i = 0; i < n; i++) test.server.tickServer();
    }

    /** Where each entity of a type joined the level, from the output. */
    private static List<Vec3> spawned(TestServer test, String type) {
        List<Vec3> found = new ArrayList<>();
        for (String line : test.output) {
            Matcher matcher = SPAWNED.matcher(line);
            if (matcher.find() && matcher.group(1).equals(type))
                found.add(new Vec3(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3)), Double.parseDouble(matcher.group(4))));
        }
        return found;
    }

    @Test
    void soundAndFogReachDevAndOnTheSinglePlayerHostTheFogIsAppliedThenCleared() throws IOException {
        // Written before strike starts the server, so the load-time check on near versus far can
        // reject it.
        DatapackLoadTest.write(world, "t/ambushes/inverted.json", "{\"trigger\": {}, \"actions\": [{\"type\": \"fog\", \"near_distance\": 40, \"far_distance\": 10}]}");
        // A static field, so the finally block restores it for the other tests. Under CLIENT the
        // server also applies the fog as the single-player host, which produces the "[client]"
        // lines checked below.
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            TestServer test = strike("{\"type\": \"sound\", \"sound\": \"minecraft:entity.ender_dragon.growl\", \"volume\": 2.0, \"pitch\": 0.5},"
                    + "{\"type\": \"fog\", \"near_distance\": 2, \"far_distance\": 24, \"color\": \"#ff0000\", \"duration_ticks\": 40, \"fade_in_ticks\": 1, \"fade_out_ticks\": 1}");
            assertNull(AmbushRuntime.registry().find("t:inverted"), "near above far is rejected");
            assertTrue(test.output.stream().anyMatch(line -> line.startsWith("[sound Dev] minecraft:entity.ender_dragon.growl") && line.endsWith("(volume 2.00, pitch 0.50)")));
            assertTrue(test.output.stream().anyMatch(line -> line.startsWith("[packet Dev] ambush:fog")));
            // With a one-tick fade-in, the next tick shows the full fog: near 2, far 24, and
            // #ff0000 as the colour 1.00 0.00 0.00.
            ticks(test, 1);
            assertTrue(test.output.contains("[client] fog: near 2.0, far 24.0, sphere, colour 1.00 0.00 0.00"), String.join("\n", test.output));
            // 40 ticks covers the 40-tick duration plus the one-tick fade-out. The reduce keeps
            // only the last fog line logged, which must show the cleared values.
            ticks(test, 40);
            assertEquals("[client] fog: near 172.8, far 192.0, cylinder, colour 0.75 0.85 1.00",
                    test.output.stream().filter(line -> line.startsWith("[client] fog")).reduce((first, last) -> last).orElseThrow());
            // Sent straight to Dev to check that the client handler logs the title and the message
            // joined by a colon.
            PacketDistributor.sendToPlayer(test.dev, new ToastPayload("Ambushed", "They came at night", ""));
            assertTrue(test.output.contains("[client] toast: Ambushed: They came at night"));
            test.stop();
        } finally {
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        }
    }

    @Test
    void rainsAndFireworksDropOverDevOrFlyFromTheirSourceAfterTheTelegraph() throws IOException {
        TestServer test = strike("{\"type\": \"arrow_rain\", \"count\": 4, \"height\": 20, \"spread\": 3},"
                + "{\"type\": \"potion_rain\", \"potion\": \"minecraft:poison\", \"bursts\": [{\"count\": 1}, {\"count\": 2, \"after_ticks\": 10}]},"
                + "{\"type\": \"entity_rain\", \"entity\": \"minecraft:zombie\", \"count\": 2, \"height\": 3},"
                + "{\"type\": \"directional_arrow_rain\", \"count\": 3, \"telegraph\": {\"duration_ticks\": 20}},"
                + "{\"type\": \"fireworks\", \"count\": 3, \"height\": 6, \"spread\": 2, \"flight\": 1, \"colors\": [\"#ff0000\"]}");
        Vec3 dev = test.dev.position();
        // The arrow rain's 4 arrows arrive at once; the directional rain's 3 are held by the
        // 20-tick telegraph.
        assertEquals(4, spawned(test, "minecraft:arrow").size(), "the directional arrows wait for their telegraph");
        for (Vec3 arrow : spawned(test, "minecraft:arrow")) {
            // Each arrow starts at the rain's height of 20 above Dev and within its spread of 3
            // horizontally, with 0.01 allowed for rounding.
            assertEquals(dev.y + 20, arrow.y, 0.01);
            assertTrue(arrow.subtract(dev).horizontalDistance() <= 3.01);
        }
        // Only the first burst of one potion so far; the second burst of two waits 10 ticks.
        assertEquals(1, spawned(test, "minecraft:potion").size());
        assertEquals(2, spawned(test, "minecraft:zombie").size());
        assertEquals(3, spawned(test, "minecraft:firework_rocket").size());
        assertTrue(spawned(test, "minecraft:firework_rocket").stream().allMatch(rocket -> Math.abs(rocket.y - dev.y - 6) < 0.01));
        // 20 ticks covers both the second potion burst at 10 and the telegraph at 20, so 1 + 2 = 3
        // potions and 4 + 3 = 7 arrows.
        ticks(test, 20);
        assertEquals(3, spawned(test, "minecraft:potion").size(), "the second burst");
        List<Vec3> arrows = spawned(test, "minecraft:arrow");
        assertEquals(7, arrows.size());
        // Index 6 is the last arrow to join, one of the directional ones, and it must start
        // exactly 24 above Dev and 32 blocks toward negative z.
        assertEquals(new Vec3(dev.x, dev.y + 24, dev.z - 32).distanceTo(arrows.get(6)), 0.0, 0.01, "fired from above and behind Dev");
        test.stop();
    }

    @Test
    void aWavesSecondStepComesAfterItsDelayAndAConditionalSpawnKeepsToItsDimension() throws IOException {
        // The first wave of two skeletons comes with the strike, and the second wave of one potion
        // and two arrows comes 40 ticks later. The husk may spawn in the overworld, while the
        // blaze is limited to the nether and must not appear.
        TestServer test = strike("{\"type\": \"entity_wave\", \"between_waves_ticks\": 40, \"waves\": ["
                + "{\"entries\": [{\"entity\": \"minecraft:skeleton\", \"count\": 2}]},"
                + "{\"entries\": [{\"potion\": \"minecraft:slowness\"}, {\"arrow\": \"minecraft:arrow\", \"count\": 2}]}]},"
                + "{\"type\": \"conditional_spawn\", \"entity\": \"minecraft:husk\", \"count\": 2, \"radius\": 10, \"dimensions\": [\"minecraft:overworld\"]},"
                + "{\"type\": \"conditional_spawn\", \"entity\": \"minecraft:blaze\", \"dimensions\": [\"minecraft:the_nether\"]}");
        assertEquals(2, spawned(test, "minecraft:skeleton").size());
        assertEquals(2, spawned(test, "minecraft:husk").size());
        assertEquals(0, spawned(test, "minecraft:blaze").size());
        // 39 ticks is one short of between_waves_ticks, so no potion yet; the 40th tick brings it.
        ticks(test, 39);
        assertEquals(0, spawned(test, "minecraft:potion").size());
        ticks(test, 1);
        assertEquals(1, spawned(test, "minecraft:potion").size());
        double top = test.dev.getY() + 24;
        // Only arrows at exactly Dev's height plus 24 are counted, which separates the two rained
        // arrows from any the skeletons shoot.
        assertEquals(2, spawned(test, "minecraft:arrow").stream().filter(arrow -> Math.abs(arrow.y - top) < 0.01).count(), "rained, not shot by the skeletons");
        test.stop();
    }

    @Test
    void structureAndPlatformArePlacedThenRemovedWhenTheirLifetimeEnds() throws IOException {
        // A 2x1x1 template built by hand. Palette index 0 is oak planks and index 1 a chest, and
        // each block's state equals its x, so x=0 is planks and x=1 the chest.
        CompoundTag hut = new CompoundTag();
        hut.put("size", ints(2, 1, 1));
        ListTag palette = new ListTag();
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_PLANKS.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.CHEST.defaultBlockState()));
        hut.put("palette", palette);
        ListTag blocks = new ListTag();
        for (int x = 0; x < 2; x++) {
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(x, 0, 0));
            block.putInt("state", x);
            blocks.add(block);
        }
        hut.put("blocks", blocks);
        Files.createDirectories(world.resolve("datapacks/test/data/t/structure"));
        // Written compressed under t/structure, so the action can name it "t:hut".
        NbtIo.writeCompressed(hut, world.resolve("datapacks/test/data/t/structure/hut.nbt"));
        // The structure lives 100 ticks and gets two diamonds in chest slot 0. The obsidian
        // platform is 3 wide and lives 60 ticks, so it goes first.
        TestServer test = strike("{\"type\": \"structure\", \"template\": \"t:hut\", \"placement\": \"origin\", \"lifetime_ticks\": 100,"
                + " \"container_loot\": {\"slots\": [{\"slot\": 0, \"item\": \"minecraft:diamond\", \"count\": 2}]}},"
                + "{\"type\": \"block_platform\", \"block\": \"minecraft:obsidian\", \"width\": 3, \"lifetime_ticks\": 60}");
        BlockPos feet = test.dev.blockPosition();
        var level = test.server.overworld();
        // With origin placement, template x=1, the chest, sits at Dev's feet and x=0 one block
        // toward negative x.
        assertTrue(level.getBlockState(feet.offset(-1, 0, 0)).is(Blocks.OAK_PLANKS));
        assertTrue(level.getBlockState(feet).is(Blocks.CHEST));
        assertTrue(((Container) level.getBlockEntity(feet)).getItem(0).is(Items.DIAMOND));
        // The 3 by 3 platform fills the layer under Dev's feet, from -1 to +1 on x and z.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, -1, 1))) assertTrue(level.getBlockState(pos).is(Blocks.OBSIDIAN));
        ticks(test, 60);
        // After 60 ticks the grass that was under the platform is back, while the chest, with 40
        // ticks left, stays.
        assertTrue(level.getBlockState(feet.below()).is(Blocks.GRASS_BLOCK), "the platform is gone");
        assertTrue(level.getBlockState(feet).is(Blocks.CHEST));
        // 60 + 40 = 100 ticks, so both template blocks are now air.
        ticks(test, 40);
        assertTrue(level.getBlockState(feet).isAir() && level.getBlockState(feet.offset(-1, 0, 0)).isAir(), "then the structure");
        test.stop();
    }

    /**
     * Builds the NBT int lists used for the template's size and each block's pos.
     */
    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }
}
