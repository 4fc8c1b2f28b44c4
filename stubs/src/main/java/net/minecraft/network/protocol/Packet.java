// Stand-in for Minecraft's Packet: a vanilla message a connection sends, T being the side that handles it.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
