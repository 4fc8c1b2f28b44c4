// Stand-in for DataFixerUpper's DataResult (a value or an error, maybe with a partial value), for running the mod without the game.
package com.mojang.serialization;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final Optional<R> value;
    private final Supplier<String> error;

    private DataResult(Optional<R> value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(Optional.of(partial), message);
    }

    /** Success when no error was collected, otherwise an error whose partial value is the given one. */
    static <R> DataResult<R> of(R value, List<String> errors) {
        return errors.isEmpty() ? success(value) : error(() -> String.join("; ", errors), value);
    }

    /** Reports the error, if any, and gives the result or else the partial value. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return value;
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value.orElseThrow();
    }

    <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(value.map(function), error);
    }

    @SuppressWarnings("unchecked")
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<? extends T>> function) {
        if (value.isEmpty()) return error(error);
        DataResult<T> next = (DataResult<T>) function.apply(value.get());
        if (error == null) return next;
        Supplier<String> combined = next.error == null ? error : () -> error.get() + "; " + next.error.get();
        return new DataResult<>(next.value, combined);
    }
}
