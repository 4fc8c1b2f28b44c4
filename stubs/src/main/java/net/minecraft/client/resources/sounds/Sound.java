// Stand-in for Minecraft's Sound (one sound file entry), for compiling and running the mod without the game.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    private final Identifier location;
    private final Type type;

    public Sound(Identifier location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** The file of a FILE sound: {@code <ns>:sounds/<path>.ogg}. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
