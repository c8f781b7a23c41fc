// Stand-in for Minecraft's net.minecraft.network.chat.TextColor (an RGB value).
package net.minecraft.network.chat;

public record TextColor(int value) {
    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }
}
