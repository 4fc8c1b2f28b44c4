// Stand-in for DataFixerUpper's Codec: reads and writes gson JSON with real errors and partial results.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
            ? DataResult.success(json.getAsString())
            : DataResult.error(() -> "Not a string: " + json), value -> DataResult.success(new JsonPrimitive(value)));
    Codec<Boolean> BOOL = of(json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()
            ? DataResult.success(json.getAsBoolean())
            : DataResult.error(() -> "Not a boolean: " + json), value -> DataResult.success(new JsonPrimitive(value)));
    Codec<Integer> INT = number(Number::intValue);
    Codec<Float> FLOAT = number(Number::floatValue);

    DataResult<A> read(JsonElement input);

    DataResult<JsonElement> write(A value);

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> reader, Function<A, DataResult<JsonElement>> writer) {
        return new Codec<>() {
            @Override
            public DataResult<A> read(JsonElement input) {
                return reader.apply(input);
            }

            @Override
            public DataResult<JsonElement> write(A value) {
                return writer.apply(value);
            }
        };
    }

    default DataResult<A> parse(JsonOps ops, JsonElement input) {
        // The ops argument is ignored and input is always read as gson JSON, whereas
        // DataFixerUpper decodes through the given DynamicOps.
        return read(input);
    }

    default DataResult<JsonElement> encodeStart(JsonOps ops, A value) {
        return write(value);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return of(json -> read(json).flatMap(to), value -> write(from.apply(value)));
    }

    /** Elements that fail are left out of the partial list and their errors reported. */
    default Codec<List<A>> listOf() {
        return of(json -> {
            if (!json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
            List<A> list = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) read(element).resultOrPartial(errors::add).ifPresent(list::add);
            return DataResult.of(list, errors);
        }, list -> {
            JsonArray array = new JsonArray();
            List<String> errors = new ArrayList<>();
            for (A element : list) write(element).resultOrPartial(errors::add).ifPresent(array::add);
            return DataResult.of(array, errors);
        });
    }

    /** A JSON object whose keys are read with the key codec (as JSON strings). */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(json -> {
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a map: " + json);
            Map<K, V> map = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Optional<K> key = keyCodec.read(new JsonPrimitive(entry.getKey())).resultOrPartial(errors::add);
                Optional<V> value = valueCodec.read(entry.getValue()).resultOrPartial(errors::add);
                if (key.isPresent() && value.isPresent()) map.put(key.get(), value.get());
            }
            return DataResult.of(map, errors);
        }, map -> {
            JsonObject object = new JsonObject();
            List<String> errors = new ArrayList<>();
            map.forEach((key, value) -> {
                Optional<JsonElement> keyJson = keyCodec.write(key).resultOrPartial(errors::add);
                Optional<JsonElement> valueJson = valueCodec.write(value).resultOrPartial(errors::add);
                if (keyJson.isEmpty() || valueJson.isEmpty()) return;
                if (keyJson.get().isJsonPrimitive()) object.add(keyJson.get().getAsString(), valueJson.get());
                else errors.add("Key is not a string: " + keyJson.get());
            });
            return DataResult.of(object, errors);
        });
    }

    static Codec<Integer> intRange(int min, int max) {
        return range(INT, min, max);
    }

    static Codec<Double> doubleRange(double min, double max) {
        return range(number(Number::doubleValue), min, max);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(input -> {
            JsonElement element = input.get(name);
            return element == null ? DataResult.error(() -> "No key " + name + " in " + input) : read(element);
        }, (value, output) -> put(output, name, write(value)));
    }

    /** A missing key decodes to the default; a bad value is an error whose partial value is the one read, if any, else the default. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding always writes the field, even when the value equals the default.
        // DataFixerUpper's optionalFieldOf with a default leaves such a value out.
        return MapCodec.of(input -> {
            JsonElement element = input.get(name);
            if (element == null || element.isJsonNull()) return DataResult.success(defaultValue);
            List<String> errors = new ArrayList<>();
            A value = read(element).resultOrPartial(errors::add).orElse(defaultValue);
            return DataResult.of(value, errors);
        }, (value, output) -> put(output, name, write(value)));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of(input -> {
            JsonElement element = input.get(name);
            if (element == null || element.isJsonNull()) return DataResult.success(Optional.empty());
            List<String> errors = new ArrayList<>();
            Optional<A> value = read(element).resultOrPartial(errors::add);
            return DataResult.of(value, errors);
        }, (value, output) -> value.isEmpty() ? DataResult.success(output) : put(output, name, write(value.get())));
    }

    private static DataResult<JsonObject> put(JsonObject output, String name, DataResult<JsonElement> value) {
        return value.map(json -> {
            output.add(name, json);
            return output;
        });
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return of(json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                ? DataResult.success(convert.apply(json.getAsNumber()))
                : DataResult.error(() -> "Not a number: " + json), value -> DataResult.success(new JsonPrimitive(value)));
    }

    private static <N extends Number & Comparable<N>> Codec<N> range(Codec<N> base, N min, N max) {
        Function<N, DataResult<N>> check = value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
        return of(json -> base.read(json).flatMap(check), value -> check.apply(value).flatMap(base::write));
    }
}
