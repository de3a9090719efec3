// Stand-in for Minecraft's ToastComponent (client): prints each toast shown.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;

public class ToastComponent {
    private final Minecraft minecraft;

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        // Printed at once; Minecraft's queues the toast to draw it.
        minecraft.print("[client] toast: " + toast);
    }
}
