/*
 * Adds the salt, wrapped like the digest, so that a salted hash can be checked again later.
 */
package com.lanmeza.utils.security;

import java.nio.ByteBuffer;

public class SaltedHashedValue extends HashedValue {
    public final ByteBuffer salt;

    public SaltedHashedValue(byte[] salt, byte[] hashedValue) {
        super(hashedValue);
        this.salt = ByteBuffer.wrap(salt);
    }
}
