// Stand-in for Minecraft's DynamicTexture, for compiling and running the mod without the game.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from an image in memory; nothing is uploaded to a GPU. */
public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
