// Plain stand-in of the host's API for this mod: DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made at run time from an image. */
public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private boolean blur;
    private boolean mipmap;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** Sets the sampling filter. */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public boolean isBlur() {
        return blur;
    }

    public boolean isMipmap() {
        return mipmap;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
