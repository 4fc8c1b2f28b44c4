// Stand-in for Blaze3D's SoundBuffer (an OpenAL buffer), for compiling and running the mod without the game.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import org.jspecify.annotations.Nullable;

/** Holds a sound's data; there is no audio device, so nothing is uploaded. */
public class SoundBuffer {
    private @Nullable ByteBuffer data;
    private final float seconds;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.seconds = length(data, format);
    }

    /** The playing time: an Ogg file's last granule position in samples, else the bytes as PCM. */
    private static float length(ByteBuffer data, AudioFormat format) {
        ByteBuffer bytes = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = bytes.limit() - 14; i >= 0; i--) {
            if (bytes.getInt(i) == 0x5367674F) {
                return bytes.getLong(i + 6) / format.getSampleRate();
            }
        }
        return bytes.remaining() / (format.getSampleRate() * format.getFrameSize());
    }

    /** The bytes held; none once discarded. */
    public int size() {
        return data == null ? 0 : data.remaining();
    }

    public float seconds() {
        return seconds;
    }

    public void discardAlBuffer() {
        data = null;
    }
}
