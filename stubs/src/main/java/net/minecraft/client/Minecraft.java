// Stand-in for Minecraft's client on a single-player host: after each tick of its server it renders a frame, firing
// NeoForge's fog events from the first player's eyes, and prints each change of the fog they end with, and each toast.
package net.minecraft.client;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Minecraft {
    private static final float RENDER_DISTANCE = 192.0F;
    private static Minecraft instance;
    private final ToastComponent toasts = new ToastComponent(this);
    private final Camera camera = new Camera();
    private MinecraftServer server;
    private String fog = "";

    public static Minecraft getInstance() {
        return instance;
    }

    /** Joins the client to a single-player host's server. */
    public static void start(MinecraftServer server) {
        if (instance == null) {
            instance = new Minecraft();
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
                if (event.getServer() == instance.server) instance.render();
            });
        }
        instance.server = server;
        instance.fog = "";
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public void print(String line) {
        server.print(line);
    }

    /** The game's fog at the render distance, then whatever the fog events make of it. */
    private void render() {
        if (server.getPlayerList().getPlayers().isEmpty()) return;
        camera.setEntity(server.getPlayerList().getPlayers().get(0));
        // A fixed colour; Minecraft's starts from the sky, biome and fluid.
        ViewportEvent.ComputeFogColor color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, 1.0F, 0.75F, 0.85F, 1.0F));
        // Terrain distances even in water or lava, where Minecraft's own fog is much shorter.
        float near = RENDER_DISTANCE - Math.max(4.0F, Math.min(RENDER_DISTANCE / 10.0F, 64.0F));
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(camera.getFluidInCamera(), camera, 1.0F, near, RENDER_DISTANCE, FogShape.CYLINDER);
        String now = NeoForge.EVENT_BUS.post(fog).isCanceled()
                ? String.format("near %.1f, far %.1f, %s", fog.getNearPlaneDistance(), fog.getFarPlaneDistance(), fog.getFogShape().name().toLowerCase())
                : String.format("near %.1f, far %.1f, cylinder", near, RENDER_DISTANCE);
        now += String.format(", colour %.2f %.2f %.2f", color.getRed(), color.getGreen(), color.getBlue());
        if (!now.equals(this.fog)) print("[client] fog: " + now);
        this.fog = now;
    }
}
