// Stand-in for Minecraft's ByteBufCodecs: the basic wire codecs over a netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Failures in these codecs throw IllegalArgumentException, where the game's codecs throw netty's
 * EncoderException or DecoderException.
 */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    /** 7 bits a byte, at most 5 bytes; negative values take all 5. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> writeVar(buf, value & 0xFFFFFFFFL), buf -> (int) readVar(buf, 5));
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVar, buf -> readVar(buf, 10));

    private ByteBufCodecs() {
    }

    /** UTF-8 bytes after their VarInt length; more than {@code max} characters fail both ways. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((buf, value) -> {
            if (value.length() > max) {
                throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVar(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = (int) readVar(buf, 5);
            if (length < 0 || length > max * 3 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Bad encoded string length " + length + " (max " + max + " characters)");
            }
            String value = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (value.length() > max) {
                throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
            }
            return value;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((buf, value) -> {
            writeCount(buf, value.length, max);
            buf.writeBytes(value);
        }, buf -> {
            int length = readCount(buf, max);
            if (length > buf.readableBytes()) {
                throw new IllegalArgumentException("Byte array of " + length + " bytes, only " + buf.readableBytes() + " left");
            }
            byte[] value = new byte[length];
            buf.readBytes(value);
            return value;
        });
    }

    /** A VarInt count, then the elements; more than {@code max} fail both ways. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> StreamCodec.of((buf, list) -> {
            writeCount(buf, list.size(), max);
            for (V element : list) {
                codec.encode(buf, element);
            }
        }, buf -> {
            int count = readCount(buf, max);
            List<V> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                list.add(codec.decode(buf));
            }
            return list;
        });
    }

    /** A boolean, then the value when present. */
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(present -> codec.encode(buf, present));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    private static void writeCount(ByteBuf buf, int count, int max) {
        if (count > max) {
            throw new IllegalArgumentException(count + " elements exceed the limit of " + max);
        }
        writeVar(buf, count);
    }

    private static int readCount(ByteBuf buf, int max) {
        int count = (int) readVar(buf, 5);
        if (count < 0 || count > max) {
            throw new IllegalArgumentException(count + " elements exceed the limit of " + max);
        }
        return count;
    }

    private static void writeVar(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    private static long readVar(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i == maxBytes) {
                throw new IllegalArgumentException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
