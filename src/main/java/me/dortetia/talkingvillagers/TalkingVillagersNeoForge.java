/*
 * Mod entry point that wires shared code into the NeoForge loader. The constructor runs common
 * setup, registers the attachment types on the mod bus and hooks payload registration there. It
 * then forwards server lifecycle, tick, command, login, logout and entity-tracking events from the
 * game bus to ServerVoices or NeoForgePlatformAttachments. Incoming payloads go to ClientVoices
 * and PackDownloads when bound for the client, and to ServerVoices when bound for the server.
 */
package me.dortetia.talkingvillagers;

import me.dortetia.talkingvillagers.client.ClientVoices;
import me.dortetia.talkingvillagers.client.PackDownloads;
import me.dortetia.talkingvillagers.command.TalkingVillagersCommand;
import me.dortetia.talkingvillagers.network.ClientPacksPayload;
import me.dortetia.talkingvillagers.network.PackChunkPayload;
import me.dortetia.talkingvillagers.network.RequestPackPayload;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.network.SpeakPayload;
import me.dortetia.talkingvillagers.network.VoiceIdentityPayload;
import me.dortetia.talkingvillagers.platform.NeoForgePlatformAttachments;
import me.dortetia.talkingvillagers.server.ServerVoices;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("talkingvillagers")
public class TalkingVillagersNeoForge {

    /**
     * Network version string for this mod's payload channels; both sides must agree on it for the
     * channels to match.
     */
    private static final String PROTOCOL_VERSION = "1";

    public TalkingVillagersNeoForge(IEventBus modBus) {
        // Common setup runs before any registration or listener below.
        TalkingVillagers.init();

        // Attachment types go through a deferred register, so the register must be bound to the
        // mod bus here, during construction.
        NeoForgePlatformAttachments.TYPES.register(modBus);
        // Payload registration is a mod-bus event, unlike the game events below, which use the
        // global NeoForge bus.
        modBus.addListener(TalkingVillagersNeoForge::registerPayloads);

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                TalkingVillagersCommand.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) ->
                ServerVoices.onServerStarting(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) ->
                ServerVoices.onServerStopped());
        // Runs once per server tick, after the tick's main work, via the Post phase.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
                ServerVoices.onServerTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Only server-side players are forwarded; any other Player subtype is ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerVoices.onPlayerJoin(player);
            }
        });
        // Fires when a player begins tracking an entity, so voice data can be sent to players who
        // come into range after it was set.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                NeoForgePlatformAttachments.onStartTracking(event.getTarget(), player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerVoices.onPlayerLeave(player);
            }
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets a peer without these channels still connect, which is why senders check
        // hasChannel before sending.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();
        // The four client-bound payloads go to client handlers; the context argument is unused.
        registrar.playToClient(SpeakPayload.TYPE, SpeakPayload.STREAM_CODEC,
                (payload, ctx) -> ClientVoices.onSpeak(payload));
        registrar.playToClient(ServerPacksPayload.TYPE, ServerPacksPayload.STREAM_CODEC,
                (payload, ctx) -> ClientVoices.onServerPacks(payload));
        registrar.playToClient(VoiceIdentityPayload.TYPE, VoiceIdentityPayload.STREAM_CODEC,
                (payload, ctx) -> ClientVoices.onIdentity(payload));
        registrar.playToClient(PackChunkPayload.TYPE, PackChunkPayload.STREAM_CODEC,
                (payload, ctx) -> PackDownloads.onChunk(payload));
        // The two server-bound handlers need the sending player, taken from the context and
        // checked to be a ServerPlayer before dispatch.
        registrar.playToServer(RequestPackPayload.TYPE, RequestPackPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        ServerVoices.onPackRequest(player, payload);
                    }
                });
        registrar.playToServer(ClientPacksPayload.TYPE, ClientPacksPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        ServerVoices.onClientPacks(player, payload);
                    }
                });
    }
}
