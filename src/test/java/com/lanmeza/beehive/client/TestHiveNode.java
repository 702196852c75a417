/*
 * Runs a minimal hive node over an snet Server on a free loopback port, for the client and cluster
 * tests. The node listens to its own Server and gives each new connection a NodeProtocol. That
 * protocol decodes client packets, records them as strings in the handshakes and messages queues,
 * and writes the replies. Tests read the queues with next, and follow FastFrp objects through the
 * Recorder, whose queue takes events, errors and log lines alike.
 */
package com.lanmeza.beehive.client;

import static org.junit.Assert.assertNotNull;

import com.lanmeza.beehive.client.schemas.ClientConnectSchema;
import com.lanmeza.beehive.client.schemas.ClientInfoSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageConfirmationSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageFailureSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageSchema;
import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.ClientConnection;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.snet.Server;
import com.lanmeza.snet.utils.Protocol;
import com.lanmeza.utils.data.StructuredBuffer;
import com.lanmeza.utils.data.StructuredByteBuffer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A small hive node on loopback: it accepts handshakes, confirms and answers messages, reports a
 * failure for messages to "nobody" and ignores those to "silent".
 */
class TestHiveNode implements FastFrpListener<Server, Server.Events> {

    final Server server;
    final int port;
    /** "clientId portalId" per handshake. */
    final BlockingQueue<String> handshakes = new LinkedBlockingQueue<>();
    /** "toId data" per message received. */
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Only ACTIVATED is put here, so the constructor can tell when the Server is listening.
     */
    private final BlockingQueue<Server.Events> events = new LinkedBlockingQueue<>();

    TestHiveNode(DataWorkerPool pool) throws Exception {
        // Binding port 0 lets the system choose a free port; the probe is closed so the Server can
        // then bind that number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new Server(port, 4, 0, pool, false, this);
        server.setActive(true);
        // The constructor blocks until on() reports ACTIVATED, failing after five seconds, so no
        // test connects before the node listens.
        assertNotNull("node not active", events.poll(5, TimeUnit.SECONDS));
    }

    void stop() throws IOException {
        server.setActive(false);
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null when five seconds pass, which is turned into an assertion failure
        // rather than handed back to the test.
        T t = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", t);
        return t;
    }

    @Override
    public void on(Server s, Server.Events event, Object data) {
        if (event == Server.Events.ACTIVATED) events.add(event);
        // Each CLIENT_ADDED gets its own NodeProtocol; this class keeps no reference to it.
        if (event == Server.Events.CLIENT_ADDED) new NodeProtocol((ClientConnection) data);
    }

    @Override public void error(Server s, String message, Throwable t) { }
    @Override public void log(Server s, LogType type, String message) { }

    class NodeProtocol extends Protocol<NodeProtocol, NodeProtocol.Ev, ClientConnection> {
        /**
         * Ev only fills the Protocol's event type parameter; nothing here uses NONE.
         */
        enum Ev { NONE }

        NodeProtocol(ClientConnection conn) {
            super(conn, null);
        }

        @Override
        protected void analyzePacket(int code, ByteBuffer buffer) {
            try {
                if (code == ClientProtocol.Events.CLIENT_CONNECT.code) {
                    // A handshake carries the client id and a nested info buffer; the portal id is
                    // read from that inner buffer, and the reply is a CLIENT_CONNECTED packet with
                    // no body.
                    StructuredByteBuffer hello = new StructuredByteBuffer(ClientConnectSchema.schema, buffer);
                    handshakes.add(hello.getString(ClientConnectSchema.ID) + " " + hello
                        .getStructuredBuffer(ClientConnectSchema.INFO, ClientInfoSchema.schema)
                        .getString(ClientInfoSchema.PORTAL_ID));
                    sendData(ClientProtocol.Events.CLIENT_CONNECTED.code);
                } else if (code == ClientProtocol.Events.MESSAGE.code) {
                    StructuredByteBuffer m = new StructuredByteBuffer(ClientMessageSchema.schema, buffer);
                    String id = m.getString(ClientMessageSchema.ID), to = m.getString(ClientMessageSchema.TO_ID);
                    // The inner data is read with ClientInfoSchema, whose ID field the tests fill
                    // through index 0.
                    messages.add(to + " " + m.getStructuredBuffer(ClientMessageSchema.DATA, ClientInfoSchema.schema)
                        .getString(ClientInfoSchema.ID));
                    // The target picks the answer: "nobody" gets a failure, "silent" gets nothing,
                    // and any other target gets a confirmation followed by a reply. Failure and
                    // confirmation put the id at index 0 and the target at index 2.
                    if (to.equals("nobody")) {
                        sendData(ClientProtocol.Events.MESSAGE_FAILURE.code,
                            new StructuredBuffer(ClientMessageFailureSchema.schema).set(0, id).set(2, to));
                    } else if (!to.equals("silent")) {
                        sendData(ClientProtocol.Events.MESSAGE_CONF.code,
                            new StructuredBuffer(ClientMessageConfirmationSchema.schema).set(0, id).set(2, to));
                        // The reply comes from the original target and points back with
                        // RESPONSE_FOR_ID, so a message X is answered by "rX".
                        sendData(ClientProtocol.Events.MESSAGE.code, new StructuredBuffer(ClientMessageSchema.schema)
                            .set(ClientMessageSchema.ID, "r" + id)
                            .set(ClientMessageSchema.FROM_ID, to)
                            .set(ClientMessageSchema.RESPONSE_FOR_ID, id)
                            .set(ClientMessageSchema.DATA, new StructuredBuffer(ClientInfoSchema.schema).set(0, "pong")));
                    }
                }
            } catch (IOException e) {
                // analyzePacket cannot throw IOException, so a failed send is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** Records a FastFrp's events by name. */
    static class Recorder<F extends FastFrp<F, E>, E extends Enum<E>> implements FastFrpListener<F, E> {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        @Override public void on(F frp, E event, Object data) { got.add(event.name()); }
        @Override public void error(F frp, String message, Throwable t) { got.add("error " + message); }
        @Override public void log(F frp, LogType type, String message) { got.add(message); }

        /**
         * Lines before the match are consumed and lost, so a later await cannot find them; the
         * wait fails when five seconds pass without any new line.
         */
        void await(String event) throws InterruptedException {
            String e;
            do {
                e = next(got);
            } while (!e.equals(event));
        }
    }
}
