// Stand-in for Minecraft's WeighedSoundEvents (a sound event's variants and subtitle), for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class WeighedSoundEvents {
    private final @Nullable String subtitleKey;

    public WeighedSoundEvents(Identifier location, @Nullable String subtitleKey) {
        this.subtitleKey = subtitleKey;
    }

    public @Nullable Component getSubtitle() {
        return subtitleKey == null ? null : Component.translatable(subtitleKey);
    }
}
