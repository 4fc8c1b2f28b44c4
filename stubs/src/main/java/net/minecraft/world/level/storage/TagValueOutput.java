// Stand-in for Minecraft's TagValueOutput (saved values written into a tag), here into a gson JSON object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

public record TagValueOutput(JsonObject json) implements ValueOutput {

    @Override
    public void putString(String key, String value) {
        json.add(key, new JsonPrimitive(value));
    }

    @Override
    public void putFloat(String key, float value) {
        json.add(key, new JsonPrimitive(value));
    }

    @Override
    public void putInt(String key, int value) {
        json.add(key, new JsonPrimitive(value));
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // Encode errors go to standard error here rather than to a problem reporter as in
        // Minecraft.
        codec.encodeStart(JsonOps.INSTANCE, value).resultOrPartial(error ->
                System.err.println("Cannot save value " + key + ": " + error)).ifPresent(saved -> json.add(key, saved));
    }

    @Override
    public ValueOutput child(String key) {
        JsonObject child = new JsonObject();
        json.add(key, child);
        return new TagValueOutput(child);
    }
}
