// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents (literal or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
}
