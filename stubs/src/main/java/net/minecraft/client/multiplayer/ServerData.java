// Stand-in for Minecraft's ServerData (a server list entry), for compiling and running the mod without the game.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip = "";
}
