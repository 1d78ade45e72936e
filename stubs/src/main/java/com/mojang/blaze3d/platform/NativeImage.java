// Stand-in for Blaze3D's NativeImage: an ARGB pixel image decoded from PNG with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Keeps ImageIO's packed ARGB ints on the Java heap, whereas the game's NativeImage holds native
 * memory that must be closed.
 */
public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        return new NativeImage(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
