// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: keeps the
// text of the last toast shown.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class ToastComponent {
    private Component lastTitle;
    private Component lastMessage;

    /**
     * Keeps only the latest text; nothing is queued or drawn.
     */
    synchronized void addOrUpdate(Object id, Component title, Component message) {
        lastTitle = title;
        lastMessage = message;
    }

    /** Host side: title of the last toast shown, or null. */
    public synchronized Component getLastTitle() {
        return lastTitle;
    }

    /** Host side: message of the last toast shown, or null. */
    public synchronized Component getLastMessage() {
        return lastMessage;
    }
}
