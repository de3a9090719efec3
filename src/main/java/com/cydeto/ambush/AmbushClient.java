package com.cydeto.ambush;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's side of the mod's payloads, loaded only on the client: the fog override, drawn through NeoForge's fog
 * events with its fade in and fade out and dropped after its duration, and toasts.
 */
final class AmbushClient {
    /**
     * Null means no override. A fogStart of -1 means the fade clock starts on the next rendered
     * frame.
     */
    private static FogPayload fog;
    private static long fogStart = -1;

    static {
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeFogColor.class, event -> {
            float strength = strength(event.getCamera());
            // strength() is called first because it returns 0 when fog is null, so fog is never
            // dereferenced unset. A negative colour keeps the vanilla colour.
            if (strength <= 0 || fog.color() < 0) return;
            // The colour is packed 0xRRGGBB, and each channel is scaled to 0..1 and blended by
            // strength.
            event.setRed(blend(strength, event.getRed(), (fog.color() >> 16 & 255) / 255.0F));
            event.setGreen(blend(strength, event.getGreen(), (fog.color() >> 8 & 255) / 255.0F));
            event.setBlue(blend(strength, event.getBlue(), (fog.color() & 255) / 255.0F));
        });
        NeoForge.EVENT_BUS.addListener(ViewportEvent.RenderFog.class, event -> {
            float strength = strength(event.getCamera());
            if (strength <= 0) return;
            event.setNearPlaneDistance(blend(strength, event.getNearPlaneDistance(), fog.near()));
            event.setFarPlaneDistance(blend(strength, event.getFarPlaneDistance(), fog.far()));
            event.setFogShape(fog.cylinder() ? FogShape.CYLINDER : FogShape.SPHERE);
            // NeoForge applies changed fog distances and shape only when RenderFog is cancelled.
            event.setCanceled(true);
        });
    }

    private AmbushClient() {}

    static void apply(FogPayload payload) {
        // A clear payload drops the override. Any new payload restarts the fade from its first
        // frame.
        fog = payload.clear() ? null : payload;
        fogStart = -1;
    }

    static void apply(ToastPayload payload) {
        SystemToast.add(Minecraft.getInstance().getToasts(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.literal(payload.title()), Component.literal(payload.description()));
    }

    /** How far the fog is faded in (0..1) at the camera's game time, counted from its first frame; past its duration it is dropped. */
    private static float strength(Camera camera) {
        // && binds before ||. There is no fog when none is set, or when the camera is in a fluid
        // and the payload does not override fluid fog.
        if (fog == null || camera.getFluidInCamera() != FogType.NONE && !fog.overrideFluidFog()) return 0;
        long now = camera.getEntity().level().getGameTime();
        if (fogStart < 0) fogStart = now;
        long age = now - fogStart;
        if (age >= fog.durationTicks()) {
            fog = null;
            return 0;
        }
        // age + 1 makes the first frame already show some fog. With fadeIn 20, fadeOut 40 and
        // duration 200, age 0 gives 0.05, age 170 gives 30/40 = 0.75, and age 199 gives 0.025.
        float in = fog.fadeInTicks() > 0 ? (age + 1) / (float) fog.fadeInTicks() : 1;
        float out = fog.fadeOutTicks() > 0 ? (fog.durationTicks() - age) / (float) fog.fadeOutTicks() : 1;
        return Math.min(1, Math.min(in, out));
    }

    private static float blend(float strength, float from, float to) {
        return from + (to - from) * strength;
    }
}
