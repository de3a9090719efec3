// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to players; the console prints what each player sees.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;
    private String shown;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        if (visible) player.server.print("[bossbar " + player.getGameProfile().getName() + "] + " + describe());
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) player.server.print("[bossbar " + player.getGameProfile().getName() + "] - " + name.getString());
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : List.copyOf(players)) removePlayer(player);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        for (ServerPlayer player : players)
            player.server.print("[bossbar " + player.getGameProfile().getName() + "] " + (visible ? "+ " + describe() : "- " + name.getString()));
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        changed();
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        changed();
    }

    @Override
    public void setColor(BossBarColor color) {
        super.setColor(color);
        changed();
    }

    private String describe() {
        return "'" + name.getString() + "' " + Math.round(progress * 100) + "% " + color.getName();
    }

    private void changed() {
        String now = describe();
        // Updates are printed only when the rounded description changes, so a progress step within
        // the same whole percent prints nothing, unlike Minecraft, which sends an update for any
        // change of progress.
        if (now.equals(shown)) return;
        shown = now;
        if (!visible) return;
        for (ServerPlayer player : players) player.server.print("[bossbar " + player.getGameProfile().getName() + "] ~ " + now);
    }
}
