// Stand-in for the vanilla server commands that this stand-in offers, each with the game's messages.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.BlockStateArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

public final class VanillaCommands {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> Component.literal("Unknown item '" + id + "'"));
    private static final DynamicCommandExceptionType NO_PLAYER = new DynamicCommandExceptionType(name -> Component.literal("No player was found"));
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (context, builder) ->
            SharedSuggestionProvider.suggest(context.getSource().getOnlinePlayerNames(), builder);

    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("tick").requires(s -> s.hasPermission(3))
                .then(literal("step").executes(c -> step(c.getSource(), 1))
                        .then(argument("time", IntegerArgumentType.integer(1)).executes(c -> step(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
        dispatcher.register(literal("time").requires(s -> s.hasPermission(2))
                .then(literal("set")
                        .then(literal("day").executes(c -> setTime(c.getSource(), 1000)))
                        .then(literal("noon").executes(c -> setTime(c.getSource(), 6000)))
                        .then(literal("night").executes(c -> setTime(c.getSource(), 13000)))
                        .then(literal("midnight").executes(c -> setTime(c.getSource(), 18000)))
                        .then(argument("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(literal("query")
                        .then(literal("daytime").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getDayTime() % 24000L))))
                        .then(literal("gametime").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getGameTime() % Integer.MAX_VALUE))))));
        // Anyone may query the difficulty here, since the permission check sits only on the
        // argument; vanilla /difficulty needs level 2 even to query, and takes each difficulty as
        // a fixed literal.
        dispatcher.register(literal("difficulty")
                .executes(c -> {
                    Difficulty difficulty = c.getSource().getServer().getDifficulty();
                    c.getSource().sendSuccess(() -> Component.literal("The difficulty is " + difficulty.getKey()), false);
                    return difficulty.ordinal();
                })
                .then(argument("difficulty", StringArgumentType.word()).requires(s -> s.hasPermission(2))
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(java.util.Arrays.stream(Difficulty.values()).map(Difficulty::getKey), b))
                        .executes(c -> setDifficulty(c.getSource(), StringArgumentType.getString(c, "difficulty")))));
        dispatcher.register(literal("op").requires(s -> s.hasPermission(3))
                .then(argument("targets", StringArgumentType.word()).suggests(PLAYERS).executes(c -> op(c, true))));
        dispatcher.register(literal("deop").requires(s -> s.hasPermission(3))
                .then(argument("targets", StringArgumentType.word()).suggests(PLAYERS).executes(c -> op(c, false))));
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2))
                .then(argument("targets", StringArgumentType.word()).suggests(PLAYERS)
                        .then(argument("item", ResourceLocationArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), b))
                                .executes(c -> give(c, 1))
                                .then(argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2))
                .then(argument("x", DoubleArgumentType.doubleArg()).then(argument("y", DoubleArgumentType.doubleArg()).then(argument("z", DoubleArgumentType.doubleArg())
                        .executes(c -> teleport(c, c.getSource().getPlayerOrException())))))
                .then(argument("target", StringArgumentType.word()).suggests(PLAYERS)
                        .then(argument("x", DoubleArgumentType.doubleArg()).then(argument("y", DoubleArgumentType.doubleArg()).then(argument("z", DoubleArgumentType.doubleArg())
                                .executes(c -> teleport(c, player(c, "target"))))))));
        dispatcher.register(literal("summon").requires(s -> s.hasPermission(2))
                .then(argument("entity", ResourceLocationArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), b))
                        .executes(c -> summon(c, c.getSource().getPosition()))
                        .then(argument("x", DoubleArgumentType.doubleArg()).then(argument("y", DoubleArgumentType.doubleArg()).then(argument("z", DoubleArgumentType.doubleArg())
                                .executes(c -> summon(c, new Vec3(DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"), DoubleArgumentType.getDouble(c, "z")))))))));
        dispatcher.register(literal("kill").requires(s -> s.hasPermission(2))
                .then(argument("targets", EntityArgument.entities()).executes(c -> {
                    var targets = EntityArgument.getEntities(c, "targets");
                    for (Entity entity : List.copyOf(targets)) entity.kill();
                    c.getSource().sendSuccess(() -> Component.literal(targets.size() == 1 ? "Killed " + targets.iterator().next().getName().getString() : "Killed " + targets.size() + " entities"), true);
                    return targets.size();
                })));
        dispatcher.register(literal("weather").requires(s -> s.hasPermission(2))
                .then(literal("clear").executes(c -> weather(c.getSource(), false, false, "clear")))
                .then(literal("rain").executes(c -> weather(c.getSource(), true, false, "rain")))
                .then(literal("thunder").executes(c -> weather(c.getSource(), true, true, "rain & thunder"))));
        dispatcher.register(literal("fillbiome").requires(s -> s.hasPermission(2))
                .then(argument("x1", IntegerArgumentType.integer()).then(argument("z1", IntegerArgumentType.integer())
                        .then(argument("x2", IntegerArgumentType.integer()).then(argument("z2", IntegerArgumentType.integer())
                                .then(argument("biome", ResourceLocationArgument.id()).executes(VanillaCommands::fillBiome)))))));
        dispatcher.register(literal("place").requires(s -> s.hasPermission(2))
                .then(literal("structure").then(argument("structure", ResourceLocationArgument.id())
                        .executes(c -> placeStructure(c, BlockPos.containing(c.getSource().getPosition())))
                        .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer()).then(argument("z", IntegerArgumentType.integer())
                                .executes(c -> placeStructure(c, new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"))))))))));
        dispatcher.register(literal("setblock").requires(s -> s.hasPermission(2))
                .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer()).then(argument("z", IntegerArgumentType.integer())
                        .then(argument("block", BlockStateArgument.block()).executes(c -> fill(c, pos(c, "x", "y", "z"), pos(c, "x", "y", "z"))))))));
        dispatcher.register(literal("fill").requires(s -> s.hasPermission(2))
                .then(argument("x1", IntegerArgumentType.integer()).then(argument("y1", IntegerArgumentType.integer()).then(argument("z1", IntegerArgumentType.integer())
                        .then(argument("x2", IntegerArgumentType.integer()).then(argument("y2", IntegerArgumentType.integer()).then(argument("z2", IntegerArgumentType.integer())
                                .then(argument("block", BlockStateArgument.block()).executes(c -> fill(c, pos(c, "x1", "y1", "z1"), pos(c, "x2", "y2", "z2")))))))))));
        dispatcher.register(literal("clear").requires(s -> s.hasPermission(2))
                .then(argument("targets", StringArgumentType.word()).suggests(PLAYERS)
                        .then(argument("item", ResourceLocationArgument.id()).executes(c -> {
                            ServerPlayer player = player(c, "targets");
                            Item item = BuiltInRegistries.ITEM.get(ResourceLocationArgument.getId(c, "item"));
                            int removed = 0;
                            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                                if (!player.getInventory().getItem(slot).is(item)) continue;
                                removed += player.getInventory().getItem(slot).getCount();
                                player.getInventory().setItem(slot, ItemStack.EMPTY);
                            }
                            int count = removed;
                            if (count == 0) c.getSource().sendFailure(Component.literal("No items were found on player " + player.getGameProfile().getName()));
                            else c.getSource().sendSuccess(() -> Component.literal("Removed " + count + " item(s) from player " + player.getGameProfile().getName()), true);
                            return count;
                        }))));
        dispatcher.register(literal("startraid").requires(s -> s.hasPermission(2))
                .then(argument("player", StringArgumentType.word()).suggests(PLAYERS).executes(c -> {
                    ServerPlayer player = player(c, "player");
                    var raid = player.serverLevel().startRaid(player.blockPosition());
                    c.getSource().sendSuccess(() -> Component.literal("Started raid " + raid.getId() + " at " + raid.getCenter().toShortString()), true);
                    return raid.getId();
                })));
        dispatcher.register(literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            // The reload runs to completion before the command returns, where vanilla /reload runs
            // in the background.
            c.getSource().getServer().reloadResources();
            return 0;
        }));
    }

    static ServerPlayer player(CommandContext<CommandSourceStack> context, String argument) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, argument);
        ServerPlayer player = "@s".equals(name) ? context.getSource().getPlayer() : context.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw NO_PLAYER.create(name);
        return player;
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> c, String x, String y, String z) {
        return new BlockPos(IntegerArgumentType.getInteger(c, x), IntegerArgumentType.getInteger(c, y), IntegerArgumentType.getInteger(c, z));
    }

    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(context, "entity");
        Entity entity = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id).create(context.getSource().getLevel()) : null;
        if (entity == null) throw new DynamicCommandExceptionType(n -> Component.literal("Unable to summon entity " + n)).create(id);
        // No spawn setup is run, unlike vanilla /summon, which runs finalizeSpawn on a new mob.
        entity.moveTo(pos.x, pos.y, pos.z);
        context.getSource().getLevel().addFreshEntity(entity);
        context.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    private static int weather(CommandSourceStack source, boolean rain, boolean thunder, String name) {
        // Sets the weather in every level, with no duration; vanilla /weather changes the
        // overworld only and picks a duration when none is given.
        for (ServerLevel level : source.getServer().getAllLevels()) level.setWeather(rain, thunder);
        source.sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return 1;
    }

    /**
     * Works on whole x,z columns, set one block at a time; vanilla /fillbiome takes two 3D corners
     * and an optional filter, and counts 4x4x4 biome cells.
     */
    private static int fillBiome(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "biome");
        var registry = c.getSource().getServer().registryAccess().registryOrThrow(Registries.BIOME);
        if (!registry.containsKey(id)) throw new DynamicCommandExceptionType(n -> Component.literal("Unknown biome '" + n + "'")).create(id);
        int x1 = IntegerArgumentType.getInteger(c, "x1"), z1 = IntegerArgumentType.getInteger(c, "z1"), x2 = IntegerArgumentType.getInteger(c, "x2"), z2 = IntegerArgumentType.getInteger(c, "z2");
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) c.getSource().getLevel().setBiome(x, z, ResourceKey.create(Registries.BIOME, id));
        int columns = (Math.abs(x2 - x1) + 1) * (Math.abs(z2 - z1) + 1);
        c.getSource().sendSuccess(() -> Component.literal(columns + " biome columns set to " + id), true);
        return columns;
    }

    /** Records a structure start of the stand-in's plain size (48 x 32 x 48) with its corner at the position. */
    private static int placeStructure(CommandContext<CommandSourceStack> c, BlockPos corner) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "structure");
        var registry = c.getSource().getServer().registryAccess().registryOrThrow(Registries.STRUCTURE);
        var holder = registry.getHolder(id).orElseThrow(() -> new DynamicCommandExceptionType(n -> Component.literal("There is no structure with type \"" + n + "\"")).create(id));
        BoundingBox box = new BoundingBox(corner.getX(), corner.getY() - 8, corner.getZ(), corner.getX() + 47, corner.getY() + 23, corner.getZ() + 47);
        // Only the start and its box are recorded and no blocks are placed; vanilla /place
        // structure generates the pieces and fails if it cannot.
        c.getSource().getLevel().structureManager().addStart(new StructureStart(holder, box));
        c.getSource().sendSuccess(() -> Component.literal("Generated new structure \"" + id + "\" at " + corner.toShortString()), true);
        return 1;
    }

    /**
     * No block limit and no failure when nothing changes: vanilla /fill refuses areas over its
     * limit and fails with "No blocks were filled", and /setblock fails with "Could not set the
     * block" when the block is unchanged.
     */
    private static int fill(CommandContext<CommandSourceStack> c, BlockPos from, BlockPos to) {
        BlockState state = BlockStateArgument.getBlock(c, "block");
        int changed = 0;
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) if (c.getSource().getLevel().setBlock(pos, state, Block.UPDATE_ALL)) changed++;
        int count = changed;
        c.getSource().sendSuccess(() -> Component.literal(from.equals(to) ? "Changed the block at " + from.toShortString() : "Successfully filled " + count + " block(s)"), true);
        return changed;
    }

    /**
     * Runs all the ticks at once inside the command, whether or not the game is frozen; vanilla
     * /tick step needs a frozen game and spreads the steps over the following ticks.
     */
    private static int step(CommandSourceStack source, int ticks) {
        source.sendSuccess(() -> Component.literal("Stepping " + ticks + " tick(s)"), true);
        MinecraftServer server = source.getServer();
        for (int i = 0; i < ticks; i++) server.tickServer();
        return ticks;
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        // Returns the time as given; vanilla returns the new day time modulo 24000, e.g. 6000
        // after /time set 30000.
        return time;
    }

    private static int queryTime(CommandSourceStack source, int time) {
        source.sendSuccess(() -> Component.literal("The time is " + time), false);
        return time;
    }

    private static int setDifficulty(CommandSourceStack source, String name) throws CommandSyntaxException {
        Difficulty difficulty = Difficulty.byName(name);
        if (difficulty == null) throw new DynamicCommandExceptionType(n -> Component.literal("Unknown difficulty '" + n + "'")).create(name);
        if (source.getServer().getDifficulty() == difficulty) {
            source.sendFailure(Component.literal("The difficulty did not change; it is already set to " + difficulty.getKey()));
            return 0;
        }
        source.getServer().setDifficulty(difficulty);
        source.sendSuccess(() -> Component.literal("The difficulty has been set to " + difficulty.getKey()), true);
        return 0;
    }

    private static int op(CommandContext<CommandSourceStack> context, boolean op) throws CommandSyntaxException {
        ServerPlayer player = player(context, "targets");
        var players = context.getSource().getServer().getPlayerList();
        if (players.isOp(player.getGameProfile()) == op) {
            context.getSource().sendFailure(Component.literal(op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator"));
            return 0;
        }
        if (op) players.op(player.getGameProfile());
        else players.deop(player.getGameProfile());
        String name = player.getGameProfile().getName();
        context.getSource().sendSuccess(() -> Component.literal(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator"), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = player(context, "targets");
        ResourceLocation id = ResourceLocationArgument.getId(context, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw UNKNOWN_ITEM.create(id);
        Item item = BuiltInRegistries.ITEM.get(id);
        // One stack holds the whole count, even past the item's stack limit, where vanilla splits
        // it into stacks of at most that limit; the result is the count, where vanilla returns the
        // number of targets.
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + player.getGameProfile().getName()), true);
        return count;
    }

    private static int teleport(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        double x = DoubleArgumentType.getDouble(context, "x"), y = DoubleArgumentType.getDouble(context, "y"), z = DoubleArgumentType.getDouble(context, "z");
        player.teleportTo(x, y, z);
        context.getSource().sendSuccess(() -> Component.literal(String.format("Teleported %s to %.6f, %.6f, %.6f", player.getGameProfile().getName(), x, y, z)), true);
        return 1;
    }
}
