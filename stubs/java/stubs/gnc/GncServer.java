/*
 * Stand-in for the app's notification server (its GNC master node, which cannot be had), for
 * running and testing the app here. A websocket server at wss://127.0.0.1:<port>/gnc-web/devices
 * built from the project's own websocket portal (com.lanmeza.snet.websockets), packet framing
 * (com.lanmeza.snet.utils.Protocol) and the beehive/gnc schemas, in Tyrus's server container with
 * TLS (TlsWebsocketServer).
 *
 * What it does, as the app's client (GPayGncClient / HiveClient) expects:
 * - handshake: a device sends CLIENT_CONNECT (1, ClientConnectSchema with its id); the server
 *   answers CLIENT_CONNECTED (9, no body) and then delivers what is waiting for that device;
 * - takes heartbeats (3) and confirmations (5, ClientMessageConfirmationSchema);
 * - delivers a message to a device by its id: MESSAGE (4), a ClientMessageSchema whose DATA is a
 *   GPayMessageSchema {CODE, MESSAGE = TransactionMessageSchema}. A message stays waiting until the
 *   device confirms it, so a device that is offline, or drops before confirming, gets it when it
 *   (re)connects.
 * It is the backend stand-in's Notifier (stubs.backend.BackendServer.setNotifier).
 *
 * TLS: a PKCS12 key store from System properties gnc.keystore / gnc.keystore.password (the build
 * makes one for 127.0.0.1, see pom.xml), or given to start(port, keystore, password).
 * Run: GncServer.main([port]) (default 18443); tests: GncServer.start(0), getPort(), stop().
 */
package stubs.gnc;

import com.lanmeza.beehive.client.ClientProtocol;
import com.lanmeza.beehive.client.schemas.ClientConnectSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageConfirmationSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageSchema;
import com.lanmeza.gnc.gpay.messages.GPayMessageSchema;
import com.lanmeza.gnc.gpay.messages.TransactionMessageSchema;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.snet.utils.Protocol;
import com.lanmeza.snet.websockets.AbstractWebsocketServerEndpoint;
import com.lanmeza.snet.websockets.WebsocketClientConnection;
import com.lanmeza.snet.websockets.WebsocketPortal;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.StructuredBuffer;
import com.lanmeza.utils.data.StructuredByteBuffer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import stubs.backend.Notifier;

public class GncServer implements Notifier, FastFrpListener<WebsocketPortal, WebsocketPortal.Events> {

    public static final String CONTEXT_PATH = "/gnc-web";
    public static final String PORTAL_PATH = "/devices";

    private final DataWorkerPool workerPool = new DataWorkerPool(4, null);
    private final WebsocketPortal portal = new WebsocketPortal("gnc-web/devices", workerPool, this);
    private final TlsWebsocketServer server;
    private final AtomicLong nextId = new AtomicLong(1);

    /** Guarded by this: the connected devices, and the messages each device has not confirmed yet. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, StructuredBuffer>> waiting = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        GncServer gnc = start(args.length > 0 ? Integer.parseInt(args[0]) : 18443);
        System.out.println("GNC stand-in listening on wss://127.0.0.1:" + gnc.getPort() + CONTEXT_PATH + PORTAL_PATH);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the key store named by gnc.keystore. */
    public static GncServer start(int port) throws Exception {
        return start(port, System.getProperty("gnc.keystore", "target/gnc/gnc-server.p12"),
                System.getProperty("gnc.keystore.password", "changeit"));
    }

    public static GncServer start(int port, String pkcs12Keystore, String password) throws Exception {
        GncServer gnc = new GncServer(TlsWebsocketServer.sslContext(pkcs12Keystore, password));
        try {
            gnc.workerPool.activate(true);
            gnc.server.start(CONTEXT_PATH, port);
        } catch (Exception e) {
            gnc.stop();
            throw e;
        }
        return gnc;
    }

    private GncServer(SSLContext ssl) throws Exception {
        server = new TlsWebsocketServer("127.0.0.1", ssl);
        server.addEndpoint(TlsWebsocketServer.portal(PORTAL_PATH, () -> new DevicesEndpoint(portal)));
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
        try {
            workerPool.activate(false);
        } catch (IOException e) {
            // the pool's threads end anyway
        }
    }

    public synchronized boolean isConnected(String deviceId) {
        return devices.containsKey(deviceId);
    }

    /** The backend's push: a GPay transaction message (code 1 payment received, 3 deposit, 4 withdraw). */
    @Override
    public void push(String deviceId, int code, String receiptNo, BigDecimal amount, long timestamp,
                     String accountName, String referenceNo, byte referenceOp) {
        StructuredBuffer transaction = new StructuredBuffer(TransactionMessageSchema.schema)
                .set(TransactionMessageSchema.RECEIPT_NO, receiptNo)
                .set(TransactionMessageSchema.AMOUNT, amount)
                .set(TransactionMessageSchema.TIMESTAMP, timestamp)
                .set(TransactionMessageSchema.ACCOUNT_NAME, accountName)
                .set(TransactionMessageSchema.REFERENCE_NO, referenceNo)
                .set(TransactionMessageSchema.REFERENCE_OP, referenceOp);
        send(deviceId, new StructuredBuffer(GPayMessageSchema.schema)
                .set(GPayMessageSchema.CODE, code)
                .set(GPayMessageSchema.MESSAGE, transaction));
    }

    /** Delivers data (a GPayMessageSchema buffer) to the device now, or when it connects; returns the message id. */
    public synchronized String send(String deviceId, AbstractStructuredBuffer data) {
        String id = "gnc-" + nextId.getAndIncrement();
        StructuredBuffer message = new StructuredBuffer(ClientMessageSchema.schema)
                .set(ClientMessageSchema.ID, id)
                .set(ClientMessageSchema.TIMESTAMP, System.currentTimeMillis())
                .set(ClientMessageSchema.TO_ID, deviceId)
                .set(ClientMessageSchema.DATA, data);
        waiting.computeIfAbsent(deviceId, d -> new LinkedHashMap<>()).put(id, message);
        Device device = devices.get(deviceId);
        System.out.println("[gnc] message " + id + " for device " + deviceId
                + (device == null ? " waits until it connects" : ""));
        if (device != null) {
            device.deliver(message);
        }
        return id;
    }

    private synchronized void handshake(Device device, String deviceId) {
        device.deviceId = deviceId;
        Device before = devices.put(deviceId, device);
        if (before != null && before != device) {
            before.close();
        }
        System.out.println("[gnc] device " + deviceId + " connected");
        device.connected();
        for (StructuredBuffer message : waiting.getOrDefault(deviceId, Map.of()).values()) {
            device.deliver(message);
        }
    }

    private synchronized void confirmed(Device device, String messageId) {
        Map<String, StructuredBuffer> messages = waiting.get(device.deviceId);
        if (messages != null && messages.remove(messageId) != null) {
            System.out.println("[gnc] device " + device.deviceId + " confirmed " + messageId);
        }
    }

    private synchronized void disconnected(Device device) {
        if (device.deviceId != null && devices.remove(device.deviceId, device)) {
            System.out.println("[gnc] device " + device.deviceId + " disconnected");
        }
    }

    // ---- the portal's events ----

    @Override
    public void on(WebsocketPortal source, WebsocketPortal.Events event, Object data) {
        WebsocketClientConnection conn = (WebsocketClientConnection) data;
        if (event == WebsocketPortal.Events.CLIENT_CONNECTED) {
            conn.setInfo(new Device(conn));
        } else if (event == WebsocketPortal.Events.CLIENT_DISCONNECTED && conn.getInfo() instanceof Device) {
            disconnected((Device) conn.getInfo());
        }
    }

    @Override
    public void error(WebsocketPortal source, String message, Throwable cause) {
        System.out.println("[gnc] " + message + (cause == null ? "" : ": " + cause));
    }

    @Override
    public void log(WebsocketPortal source, LogType type, String message) {
    }

    /** The websocket endpoint; the container makes one per session, each bound to this server's portal. */
    public static class DevicesEndpoint extends AbstractWebsocketServerEndpoint {
        private final WebsocketPortal portal;

        DevicesEndpoint(WebsocketPortal portal) {
            this.portal = portal;
        }

        @Override
        protected WebsocketPortal getWebPortal() {
            return portal;
        }
    }

    /** One device's connection, read and written with the project's packet protocol. */
    private final class Device extends Protocol<Device, ClientProtocol.Events, WebsocketClientConnection> {
        private final WebsocketClientConnection conn;
        volatile String deviceId;
        volatile long lastHeartbeat;

        Device(WebsocketClientConnection conn) {
            super(conn, null);
            this.conn = conn;
        }

        @Override
        protected void analyzePacket(int packetType, ByteBuffer body) {
            ClientProtocol.Events type = ClientProtocol.Events.getEventForCode(packetType);
            if (type == null) {
                return;
            }
            switch (type) {
                case CLIENT_CONNECT:
                    String id = body == null ? null
                            : new StructuredByteBuffer(ClientConnectSchema.schema, body).getString(ClientConnectSchema.ID);
                    if (id == null) {
                        close();
                    } else {
                        handshake(this, id);
                    }
                    break;
                case HEARTBEAT:
                    lastHeartbeat = System.currentTimeMillis();
                    break;
                case MESSAGE_CONF:
                    if (body != null && deviceId != null) {
                        confirmed(this, new StructuredByteBuffer(ClientMessageConfirmationSchema.schema, body)
                                .getString(ClientMessageConfirmationSchema.ID));
                    }
                    break;
                case CLIENT_DISCONNECT:
                    close();
                    break;
                default:
                    break;
            }
        }

        void connected() {
            try {
                sendData(ClientProtocol.Events.CLIENT_CONNECTED.code);
            } catch (IOException e) {
                close();
            }
        }

        void deliver(StructuredBuffer message) {
            try {
                sendData(ClientProtocol.Events.MESSAGE.code, message);
            } catch (IOException e) {
                close(); // the message stays waiting for the next connection
            }
        }

        void close() {
            try {
                conn.setActive(false);
            } catch (IOException e) {
                // already gone
            }
            disconnected(this);
        }
    }
}
