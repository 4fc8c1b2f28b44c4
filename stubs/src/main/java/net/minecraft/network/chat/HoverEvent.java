// Stand-in for Minecraft's HoverEvent (what hovering a text shows), kept as data.
package net.minecraft.network.chat;

public interface HoverEvent {

    record ShowText(Component value) implements HoverEvent {
    }
}
