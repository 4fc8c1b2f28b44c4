// Stand-in for Minecraft's JOrbisAudioStream (Ogg Vorbis decoder), for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

/**
 * Nothing is decoded: readAll hands back the file's bytes. The format (channels and sample rate)
 * is read from the Vorbis identification header, or 44.1 kHz mono if there is none.
 */
public class JOrbisAudioStream implements FiniteAudioStream {
    private final byte[] data;
    private final AudioFormat format;

    public JOrbisAudioStream(InputStream input) throws IOException {
        data = input.readAllBytes();
        format = readFormat(data);
    }

    private static AudioFormat readFormat(byte[] data) {
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Page header of 27 bytes and its segment table, then the packet "\1vorbis", version,
        // channels (1 byte) and sample rate (4 bytes).
        if (data.length > 27 && bytes.getInt(0) == 0x5367674F) {
            int packet = 27 + (data[26] & 0xFF);
            if (data.length >= packet + 16 && data[packet] == 1 && data[packet + 1] == 'v') {
                return new AudioFormat(bytes.getInt(packet + 12), 16, data[packet + 11] & 0xFF, true, false);
            }
        }
        return new AudioFormat(44100, 16, 1, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer readAll() {
        return ByteBuffer.wrap(data);
    }

    @Override
    public void close() {
    }
}
