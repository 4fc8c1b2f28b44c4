/*
 * Client-only entry point, loaded only on the client. It runs client setup, gives the platform
 * networking layer a way to send payloads to the server, and registers VoicepacksScreen as the
 * mod's config screen. It also forwards logout and per-tick client events to ClientVoices.
 */
package me.dortetia.talkingvillagers.client;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.client.gui.VoicepacksScreen;
import me.dortetia.talkingvillagers.platform.NeoForgePlatformNetworking;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "talkingvillagers", dist = Dist.CLIENT)
public class TalkingVillagersNeoForgeClient {

    public TalkingVillagersNeoForgeClient(ModContainer container) {
        TalkingVillagers.initClient();
        // Payloads that shared code sends through NeoForgePlatformNetworking are handed to
        // ClientPacketDistributor, which sends them to the connected server.
        NeoForgePlatformNetworking.setClientSender(payload -> ClientPacketDistributor.sendToServer(payload));

        // The parent screen is passed on so the voicepacks screen can return to it.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new VoicepacksScreen(parent));

        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ClientVoices.onDisconnect());
        // Post phase: called after each client tick, with the game instance.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
                ClientVoices.tick(Minecraft.getInstance()));
    }
}
