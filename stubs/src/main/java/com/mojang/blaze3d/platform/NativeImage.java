// Stand-in for Blaze3D's NativeImage, for compiling and running the mod without the game.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/** A decoded PNG image held in memory. */
public class NativeImage implements AutoCloseable {
    private @Nullable BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            throw new IOException("Could not load image");
        }
        return new NativeImage(image);
    }

    @Override
    public void close() {
        image = null;
    }
}
