// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    /** getAction */
    public Action m_130622_() {
        return action;
    }

    /** getValue */
    public String m_130623_() {
        return value;
    }

    public enum Action {
        /**
         * Only OPEN_URL exists here; the game's ClickEvent.Action has more actions.
         */
        OPEN_URL
    }
}
