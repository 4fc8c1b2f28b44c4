// Stand-in for Minecraft's Connection (the channel between a client and a server): length-prefixed frames over a plain loopback socket.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Each frame is its length, then a kind byte and the kind's fields; frames are read on a thread of their own. */
public final class Connection {
    private final Socket socket;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** A client's connection to a server on this machine. */
    public static Connection connect(int port) throws IOException {
        return new Connection(new Socket(InetAddress.getLoopbackAddress(), port));
    }

    /** Sends a frame of the kind with what the writer puts after it; a closed connection drops it. */
    public void send(char kind, Consumer<ByteBuf> writer) {
        ByteBuf frame = Unpooled.buffer();
        frame.writeByte(kind);
        writer.accept(frame);
        synchronized (out) {
            try {
                out.writeInt(frame.readableBytes());
                frame.readBytes(out, frame.readableBytes());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    /** Hands each frame (its kind byte first) to the handler, on a daemon thread; then runs onClose. */
    public void listen(Consumer<ByteBuf> handler, Runnable onClose) {
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    handler.accept(Unpooled.wrappedBuffer(frame));
                }
            } catch (IOException e) {
                close();
                onClose.run();
            }
        }, "Connection " + socket.getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void writeString(ByteBuf buf, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readString(ByteBuf buf) {
        return buf.readCharSequence(buf.readInt(), StandardCharsets.UTF_8).toString();
    }
}
