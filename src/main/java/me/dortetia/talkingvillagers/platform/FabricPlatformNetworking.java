package me.dortetia.talkingvillagers.platform;

import java.util.function.Consumer;

import me.dortetia.talkingvillagers.platform.services.PlatformNetworking;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class FabricPlatformNetworking implements PlatformNetworking {

    /**
     * Set by the client entrypoint, so this common class never loads the client-only networking
     * class. Stays null on a dedicated server, which sends nothing to a server.
     */
    private static Consumer<CustomPacketPayload> clientSender;

    public static void setClientSender(Consumer<CustomPacketPayload> sender) {
        clientSender = sender;
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        clientSender.accept(payload);
    }
}
