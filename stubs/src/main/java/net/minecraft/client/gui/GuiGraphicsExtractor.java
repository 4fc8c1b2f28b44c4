// Stand-in for Minecraft's GuiGraphicsExtractor (draw calls), for compiling and running the mod without the game.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Nothing is drawn on this host: every call is ignored. */
public class GuiGraphicsExtractor {
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
    }
}
