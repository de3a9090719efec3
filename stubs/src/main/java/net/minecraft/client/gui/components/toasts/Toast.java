// Stand-in for Minecraft's Toast (client): a notification shown in the corner of the screen.
package net.minecraft.client.gui.components.toasts;

/**
 * No render method, unlike Minecraft's Toast.
 */
public interface Toast {
}
