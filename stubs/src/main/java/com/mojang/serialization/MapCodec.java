// Stand-in for DataFixerUpper's MapCodec: the fields of a record inside a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

public abstract class MapCodec<A> {

    /**
     * Unlike DataFixerUpper, where decode takes DynamicOps and a MapLike, this stub reads only a
     * gson JsonObject.
     */
    public abstract DataResult<A> decode(JsonObject input);

    /** Adds the fields of the value to the output object. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject output);

    static <A> MapCodec<A> of(Function<JsonObject, DataResult<A>> decoder,
                              BiFunction<A, JsonObject, DataResult<JsonObject>> encoder) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject input) {
                return decoder.apply(input);
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject output) {
                return encoder.apply(value, output);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        return Codec.of(json -> json.isJsonObject()
                ? decode(json.getAsJsonObject())
                : DataResult.error(() -> "Not a JSON object: " + json),
                value -> encode(value, new JsonObject()).<JsonElement>map(object -> object));
    }
}
