// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from its fields, each with a getter.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    private DataResult<JsonObject> encodeField(O value, JsonObject output) {
        return codec.encode(getter.apply(value), output);
    }

    public static final class Instance<O> {

        /**
         * Only groups of 3, 4, 7 and 15 fields exist in this stub, while DataFixerUpper's Instance
         * has group for each count from 1 to 16.
         */
        public <T1, T2, T3> Group<O, Function3<T1, T2, T3, O>> group(
                RecordCodecBuilder<O, T1> t1,
                RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3) {
            return new Group<>((f, a) -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]), List.of(t1, t2, t3));
        }

        public <T1, T2, T3, T4> Group<O, Function4<T1, T2, T3, T4, O>> group(
                RecordCodecBuilder<O, T1> t1,
                RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4) {
            return new Group<>((f, a) -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]), List.of(t1, t2, t3, t4));
        }

        public <T1, T2, T3, T4, T5, T6, T7> Group<O, Function7<T1, T2, T3, T4, T5, T6, T7, O>> group(
                RecordCodecBuilder<O, T1> t1,
                RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5,
                RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7) {
            return new Group<>((f, a) -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]), List.of(t1, t2, t3, t4, t5, t6, t7));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> Group<O, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O>> group(
                RecordCodecBuilder<O, T1> t1,
                RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5,
                RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7,
                RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9,
                RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11,
                RecordCodecBuilder<O, T12> t12,
                RecordCodecBuilder<O, T13> t13,
                RecordCodecBuilder<O, T14> t14,
                RecordCodecBuilder<O, T15> t15) {
            return new Group<>((f, a) -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14]), List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15));
        }
    }

    /** The grouped fields; applying the constructor gives the record's codec. */
    public static final class Group<O, F> {
        private final BiFunction<F, Object[], O> invoker;
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group(BiFunction<F, Object[], O> invoker, List<RecordCodecBuilder<O, ?>> fields) {
            this.invoker = invoker;
            this.fields = fields;
        }

        /** Decoding collects every field's error; the record is the partial value when each field has one. */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, F constructor) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
                @Override
                public DataResult<O> decode(JsonObject input) {
                    Object[] values = new Object[fields.size()];
                    List<String> errors = new ArrayList<>();
                    boolean complete = true;
                    for (int i = 0; i < values.length; i++) {
                        Optional<?> value = fields.get(i).codec.decode(input).resultOrPartial(errors::add);
                        if (value.isPresent()) values[i] = value.get();
                        else complete = false;
                    }
                    String message = String.join("; ", errors);
                    if (!complete) return DataResult.error(() -> message);
                    O record = invoker.apply(constructor, values);
                    return errors.isEmpty() ? DataResult.success(record) : DataResult.error(() -> message, record);
                }

                @Override
                public DataResult<JsonObject> encode(O value, JsonObject output) {
                    List<String> errors = new ArrayList<>();
                    for (RecordCodecBuilder<O, ?> field : fields) field.encodeField(value, output).resultOrPartial(errors::add);
                    return errors.isEmpty() ? DataResult.success(output) : DataResult.error(() -> String.join("; ", errors), output);
                }
            });
        }
    }

    /**
     * These function interfaces are nested here, while DataFixerUpper has them as separate types
     * in com.mojang.datafixers.util.
     */
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    public interface Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15);
    }
}
