/*
 * Sets up the mod without relying on a particular loader: it loads configuration and hands reload
 * callbacks to Voicepacks. init does the setup shared by both sides and then calls
 * Voicepacks.reload once, after ServerVoices.onPacksReloaded has been passed to
 * Voicepacks.onReload. initClient loads the client configuration, passes three client callbacks to
 * Voicepacks.onReload and calls PackDownloads.init, but it triggers no reload of its own.
 */
package me.dortetia.talkingvillagers;

import me.dortetia.talkingvillagers.client.ClientVoices;
import me.dortetia.talkingvillagers.client.PackDownloads;
import me.dortetia.talkingvillagers.client.VoiceAudio;
import me.dortetia.talkingvillagers.client.gui.PackIcons;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;
import me.dortetia.talkingvillagers.server.ServerVoices;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loader-independent setup. */
public final class TalkingVillagers {

    public static final String MOD_ID = "talkingvillagers";
    public static final String MOD_NAME = "Talking Villagers";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private TalkingVillagers() {}

    /**
     * Builds an identifier in the talkingvillagers namespace, so id("speak") gives
     * talkingvillagers:speak.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Common setup, run before anything loader-specific touches the mod. */
    public static void init() {
        LOG.info("{} loaded on {} ({})", MOD_NAME,
                Services.PLATFORM.getPlatformName(), Services.PLATFORM.getEnvironmentName());
        // Configuration is loaded before any pack work starts.
        Configs.load();
        // The server callback is handed over before the first reload below, so that reload can
        // already reach it.
        Voicepacks.onReload(ServerVoices::onPacksReloaded);
        Voicepacks.reload();
    }

    /** Client-side setup. */
    public static void initClient() {
        Configs.loadClient();
        // These callbacks are only handed to Voicepacks.onReload here; no reload is started from
        // the client path.
        Voicepacks.onReload(ClientVoices::onLocalPacksReloaded);
        Voicepacks.onReload(VoiceAudio::onPacksReloaded);
        Voicepacks.onReload(PackIcons::onPacksReloaded);
        PackDownloads.init();
    }
}
