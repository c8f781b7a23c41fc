// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: decodes a PNG through
// javax.imageio and keeps its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read: throws IOException when the stream is no image. */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        // Only the width and height are kept from the decoded image; the real class holds the
        // pixels in native memory.
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Not an image");
        }
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    @Override
    public void close() {
        // No pixels are kept, so there is nothing to free.
    }
}
