// Stand-in for Minecraft's FiniteAudioStream, for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface FiniteAudioStream extends Closeable {
    AudioFormat getFormat();

    ByteBuffer readAll() throws IOException;
}
