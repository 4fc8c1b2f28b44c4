// Stand-in for Minecraft's TagValueInput (saved values read from a tag), here from a gson JSON object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

public record TagValueInput(JsonObject json) implements ValueInput {

    @Override
    public Optional<String> getString(String key) {
        return read(key, Codec.STRING);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return read(key, Codec.FLOAT).orElse(fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return read(key, Codec.INT).orElse(fallback);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement value = json.get(key);
        // Decode errors only go to standard error here, where Minecraft reports them to the
        // input's problem reporter.
        return value == null ? Optional.empty() : codec.parse(JsonOps.INSTANCE, value).resultOrPartial(error ->
                System.err.println("Cannot read saved value " + key + ": " + error));
    }

    @Override
    public Optional<ValueInput> child(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? Optional.of(new TagValueInput(value.getAsJsonObject())) : Optional.empty();
    }
}
