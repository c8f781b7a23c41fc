// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.SystemToast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private SystemToast() {
    }

    /** addOrUpdate: shows the toast, replacing one already shown under the same id. */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        toasts.addOrUpdate(id, title, message);
    }

    public enum SystemToastIds {
        PERIODIC_NOTIFICATION
    }
}
