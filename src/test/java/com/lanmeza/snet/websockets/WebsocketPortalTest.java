/*
 * Starts a TLS websocket server on loopback whose annotated endpoint hands sessions to a
 * WebsocketPortal, then connects a WebsocketClient and checks a round trip of two packets and the
 * disconnect. The portal's listener wraps each new connection in an echoing Packets, which answers
 * type n with type n + 100, while the client's own Packets stores what comes back. The endpoint
 * reaches the portal through a static field that the test sets before registering the endpoint
 * class and clears in tearDown. Each side runs on its own single pool, activated in the test and
 * deactivated after the client and server stop.
 */
package com.lanmeza.snet.websockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeza.beehive.client.schemas.ClientConnectSchema;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.snet.utils.Protocol;
import com.lanmeza.snet.websockets.client.WebsocketClient;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.StructuredBuffer;
import com.lanmeza.utils.data.StructuredByteBuffer;
import com.lanmeza.utils.security.KeystoreTypes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.server.ServerEndpoint;

import org.junit.After;
import org.junit.Test;

import stubs.gnc.TlsWebsocketServer;

/** L10: a websocket client connection and a server portal exchange packets over wss on loopback. */
public class WebsocketPortalTest {

    /** Both ends: sends packets, and keeps (or, on the server, echoes back as type + 100) what arrives. */
    static class Packets extends Protocol<Packets, Packets.None, WebsocketClientConnection> {
        enum None {}

        /**
         * Each entry is {packet type, body}, or {-1, exception} when an echo send failed.
         */
        final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        private final boolean echo;

        Packets(WebsocketClientConnection conn, boolean echo) {
            super(conn, null);
            this.echo = echo;
        }

        @Override
        protected void analyzePacket(int packetType, ByteBuffer body) {
            try {
                if (echo) {
                    sendData(packetType + 100, body);
                } else {
                    received.add(new Object[] {packetType, body});
                }
            } catch (IOException e) {
                // A failed echo send is recorded with type -1 instead of being thrown.
                received.add(new Object[] {-1, e});
            }
        }

        void send(int packetType, ByteBuffer data) throws IOException {
            sendData(packetType, data);
        }

        void send(int packetType, AbstractStructuredBuffer data) throws IOException {
            sendData(packetType, data);
        }
    }

    /** Deployed by its annotation, as a server application would; the container makes one per session. */
    @ServerEndpoint("/echo")
    public static class EchoEndpoint extends AbstractWebsocketServerEndpoint {
        /**
         * Volatile so that endpoint instances created by the container see the value the test
         * thread assigned.
         */
        static volatile WebsocketPortal portal;

        @Override
        protected WebsocketPortal getWebPortal() {
            return portal;
        }
    }

    private final DataWorkerPool serverPool = new DataWorkerPool(1, null);
    private final DataWorkerPool clientPool = new DataWorkerPool(1, null);
    /**
     * Pairs of {event, data} from the portal listener, in the order the events fire.
     */
    private final BlockingQueue<Object[]> portalEvents = new LinkedBlockingQueue<>();
    /**
     * Client lifecycle events only; DATA_RECEIVED is filtered out so that polls see CONNECTED and
     * then DISCONNECTED.
     */
    private final BlockingQueue<AbstractClientConnection.Events> clientEvents = new LinkedBlockingQueue<>();
    private TlsWebsocketServer server;
    private WebsocketClient client;

    @After
    public void tearDown() throws Exception {
        // The client is stopped before the server, and the static portal is cleared so that no
        // later test inherits it.
        if (client != null) {
            client.setActive(false);
        }
        if (server != null) {
            server.stop();
        }
        EchoEndpoint.portal = null;
        clientPool.activate(false);
        serverPool.activate(false);
    }

    @Test
    public void clientAndPortalExchangePackets() throws Exception {
        serverPool.activate(true);
        clientPool.activate(true);
        // On CLIENT_CONNECTED the new connection gets its echoing Packets before the event is
        // queued.
        WebsocketPortal portal = new WebsocketPortal("ws/echo", serverPool, new FastFrpListener<WebsocketPortal, WebsocketPortal.Events>() {
            @Override
            public void on(WebsocketPortal source, WebsocketPortal.Events event, Object data) {
                if (event == WebsocketPortal.Events.CLIENT_CONNECTED) {
                    new Packets((WebsocketClientConnection) data, true);
                }
                portalEvents.add(new Object[] {event, data});
            }

            @Override
            public void error(WebsocketPortal source, String message, Throwable t) {
            }

            @Override
            public void log(WebsocketPortal source, LogType type, String message) {
            }
        });
        // The server keystore and its password come from system properties, as does the client's
        // trust store below.
        server = new TlsWebsocketServer("127.0.0.1", TlsWebsocketServer.sslContext(
                System.getProperty("gnc.keystore"), System.getProperty("gnc.keystore.password")));
        // The portal must be set before the endpoint class is registered, because every endpoint
        // instance returns this field.
        EchoEndpoint.portal = portal;
        server.addEndpoint(EchoEndpoint.class);
        server.start("/ws", 0);

        // The path ws/echo joins the /ws context passed to start with the endpoint's /echo path;
        // the port is whatever server.getPort reports after start.
        client = new WebsocketClient("127.0.0.1", "ws/echo", server.getPort(), true,
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"),
                KeystoreTypes.PKCS12, clientPool, new FastFrpListener<WebsocketClientConnection, AbstractClientConnection.Events>() {
                    @Override
                    public void on(WebsocketClientConnection source, AbstractClientConnection.Events event, Object data) {
                        if (event != AbstractClientConnection.Events.DATA_RECEIVED) {
                            clientEvents.add(event);
                        }
                    }

                    @Override
                    public void error(WebsocketClientConnection source, String message, Throwable t) {
                    }

                    @Override
                    public void log(WebsocketClientConnection source, LogType type, String message) {
                    }
                });
        // The client's Packets keeps replies rather than echoing them, and it is attached before
        // setActive.
        Packets packets = new Packets(client, false);
        client.setActive(true);
        // Waits up to 10 seconds for each side to report the connection; the portal event carries
        // the server-side connection, which is kept for the identity check at the end.
        assertEquals(AbstractClientConnection.Events.CONNECTED, clientEvents.poll(10, TimeUnit.SECONDS));
        Object[] connected = portalEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull(connected);
        assertEquals(WebsocketPortal.Events.CLIENT_CONNECTED, connected[0]);

        // A structured buffer, then a payload larger than any single read buffer.
        packets.send(1, new StructuredBuffer(ClientConnectSchema.schema).set(ClientConnectSchema.ID, "device-7"));
        byte[] big = new byte[100_000];
        for (int i = 0; i < big.length; i++) {
            // Bytes follow the pattern i * 31 truncated to a byte, so a chunk placed at the wrong
            // offset would fail the comparison.
            big[i] = (byte) (i * 31);
        }
        packets.send(2, ByteBuffer.wrap(big));

        Object[] first = packets.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        // Type 1 comes back as 101, and its body decodes with the same schema to the ID that was
        // set.
        assertEquals(101, first[0]);
        assertEquals("device-7", new StructuredByteBuffer(ClientConnectSchema.schema, (ByteBuffer) first[1])
                .getString(ClientConnectSchema.ID));
        Object[] second = packets.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        // The large payload comes back second, as type 102, with all 100,000 bytes equal to what
        // was sent.
        assertEquals(102, second[0]);
        ByteBuffer echoed = (ByteBuffer) second[1];
        byte[] back = new byte[echoed.remaining()];
        echoed.get(back);
        assertArrayEquals(big, back);

        client.setActive(false);
        // Deactivating the client gives DISCONNECTED at the client and CLIENT_DISCONNECTED at the
        // portal.
        assertEquals(AbstractClientConnection.Events.DISCONNECTED, clientEvents.poll(10, TimeUnit.SECONDS));
        Object[] gone = portalEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull(gone);
        assertEquals(WebsocketPortal.Events.CLIENT_DISCONNECTED, gone[0]);
        // The portal reports the same connection object on disconnect as it did on connect.
        assertSame(connected[1], gone[1]);
    }

    @Test
    public void aMissingKeystoreFailsTheConnectWithThatCause() throws Exception {
        // The trust store path names a file that does not exist, and no listener is given;
        // activation is expected to throw rather than report an event.
        client = new WebsocketClient("127.0.0.1", "ws/echo", 443, true, "no-such-keystore.p12", "secret",
                KeystoreTypes.PKCS12, clientPool, null);
        try {
            client.setActive(true);
            fail();
        } catch (IOException e) {
            // The IOException from setActive wraps the FileNotFoundException for the missing
            // keystore.
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }
}
