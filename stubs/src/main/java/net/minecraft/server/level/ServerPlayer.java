// Stand-in for Minecraft's ServerPlayer, for compiling and running the mod without the game.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player on the server; its chat is printed. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat to " + getName().getString() + "] " + message.getString());
    }
}
