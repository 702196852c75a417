/*
 * Runs a Server and ClientConnections over loopback on a shared DataWorkerPool, and checks
 * framing, echoing, client removal, id replacement and two-phase confirmation. connect starts the
 * server and waits for ACTIVATED, then activates a client whose Proto is already attached. The
 * server's listener wraps every accepted connection in its own Proto and queues both. Proto routes
 * packets by type: ECHO is answered with ECHOED, ECHOED payloads are queued, DELIVER is counted
 * per id, and CONFIRM is passed to onConfirm. tearDown deactivates the clients, then the server,
 * then the pool.
 */
package com.lanmeza.snet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.utils.Protocol;
import com.lanmeza.snet.utils.TwoPhaseMessageQueue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest {

    /**
     * Packet type codes shared by both ends; an ECHO is answered with ECHOED, and a second DELIVER
     * of an id is answered with CONFIRM.
     */
    static final int ECHO = 1, ECHOED = 2, DELIVER = 3, CONFIRM = 4;

    /** Frames typed packets both ways; the server side echoes and confirms. */
    static class Proto extends Protocol<Proto, Proto.Ev, ClientConnection> {
        enum Ev { NONE }

        /**
         * Payloads of ECHOED packets in arrival order; tests poll it with a timeout rather than
         * blocking.
         */
        final BlockingQueue<byte[]> echoed = new LinkedBlockingQueue<>();
        /**
         * Called with each confirmed id; it must be assigned before any CONFIRM arrives, as the
         * queue test does before putting a message.
         */
        volatile Consumer<String> onConfirm;
        /**
         * Counts DELIVER packets per id, so that the second delivery of an id can be recognised.
         */
        final ConcurrentHashMap<String, Integer> deliveries = new ConcurrentHashMap<>();

        Proto(ClientConnection conn) {
            super(conn, null);
        }

        void send(int type, byte[] data) throws IOException {
            sendData(type, ByteBuffer.wrap(data));
        }

        void send(int type, String data) throws IOException {
            sendData(type, data);
        }

        @Override
        protected void analyzePacket(int type, ByteBuffer buffer) {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            try {
                switch (type) {
                    case ECHO:
                        send(ECHOED, data);
                        break;
                    case ECHOED:
                        echoed.add(data);
                        break;
                    case DELIVER:
                        // Confirms a message on its second delivery; ids starting with x never.
                        String id = new String(data, "utf16");
                        // merge returns the new count, so this is true once per id: 1 on the first
                        // delivery, 2 on the second, and 3 or more never again.
                        if (deliveries.merge(id, 1, Integer::sum) == 2 && !id.startsWith("x"))
                            send(CONFIRM, id);
                        break;
                    case CONFIRM:
                        onConfirm.accept(new String(data, "utf16"));
                        break;
                }
            } catch (IOException e) {
                // analyzePacket cannot throw IOException, so send failures come out as unchecked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records event names in got and error messages in errors, and drops log lines; subclasses
     * override on to act before an event is recorded.
     */
    static class Events<F extends FastFrp<F, E>, E extends Enum<E>>
            implements FastFrpListener<F, E> {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        @Override public void on(F frp, E event, Object data) { got.add(event.name()); }
        @Override public void error(F frp, String message, Throwable t) { errors.add(message); }
        @Override public void log(F frp, LogType type, String message) { }

        void await(String event) throws InterruptedException {
            ServerTest.await(got, event);
        }
    }

    /** Takes what the queue got until the event comes, each within 5 seconds. */
    static void await(BlockingQueue<String> queue, String event) throws InterruptedException {
        // Events before the awaited one are taken off the queue and lost, so a later await can
        // only match events that came after this one.
        String e;
        do {
            e = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + event, e);
        } while (!e.equals(event));
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return, leaving
     * that port unbound for the caller.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private DataWorkerPool pool;
    private Server server;
    private ClientConnection client;
    private Proto clientProto;
    /**
     * Filled on CLIENT_ADDED in accept order: one server-side Proto and its connection per
     * accepted client.
     */
    private final BlockingQueue<Proto> serverProtos = new LinkedBlockingQueue<>();
    private final BlockingQueue<ClientConnection> serverConns = new LinkedBlockingQueue<>();
    private Events<Server, Server.Events> serverEvents;
    private Events<ClientConnection, AbstractClientConnection.Events> clientEvents;
    private ClientConnection other;

    @Before
    public void setUp() throws IOException {
        pool = new DataWorkerPool(10, null);
        pool.activate(true);
    }

    @After
    public void tearDown() throws IOException {
        // Clients go first, then the server, then the pool they all run on; the null checks cover
        // tests that never created them.
        if (client != null) client.setActive(false);
        if (other != null) other.setActive(false);
        if (server != null) server.setActive(false);
        pool.activate(false);
    }

    private void connect(boolean isStream) throws Exception {
        int port = freePort();
        serverEvents = new Events<Server, Server.Events>() {
            @Override
            public void on(Server s, Server.Events event, Object data) {
                // The accepted connection gets its protocol before it starts reading.
                if (event == Server.Events.CLIENT_ADDED) {
                    serverProtos.add(new Proto((ClientConnection) data));
                    serverConns.add((ClientConnection) data);
                }
                super.on(s, event, data);
            }
        };
        server = new Server(port, 4, 0, pool, isStream, serverEvents);
        server.setActive(true);
        // The client is created only after the server reports ACTIVATED, so it does not connect
        // before the server is up.
        serverEvents.await("ACTIVATED");

        clientEvents = new Events<>();
        client = new ClientConnection("127.0.0.1", port, pool, isStream, clientEvents);
        // The client Proto is attached before setActive, so it is in place for the first packet
        // the client reads.
        clientProto = new Proto(client);
        client.setActive(true);
        clientEvents.await("CONNECTED");
        serverEvents.await("CLIENT_CONNECTED");
    }

    private void connectOther(boolean isStream) throws Exception {
        connect(isStream);
        Events<ClientConnection, AbstractClientConnection.Events> otherEvents = new Events<>();
        // Uses the port the running server reports; events for other go to their own listener, not
        // to clientEvents.
        other = new ClientConnection("127.0.0.1", server.getPort(), pool, isStream, otherEvents);
        other.setActive(true);
        otherEvents.await("CONNECTED");
        serverEvents.await("CLIENT_CONNECTED");
        // An echo shows that the first client's connection is up at both ends.
        clientProto.send(ECHO, new byte[] {1});
        assertNotNull(clientProto.echoed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void framedPacketsGoBothWaysOverAStream() throws Exception {
        connect(true);

        // Larger than the 60 KB read and write buffers, so frames are split and stacked.
        byte[] big = new byte[150_000];
        new Random(1).nextBytes(big);
        byte[] small = "hello".getBytes(StandardCharsets.UTF_8);
        clientProto.send(ECHO, big);
        clientProto.send(ECHO, small);

        List<byte[]> replies = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            byte[] r = clientProto.echoed.poll(5, TimeUnit.SECONDS);
            assertNotNull("echo " + i, r);
            replies.add(r);
        }
        // Replies may arrive in either order, so they are sorted by length: 5 bytes for small,
        // 150,000 for big.
        replies.sort((a, b) -> a.length - b.length);
        assertArrayEquals(small, replies.get(0));
        assertArrayEquals(big, replies.get(1));
        assertEquals(1, server.getClients().size());
    }

    @Test
    public void queueRetriesUntilTheServerConfirmsAndFailsWhenItNeverDoes() throws Exception {
        connect(false);
        // The server-side Proto made for the accepted connection; its deliveries map is checked at
        // the end.
        Proto serverProto = serverProtos.poll(5, TimeUnit.SECONDS);

        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        ConcurrentHashMap<String, Integer> consumed = new ConcurrentHashMap<>();
        // The listener ties the queue to the wire: each MESSAGE_CONSUMED sends DELIVER, the server
        // answers a second delivery with CONFIRM, and the client's onConfirm passes the id back to
        // queue.confirm.
        TwoPhaseMessageQueue<String, String> queue = new TwoPhaseMessageQueue<>(pool.getJobSelector(),
            new Events<TwoPhaseMessageQueue<String, String>, TwoPhaseMessageQueue.Events>() {
                @Override
                public void on(TwoPhaseMessageQueue<String, String> q, TwoPhaseMessageQueue.Events event, Object data) {
                    TwoPhaseMessageQueue<String, String>.MessageJob job =
                        (TwoPhaseMessageQueue<String, String>.MessageJob) data;
                    if (event == TwoPhaseMessageQueue.Events.MESSAGE_CONSUMED) {
                        consumed.merge(job.id, 1, Integer::sum);
                        try {
                            clientProto.send(DELIVER, job.id);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Every other event is recorded with the job's status at that moment, for
                        // example a:MESSAGE_CONFIRMED:CONFIRMED.
                        outcomes.add(job.id + ":" + event + ":" + job.getStatus());
                    }
                }
            });

        clientProto.onConfirm = queue::confirm;
        // Trace for a: the first consume sends DELIVER (count 1, no reply); the second makes the
        // count 2, CONFIRM returns and confirm ends it, so its third attempt is never used. For
        // xb: two consumes, and the server counts 2 but never confirms, so it fails after its
        // second.
        queue.put("a", "first", 400, 3);
        queue.put("xb", "second", 200, 2);

        List<String> results = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String r = outcomes.poll(5, TimeUnit.SECONDS);
            assertNotNull(r);
            results.add(r);
        }
        results.sort(null);
        assertEquals(Arrays.asList("a:MESSAGE_CONFIRMED:CONFIRMED", "xb:MESSAGE_FAILED:FAILED"), results);
        assertEquals(Integer.valueOf(2), consumed.get("a"));
        assertEquals(Integer.valueOf(2), consumed.get("xb"));
        assertEquals(Integer.valueOf(2), serverProto.deliveries.get("xb"));
        // The confirmed and the failed message have both left the queue, so confirming a again
        // returns false.
        assertEquals(0, queue.messageMapSize());
        assertFalse(queue.confirm("a"));
    }

    @Test(timeout = 30_000)
    public void registrationsKeepFlowingPastWhatTheSignalPipeHolds() throws Exception {
        // Each registration writes one signal byte to the monitor's pipe, which holds 64 KiB.
        CountDownLatch registered = new CountDownLatch(70_000);
        // 70,000 signal bytes exceed the 65,536 that 64 KiB holds, so the latch only reaches zero
        // if the pipe is drained while registrations keep coming.
        for (int i = 0; i < 70_000; i++)
            pool.registerConnection(DataWorkerPool.SELECTOR_TYPE_READ, (selector, type) -> {
                registered.countDown();
                return null;
            });
        assertTrue(registered.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aSmallPoolConnectsAndEchoes() throws Exception {
        // The pool from setUp is shut down first; tearDown then deactivates this smaller one
        // through the same field.
        pool.activate(false);
        pool = new DataWorkerPool(2, null);
        pool.activate(true);
        connect(true);
        clientProto.send(ECHO, new byte[] {7});
        assertArrayEquals(new byte[] {7}, clientProto.echoed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectingToAClosedPortReportsTheFailure() throws Exception {
        Events<ClientConnection, AbstractClientConnection.Events> events = new Events<>();
        // The socket behind freePort is already closed, so nothing listens on that port.
        client = new ClientConnection("127.0.0.1", freePort(), pool, false, events);
        client.setActive(true);
        events.await("CONNECTION_FAILED");
        // After a failed connect the client is left inactive, and the first reported error carries
        // the SERVER_UNREACHABLE tag.
        assertFalse(client.isActive());
        assertTrue(events.errors.get(0).startsWith("[SERVER_UNREACHABLE]"));
    }

    @Test
    public void aClientThatLeavesIsRemovedFromTheServer() throws Exception {
        connectOther(true);
        assertEquals(2, server.getClients().size());
        // Only the first client leaves; the server reports the disconnect, then the removal, and
        // keeps other.
        client.setActive(false);
        serverEvents.await("CLIENT_DISCONNECTED");
        serverEvents.await("CLIENT_REMOVED");
        assertEquals(1, server.getClients().size());
    }

    @Test
    public void aSecondConnectionWithTheSameIdReplacesTheFirst() throws Exception {
        connectOther(false);
        // Server-side connections come out in accept order, so first belongs to client and second
        // to other.
        ClientConnection first = serverConns.poll(5, TimeUnit.SECONDS);
        ClientConnection second = serverConns.poll(5, TimeUnit.SECONDS);
        first.setConnID("till-04");
        // Giving the second connection the id the first already has deactivates the first and
        // keeps the second.
        second.setConnID("till-04");
        assertFalse(first.isActive());
        assertTrue(second.isActive());
        // The server closing the first connection reaches the client as DISCONNECTED.
        clientEvents.await("DISCONNECTED");
    }
}
