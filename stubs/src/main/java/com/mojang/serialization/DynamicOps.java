// Stand-in for DataFixerUpper's DynamicOps: names the data form (here only NBT) a codec reads.
package com.mojang.serialization;

/**
 * Declares no methods here, unlike DataFixerUpper's DynamicOps.
 */
public interface DynamicOps<T> {
}
