// Stand-in for Minecraft's ClientPacketListener (the client's connection), for compiling and running the mod without the game.
package net.minecraft.client.multiplayer;

/** One login's connection; only its identity matters here. */
public class ClientPacketListener {
}
