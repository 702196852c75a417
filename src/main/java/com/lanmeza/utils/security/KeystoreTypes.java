/*
 * Maps keystore formats to lowercase type strings, which are held in value.
 */
package com.lanmeza.utils.security;

@SuppressWarnings({"unused"})
public enum KeystoreTypes {
    JKS("jks"), PKCS12("pkcs12"), BKS("bks");

    public final String value;

    KeystoreTypes(String value) {
        this.value = value;
    }
}
