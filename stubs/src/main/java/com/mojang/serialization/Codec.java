// Stand-in for DataFixerUpper's Codec: reads a value in the form the ops name.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
