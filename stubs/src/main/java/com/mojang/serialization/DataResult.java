// Stand-in for DataFixerUpper's DataResult: a value or an error message, with an optional partial value on error.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R result;
    private final Supplier<String> error;
    private final R partial;

    private DataResult(R result, Supplier<String> error, R partial) {
        this.result = result;
        this.error = error;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(null, message, partialResult);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(result) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return isError() ? Optional.of(error.get()) : Optional.empty();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isSuccess()) {
            return Optional.ofNullable(result);
        }
        onError.accept(error.get());
        return Optional.ofNullable(partial);
    }

    public R getOrThrow() {
        if (isError()) {
            throw new IllegalStateException(error.get());
        }
        return result;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (isSuccess()) {
            return success(function.apply(result));
        }
        return new DataResult<>(null, error, partial == null ? null : function.apply(partial));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (isSuccess()) {
            return function.apply(result);
        }
        // On error this stub drops the partial value. DataFixerUpper's flatMap applies the
        // function to a partial value when there is one and joins the error messages.
        return new DataResult<>(null, error, null);
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + result + "]" : "DataResult.Error['" + error.get() + "']";
    }
}
