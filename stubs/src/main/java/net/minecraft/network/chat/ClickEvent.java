// Stand-in for Minecraft's ClickEvent (what clicking a text does), kept as data.
package net.minecraft.network.chat;

public interface ClickEvent {

    record RunCommand(String command) implements ClickEvent {
    }
}
