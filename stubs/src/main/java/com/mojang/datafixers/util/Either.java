// Plain stand-in of the host's API for this mod: Either.
package com.mojang.datafixers.util;

import java.util.Optional;

/** Exactly one of a left and a right value. */
public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public abstract Optional<L> left();

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) {
            this.value = value;
        }

        @Override
        public Optional<L> left() {
            return Optional.ofNullable(value);
        }

        @Override
        public String toString() {
            return "Left[" + value + "]";
        }
    }
}
