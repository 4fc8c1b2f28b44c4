package me.dortetia.talkingvillagers.platform.services;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loader-owned custom payload transport.
 */
public interface PlatformNetworking {

    /** Whether the player's client accepts payloads of the given type. */
    boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);

    /**
     * Callers here check canSend first, because a client may not accept the payload type.
     */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * Takes no player, so it goes from the client to the server.
     */
    void sendToServer(CustomPacketPayload payload);
}
