package me.dortetia.talkingvillagers.platform;

import java.util.function.Consumer;

import me.dortetia.talkingvillagers.platform.services.PlatformNetworking;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class NeoForgePlatformNetworking implements PlatformNetworking {

    /**
     * Set by the client mod class, so this common class never loads the client-only distributor.
     * Stays null on a dedicated server, which sends nothing to a server.
     */
    private static Consumer<CustomPacketPayload> clientSender;

    public static void setClientSender(Consumer<CustomPacketPayload> sender) {
        clientSender = sender;
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The channel is only there when the player's client registered the optional payload.
        return player.connection.hasChannel(type);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        clientSender.accept(payload);
    }
}
