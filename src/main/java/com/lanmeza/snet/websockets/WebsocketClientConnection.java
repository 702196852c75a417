/*
 * Wraps one websocket session as a client connection, built either on the server side around an
 * already open session or on the client side from an address, portal path and port and opened
 * later. setActive(true) builds a container, connects a WebsocketClientEndpoint and fires
 * CONNECTED; setActive(false) drops queued sends, detaches itself from the session's
 * "client_connection" property, closes the session and fires DISCONNECTED. Outgoing data passes
 * through a WebsocketDataSendHandler that keeps one send in flight at a time, while endpoints push
 * incoming messages and errors in through handleMessage and handleError.
 */
package com.lanmeza.snet.websockets;

import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.utils.security.KeystoreTypes;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

public class WebsocketClientConnection extends AbstractClientConnection<WebsocketClientConnection> {

    /**
     * Built on the first open and reused by every later open of this connection.
     */
    private WebSocketContainer websocketContainer;
    private final WebsocketDataSendHandler sendHandler;

    private String portal;
    private boolean useTLS;

    private KeystoreTypes keystoreType;
    private String sslCertificate;
    private String sslPassword;

    private Session session;

    /**
     * Constructor for server.
     *
     * @param session
     * @param workerPool
     * @param listener
     */
    WebsocketClientConnection(Session session, DataWorkerPool workerPool, FastFrpListener<WebsocketClientConnection, AbstractClientConnection.Events> listener) {
        super(workerPool, listener);
        this.session = session;
        sendHandler = new WebsocketDataSendHandler(this);
        // The session is already open when the portal builds this object, so CONNECTED fires at
        // once rather than on setActive(true).
        fireEvent(AbstractClientConnection.Events.CONNECTED);
    }

    /**
     * Constructor for client.
     *
     * @param ip
     */
    public WebsocketClientConnection(String ip, String portal, int port, boolean useTLS, DataWorkerPool workerPool, FastFrpListener<WebsocketClientConnection, AbstractClientConnection.Events> listener) {
        super(workerPool, listener);
        sendHandler = new WebsocketDataSendHandler(this);
        this.serverAddress = ip;
        this.port = port;
        this.portal = portal;
        this.useTLS = useTLS;
        // Default type for connections built without keystore details; the nine-argument
        // constructor overwrites it, even with null.
        this.keystoreType = KeystoreTypes.JKS;
    }

    public WebsocketClientConnection(String serverAddress, String portal, int port, boolean useTLS, String sslCertificate, String sslPassword, KeystoreTypes keystoreType, DataWorkerPool workerPool, FastFrpListener<WebsocketClientConnection, AbstractClientConnection.Events> listener) {
        // A null certificate, password or keystore type here makes WebsocketClient fall back to
        // the default SSL context.
        this(serverAddress, portal, port, useTLS, workerPool, listener);
        this.sslCertificate = sslCertificate;
        this.sslPassword = sslPassword;
        this.keystoreType = keystoreType;
    }

    /**
     * Gets the opened session.
     *
     * @return Current session or null if not opened.
     */
    Session getSession() {
        // On the client side this is null until open succeeds and again after close, which the
        // send handler treats as "drop the data".
        return this.session;
    }

    void updateLastActive() {
        // Called by the send handler each time it starts an asynchronous send.
        lastActive = System.currentTimeMillis();
    }

    public boolean isUseTLS() {
        return useTLS;
    }

    @Override
    public int getPort() {
        return port;
    }

    public String getPortal() {
        return portal;
    }

    public String getSslPassword() {
        return sslPassword;
    }

    public String getSslCertificate() {
        return sslCertificate;
    }

    public KeystoreTypes getKeystoreType() {
        return keystoreType;
    }

    void handleMessage(ByteBuffer buffer) {
        this.fireDataReceivedEvent(buffer, true);
    }

    void handleError(Throwable error) {
        this.fireErrorEvent("Websocket erorr: ", error);
    }

    public void sendData(String data) throws IOException {
        // Encoded with the platform default charset and sent as a binary message, not a text
        // frame.
        sendData(ByteBuffer.wrap(data.getBytes()));
    }

    @Override
    public void sendData(ByteBuffer data) throws IOException {
        // Only queues or starts an asynchronous send, so it returns before the bytes reach the
        // peer.
        sendHandler.addDataToQueue(data);
    }

    @Override
    public void setActive(boolean active) throws IOException {
        if (active) {
            open();
        } else {
            close();
        }
    }

    /**
     * Hook that subclasses override to configure the container, for example for TLS.
     */
    protected WebSocketContainer buildContainer() throws IOException {
        return ContainerProvider.getWebSocketContainer();
    }

    private void open() throws IOException {
        URI uri = URI.create((useTLS ? "wss://" : "ws://") + serverAddress + ":" + port + "/" + portal);
        if (null == websocketContainer) {
            websocketContainer = buildContainer();
        }
        try {
            // The endpoint stores this connection under "client_connection" as the session opens,
            // before any message arrives.
            this.session = websocketContainer.connectToServer(new WebsocketClientEndpoint(this), uri);
            fireEvent(AbstractClientConnection.Events.CONNECTED);
        } catch (DeploymentException ex) {
            // Callers of setActive see only IOException for connection failures.
            throw new IOException(ex);
        }
    }

    private void close() throws IOException {
        // Calling close before open or a second time does nothing and fires no event.
        if (null != session) {
            sendHandler.clear(); //just drop the data if not sent yet.
            Session closingSession = session;
            // Removing the property first means the endpoint's close callback finds no connection
            // and does not call setActive(false) again, so DISCONNECTED fires once.
            closingSession.getUserProperties().remove("client_connection");
            // Cleared before closing so any send the handler starts next finds no session and
            // stops.
            this.session = null;
            // Skips closing a session the peer or container has already closed.
            if (closingSession.isOpen()) {
                closingSession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null));
            }
            fireEvent(AbstractClientConnection.Events.DISCONNECTED);
        }
    }

}
