/*
 * Part of the stand-in for the app's notification server (the GNC master node, stubs.gnc.GncServer),
 * for running and testing the app here: Tyrus's websocket server container on a Grizzly listener
 * that speaks TLS (wss://). Tyrus 1.x's own Grizzly container listens in plain text on 0.0.0.0 only,
 * so this does what it does, on 127.0.0.1 with Grizzly's SSLEngineConfigurator. portal() deploys an
 * instance of a com.lanmeza.snet.websockets.AbstractWebsocketServerEndpoint subclass per session (Tyrus
 * reads an annotated class's own annotation and ignores a configurator given for it, so the
 * instance is driven through a plain javax.websocket Endpoint that calls its annotated methods).
 */
package stubs.gnc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.util.Collections;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import com.lanmeza.snet.websockets.AbstractWebsocketServerEndpoint;

import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.tyrus.container.grizzly.server.WebSocketAddOn;
import org.glassfish.tyrus.core.TyrusWebSocketEngine;
import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;
import org.glassfish.tyrus.spi.WebSocketEngine;

public class TlsWebsocketServer extends TyrusServerContainer {

    private final WebSocketEngine engine;
    private final SSLContext sslContext;
    private final String host;
    private String contextPath;
    private HttpServer http;
    private NetworkListener listener;

    public TlsWebsocketServer(String host, SSLContext sslContext) {
        super(Collections.<Class<?>>emptySet());
        this.host = host;
        this.sslContext = sslContext;
        this.engine = TyrusWebSocketEngine.builder(this).build();
    }

    @Override
    public void register(Class<?> endpointClass) throws DeploymentException {
        engine.register(endpointClass, contextPath);
    }

    @Override
    public void register(ServerEndpointConfig config) throws DeploymentException {
        engine.register(config, contextPath);
    }

    @Override
    public WebSocketEngine getWebSocketEngine() {
        return engine;
    }

    /** Binds host:port (0 = any free port) with TLS, then deploys the endpoints added so far under rootPath. */
    @Override
    public void start(String rootPath, int port) throws IOException, DeploymentException {
        contextPath = rootPath;
        http = new HttpServer();
        listener = new NetworkListener("gnc", host, port);
        listener.setSecure(true);
        listener.setSSLEngineConfig(new SSLEngineConfigurator(sslContext, false, false, false));
        listener.getKeepAlive().setIdleTimeoutInSeconds(-1);
        listener.registerAddOn(webSocketAddOn(this, rootPath));
        http.addListener(listener);
        http.start();
        super.start(rootPath, port);
    }

    @Override
    public int getPort() {
        return listener != null && listener.getPort() > 0 ? listener.getPort() : -1;
    }

    @Override
    public void stop() {
        super.stop();
        if (http != null) {
            http.shutdownNow();
        }
    }

    /** An endpoint config at path whose sessions each get endpoints.get(), e.g. one bound to a WebsocketPortal. */
    public static ServerEndpointConfig portal(String path, Supplier<? extends AbstractWebsocketServerEndpoint> endpoints) {
        return ServerEndpointConfig.Builder.create(PortalEndpoint.class, path)
                .configurator(new ServerEndpointConfig.Configurator() {
                    @Override
                    public <T> T getEndpointInstance(Class<T> type) {
                        return type.cast(new PortalEndpoint(endpoints.get()));
                    }
                }).build();
    }

    /** Hands the container's calls to the annotated methods of an AbstractWebsocketServerEndpoint. */
    public static class PortalEndpoint extends Endpoint {
        private final AbstractWebsocketServerEndpoint target;

        PortalEndpoint(AbstractWebsocketServerEndpoint target) {
            this.target = target;
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(byte[].class, data -> target.onMessage(session, data));
            session.addMessageHandler(String.class, text -> target.message(session, text));
            target.open(session, config);
        }

        @Override
        public void onClose(Session session, CloseReason reason) {
            target.onClose(session, reason);
        }

        @Override
        public void onError(Session session, Throwable error) {
            target.error(session, error);
        }
    }

    /** A server's TLS context with the key in a PKCS12 key store. */
    public static SSLContext sslContext(String pkcs12Keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12Keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Tyrus's add-on that puts its websocket filter in the listener's chain; its constructor is package-private. */
    private static AddOn webSocketAddOn(ServerContainer container, String contextPath) throws IOException {
        try {
            Constructor<WebSocketAddOn> c =
                    WebSocketAddOn.class.getDeclaredConstructor(ServerContainer.class, String.class);
            c.setAccessible(true);
            return c.newInstance(container, contextPath);
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot set up Tyrus's websocket add-on", e);
        }
    }
}
