/*
 * A client-side connection that changes only how the container is built. With TLS on, it creates a
 * Tyrus client whose SSL engine trusts the certificates in the given keystore file, or uses the
 * JVM default SSL context when the certificate path, password or keystore type is null. With TLS
 * off, it uses the base class's container.
 */
package com.lanmeza.snet.websockets.client;

import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.snet.websockets.WebsocketClientConnection;
import com.lanmeza.utils.security.KeystoreTypes;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.websocket.WebSocketContainer;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public class WebsocketClient extends WebsocketClientConnection {

    public WebsocketClient(String serverAddress, String portal, int port, boolean useTLS, DataWorkerPool workerPool, FastFrpListener<WebsocketClientConnection, AbstractClientConnection.Events> listener) {
        super(serverAddress, portal, port, useTLS, workerPool, listener);
    }

    public WebsocketClient(String serverAddress, String portal, int port, boolean useTLS, String sslCertificate, String sslPassword, KeystoreTypes keystoreType, DataWorkerPool workerPool, FastFrpListener<WebsocketClientConnection, AbstractClientConnection.Events> listener) {
        super(serverAddress, portal, port, useTLS, sslCertificate, sslPassword, keystoreType, workerPool, listener);
    }

    @Override
    protected WebSocketContainer buildContainer() throws IOException {
        if (isUseTLS()) {
            var client = ClientManager.createClient();
            String sslCert = getSslCertificate();
            String sslPassword = getSslPassword();
            KeystoreTypes keystoreType = getKeystoreType();
            try {
                // If any of the three is null the keystore is skipped and the default SSL context
                // is used instead.
                if (null != sslCert && null != sslPassword && null != keystoreType) {
                    KeyStore ks = KeyStore.getInstance(keystoreType.value);
                    try (FileInputStream in = new FileInputStream(sslCert)) {
                        // The same password unlocks and checks the integrity of the keystore file.
                        ks.load(in, sslPassword.toCharArray());
                    }
                    // The keystore serves only as a trust store for verifying the server's
                    // certificate chain.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                    tmf.init(ks);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // No key managers are passed, so this client presents no certificate of its
                    // own.
                    sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                    // Configures the engine for client mode without asking for client
                    // authentication.
                    SslEngineConfigurator engine = new SslEngineConfigurator(sslContext, true, false, false);
                    client.getProperties().put(ClientProperties.SSL_ENGINE_CONFIGURATOR, engine);
                } else {
                    SSLContext context = SSLContext.getDefault();
                    SslEngineConfigurator engine = new SslEngineConfigurator(context, true, false, false);
                    client.getProperties().put(ClientProperties.SSL_ENGINE_CONFIGURATOR, engine);
                }
                // The open method stores this container and reuses it for every later open.
                return client;
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | KeyManagementException ex) {
                // Wrapped so setActive fails with the real cause, such as a missing keystore file.
                throw new IOException(ex);
            }
        }
        return super.buildContainer();
    }

}
