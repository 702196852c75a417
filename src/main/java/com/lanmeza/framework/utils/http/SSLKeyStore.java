/*
 * Loads a keystore file once at construction and builds a TLS SSLContext that uses the keystore
 * only to decide which peer certificates to trust. getSslContext returns that same context on
 * every call.
 */
package com.lanmeza.framework.utils.http;

import com.lanmeza.utils.security.KeystoreTypes;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLKeyStore implements ISSLKeyStore {
    public final String sslKeystoreFile;
    public final String sslPassword;
    public final KeystoreTypes keystoreType;
    public final SSLContext sslContext;

    public SSLKeyStore(String sslKeystoreFile, String sslPassword, KeystoreTypes keystoreType) throws Exception {
        this.sslKeystoreFile = sslKeystoreFile;
        // A null password becomes an empty char array, because KeyStore.load needs a char array
        // here.
        this.sslPassword = sslPassword == null? "": sslPassword;
        this.keystoreType = keystoreType;
        KeyStore ks = KeyStore.getInstance(this.keystoreType.value);
        ks.load(new FileInputStream(this.sslKeystoreFile), this.sslPassword.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(ks);
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; only the trust managers come
        // from the keystore.
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
    }

    /**
     * Uses the JKS keystore type when none is given.
     */
    public SSLKeyStore(String sslKeystoreFile, String sslPassword) throws Exception {
        this(sslKeystoreFile, sslPassword, KeystoreTypes.JKS);
    }

    @Override
    public SSLContext getSslContext() {
        return sslContext;
    }
}
