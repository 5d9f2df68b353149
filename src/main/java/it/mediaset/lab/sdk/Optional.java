package it.mediaset.lab.sdk;

import androidx.annotation.Nullable;

/**
 * A value that may be absent, usable where Rx streams can't carry null.
 */
public final class Optional<T> {
    @Nullable private final T value;

    private Optional(@Nullable T value) { this.value = value; }

    public static <T> Optional<T> ofNullable(@Nullable T value) { return new Optional<>(value); }
}
