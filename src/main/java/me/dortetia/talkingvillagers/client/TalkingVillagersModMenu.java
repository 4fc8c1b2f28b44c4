package me.dortetia.talkingvillagers.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.dortetia.talkingvillagers.client.gui.VoicepacksScreen;

/** Wires the mod into ModMenu's "configure" button on the mod list. */
public class TalkingVillagersModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The config button opens the voicepack screen, passing the mod list as parent.
        return VoicepacksScreen::new;
    }
}
