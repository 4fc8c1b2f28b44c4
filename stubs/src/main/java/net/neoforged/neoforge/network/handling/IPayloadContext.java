// Stand-in for NeoForge's IPayloadContext: the player of the connection a payload came through.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
