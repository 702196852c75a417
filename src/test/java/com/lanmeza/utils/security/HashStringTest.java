/*
 * JUnit 4 checks that HashString gives the SHA-256 digest of a string, and that salted hashes
 * verify only with their own salt.
 */
package com.lanmeza.utils.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;

public class HashStringTest {

    @Test
    public void hashIsSha256OfTheUtf8Text() throws Exception {
        HashedValue h = HashString.hash("abc");
        // The extra leading byte keeps toByteArray at 33 bytes whatever the digest's first bit is;
        // copyOfRange drops it to leave the 32-byte digest.
        byte[] expected = new BigInteger("01ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", 16).toByteArray();
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 1, 33), h.value.array());
        assertTrue(HashString.testHash("abc", h.value));
        assertFalse(HashString.testHash("abd", h.value.array()));
    }

    @Test
    public void saltedHashesDifferPerCallAndNeedTheirSalt() throws Exception {
        SaltedHashedValue a = HashString.hashWithSalt("pässword"), b = HashString.hashWithSalt("pässword");
        // A fresh salt per call makes two hashes of the same text differ.
        assertFalse(a.value.equals(b.value));
        assertTrue(HashString.testHash("pässword", a.salt.array(), a.value.array()));
        assertTrue(HashString.testHash("pässword", ByteBuffer.wrap(b.salt.array()), ByteBuffer.wrap(b.value.array())));
        assertFalse(HashString.testHash("pässword", b.salt.array(), a.value.array()));
        assertFalse(HashString.testHash("pässword", a.value.array()));
    }
}
