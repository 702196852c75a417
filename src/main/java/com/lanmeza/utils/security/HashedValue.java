/*
 * Holds a digest as a ByteBuffer that shares the given array.
 */
package com.lanmeza.utils.security;

import java.nio.ByteBuffer;

public class HashedValue {
    public final ByteBuffer value;

    public HashedValue(byte[] value) {
        this.value = ByteBuffer.wrap(value);
    }
}
