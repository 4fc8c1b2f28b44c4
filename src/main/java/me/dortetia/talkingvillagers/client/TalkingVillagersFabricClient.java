/*
 * Fabric client entry point: after the shared client setup it gives the platform networking
 * Fabric's send function, routes speech, server pack lists and pack chunks to their handlers, runs
 * ClientVoices.tick at the end of each client tick, and calls ClientVoices.onDisconnect on
 * disconnect.
 */
package me.dortetia.talkingvillagers.client;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.network.PackChunkPayload;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.network.SpeakPayload;
import me.dortetia.talkingvillagers.platform.FabricPlatformNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class TalkingVillagersFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        TalkingVillagers.initClient();

        // Set before any receiver is registered, so sending works from the first server payload.
        FabricPlatformNetworking.setClientSender(ClientPlayNetworking::send);

        ClientPlayNetworking.registerGlobalReceiver(SpeakPayload.TYPE,
                (payload, context) -> ClientVoices.onSpeak(payload));
        ClientPlayNetworking.registerGlobalReceiver(ServerPacksPayload.TYPE,
                (payload, context) -> ClientVoices.onServerPacks(payload));
        ClientPlayNetworking.registerGlobalReceiver(PackChunkPayload.TYPE,
                (payload, context) -> PackDownloads.onChunk(payload));

        ClientTickEvents.END_CLIENT_TICK.register(ClientVoices::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientVoices.onDisconnect());
    }
}
