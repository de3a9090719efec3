// Stand-in for FTB Quests' mod class: loads the world's quest file at server start, and adds the console command
// "/ftbquests start <player> <quest>" (op 2) that starts a quest for the player's team.
package dev.ftb.mods.ftbquests;

import com.mojang.brigadier.arguments.StringArgumentType;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

@Mod("ftbquests")
public final class FTBQuests {
    public FTBQuests() {
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> ServerQuestFile.load(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ServerQuestFile.load(null));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(literal("ftbquests")
                .requires(source -> source.hasPermission(2))
                .then(literal("start").then(argument("player", StringArgumentType.word()).then(argument("quest", StringArgumentType.word())
                        .executes(c -> {
                            ServerPlayer player = c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
                            var quest = ServerQuestFile.getInstance().flatMap(file -> file.getQuest(StringArgumentType.getString(c, "quest")));
                            if (player == null || quest.isEmpty()) {
                                c.getSource().sendFailure(Component.literal("No such player or quest"));
                                return 0;
                            }
                            ServerQuestFile.getInstance().get().startQuest(player, quest.get());
                            return 1;
                        }))))));
    }
}
