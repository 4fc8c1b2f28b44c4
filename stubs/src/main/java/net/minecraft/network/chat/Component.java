// Stand-in for Minecraft's Component (text), for compiling and running the mod without the game.
package net.minecraft.network.chat;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text: own content (translated) followed by the siblings. */
    String getString();

    Style getStyle();

    MutableComponent copy();
}
