// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (namespace:path).
package net.minecraft.resources;

/**
 * Unlike the game's, nothing here rejects invalid characters in either part.
 */
public record ResourceLocation(String namespace, String path) {
}
