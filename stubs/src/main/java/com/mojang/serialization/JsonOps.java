// Stand-in for DataFixerUpper's JsonOps; the stand-in codecs read and write gson JsonElements directly.
package com.mojang.serialization;

public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
