// Stand-in for Minecraft's PlayerAdvancements: the advancements a player was awarded.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<ResourceLocation> done = new HashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Criterion ignored: any award completes it; Minecraft needs all required criteria.
     */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!done.add(advancement.id())) return false;
        player.server.print("[advancement " + player.getGameProfile().getName() + "] " + advancement.id());
        return true;
    }

    public boolean isDone(ResourceLocation id) {
        return done.contains(id);
    }
}
