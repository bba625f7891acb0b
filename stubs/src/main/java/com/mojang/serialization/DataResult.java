// Stand-in for DataFixerUpper's DataResult: a value, or none when reading failed.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;

    private DataResult(R value) {
        this.value = value;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value);
    }

    /** A failed read; the stand-in keeps no message, as nothing reads one. */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null);
    }

    public Optional<R> result() {
        return Optional.ofNullable(value);
    }
}
