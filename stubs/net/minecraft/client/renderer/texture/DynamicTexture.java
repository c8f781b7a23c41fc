// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: owns its image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage image;

    /**
     * Only keeps the image; the game's DynamicTexture also uploads it to the GPU.
     */
    public DynamicTexture(NativeImage image) {
        this.image = image;
    }

    @Override
    public void close() {
        image.close();
    }
}
