// Plain stand-in of the host's API for this mod: NativeImage.
package com.mojang.blaze3d.platform;

/** An image held in memory as one int per pixel (ABGR, as the mod writes it). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // A Java array always starts zeroed, so "clear" needs no extra work.
        this.pixels = new int[width * height];
    }

    /** Sets one pixel (ABGR). */
    public void m_84988_(int x, int y, int abgr) {
        checkBounds(x, y);
        pixels[y * width + x] = abgr;
    }

    /** One pixel (ABGR). */
    public int getPixel(int x, int y) {
        checkBounds(x, y);
        return pixels[y * width + x];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void checkBounds(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
