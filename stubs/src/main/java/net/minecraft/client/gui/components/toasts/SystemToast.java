// Stand-in for Minecraft's SystemToast (client): a toast with a title and a message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/**
 * SystemToast.add here only prints the toast's title and message; Minecraft's version shows it on
 * screen.
 */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        toasts.addToast(new SystemToast(id, title, message));
    }

    @Override
    public String toString() {
        return title.getString() + (message == null ? "" : ": " + message.getString());
    }

    public static class SystemToastId {
        /**
         * Only this one id exists in this stub, and it carries no display time; Minecraft's
         * SystemToastId has several ids, each with its own display time.
         */
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
