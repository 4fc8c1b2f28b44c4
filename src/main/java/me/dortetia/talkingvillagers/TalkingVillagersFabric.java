/*
 * Fabric entry point that wires the shared setup into Fabric's networking, command, lifecycle and
 * connection hooks. It first runs the common init. Then it registers the payload types for both
 * network directions and routes the two client-sent payloads to ServerVoices. Server start, stop
 * and end-of-tick events, together with player join and disconnect, are all forwarded to
 * ServerVoices, which holds the server-side voice state these calls share.
 */
package me.dortetia.talkingvillagers;

import me.dortetia.talkingvillagers.command.TalkingVillagersCommand;
import me.dortetia.talkingvillagers.network.ClientPacksPayload;
import me.dortetia.talkingvillagers.network.PackChunkPayload;
import me.dortetia.talkingvillagers.network.RequestPackPayload;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.network.SpeakPayload;
import me.dortetia.talkingvillagers.server.ServerVoices;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public class TalkingVillagersFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Runs first, so configuration and the initial pack load are done before any packet or
        // event handler below can fire.
        TalkingVillagers.init();

        // Three payload types travel from server to client: speak requests, the server's pack
        // list, and pack data chunks. Each one needs a registered codec before it can be sent.
        PayloadTypeRegistry.clientboundPlay().register(SpeakPayload.TYPE, SpeakPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ServerPacksPayload.TYPE, ServerPacksPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PackChunkPayload.TYPE, PackChunkPayload.STREAM_CODEC);
        // Two payload types travel from client to server: the client's installed-pack answer and
        // requests for a missing pack.
        PayloadTypeRegistry.serverboundPlay().register(ClientPacksPayload.TYPE, ClientPacksPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestPackPayload.TYPE, RequestPackPayload.STREAM_CODEC);

        // Both receivers pass the sending player along, so ServerVoices can track pack
        // availability and downloads for each player separately.
        ServerPlayNetworking.registerGlobalReceiver(ClientPacksPayload.TYPE,
                (payload, context) -> ServerVoices.onClientPacks(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(RequestPackPayload.TYPE,
                (payload, context) -> ServerVoices.onPackRequest(context.player(), payload));

        // The build context and selection arguments go unused; the command is registered the same
        // way on every server type.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) ->
                TalkingVillagersCommand.register(dispatcher));
        // The starting hook gets the server instance, while the stopped hook drops it and calls
        // onServerStopped with no arguments.
        ServerLifecycleEvents.SERVER_STARTING.register(ServerVoices::onServerStarting);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerVoices.onServerStopped());
        ServerTickEvents.END_SERVER_TICK.register(ServerVoices::onServerTick);
        // Join and disconnect each pass only the player from the connection handler, so
        // ServerVoices can add and remove state for each player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ServerVoices.onPlayerJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerVoices.onPlayerLeave(handler.player));
    }
}
