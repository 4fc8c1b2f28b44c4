// Stand-in for Minecraft's ConfirmLinkScreen, for compiling and running the mod without the game.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a link is opened; there is no browser on this host: a yes prints the link. Either answer returns. */
public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(Screen parent, URI uri) {
        super(confirmed -> {
                    if (confirmed) System.out.println("[host] open link " + uri);
                    Minecraft.getInstance().gui.setScreen(parent);
                },
                Component.translatable("chat.link.confirmTrusted"), Component.literal(uri.toString()));
    }

    public static Button.OnPress confirmLink(Screen parent, URI uri) {
        return button -> Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, uri));
    }
}
