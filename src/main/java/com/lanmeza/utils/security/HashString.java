/*
 * Computes SHA-256 digests of strings encoded as UTF-8, either plain or with a fresh 32-byte
 * random salt placed before the value. It checks a string against a stored digest by recomputing
 * the digest and comparing. The ByteBuffer overloads of testHash copy each buffer's remaining
 * bytes into arrays and delegate to the array overloads. A salted check must be given the same
 * salt that hashWithSalt returned.
 */
package com.lanmeza.utils.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

@SuppressWarnings({"unused"})
public class HashString {
    private static byte[] sha256(byte[] value) throws NoSuchAlgorithmException {
        MessageDigest hasher = MessageDigest.getInstance("SHA-256");
        return hasher.digest(value);
    }

    // Hashes the salt followed by the value
    private static byte[] saltedSha256(byte[] value, byte[] salt) throws NoSuchAlgorithmException {
        // copyOf zero-pads the salt copy to the combined length, and the arraycopy then overwrites
        // that tail; for example, a 32-byte salt and a 5-byte value give 37 bytes, with the value
        // starting at offset 32.
        byte[] merged = Arrays.copyOf(salt, salt.length + value.length);
        System.arraycopy(value, 0, merged, salt.length, value.length);
        return sha256(merged);
    }

    public static HashedValue hash(String value) throws NoSuchAlgorithmException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return new HashedValue(sha256(bytes));
    }

    public static SaltedHashedValue hashWithSalt(String value) throws NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[32];
        sr.nextBytes(salt);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return new SaltedHashedValue(salt, saltedSha256(bytes, salt));
    }

    public static boolean testHash(String value, byte[] hashedValue) throws NoSuchAlgorithmException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return Arrays.equals(sha256(bytes), hashedValue);
    }

    public static boolean testHash(String value, ByteBuffer hashedValueBuffer) throws NoSuchAlgorithmException {
        byte[] hashedValue = new byte[hashedValueBuffer.remaining()];
        // get advances the buffer's position to its limit, so the caller's buffer reads as empty
        // afterward unless it is rewound.
        hashedValueBuffer.get(hashedValue);
        return testHash(value, hashedValue);
    }

    public static boolean testHash(String value, byte[] salt, byte[] hashedValue) throws NoSuchAlgorithmException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return Arrays.equals(saltedSha256(bytes, salt), hashedValue);
    }

    public static boolean testHash(String value, ByteBuffer saltBuffer, ByteBuffer hashedValueBuffer) throws NoSuchAlgorithmException {
        byte[] salt = new byte[saltBuffer.remaining()];
        saltBuffer.get(salt);
        byte[] hashedValue = new byte[hashedValueBuffer.remaining()];
        hashedValueBuffer.get(hashedValue);
        return testHash(value, salt, hashedValue);
    }
}
