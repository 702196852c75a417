/*
 * Tests the bridge that carries a client's connection to a port on the server's host. A
 * BridgeClient opens a BridgeConnection that names a port. The server's listeners get that
 * connection through onClientConnected, and tunnel pipes its bytes both ways to a socket on that
 * port. An upper-casing target service proves the round trip and the close events that follow.
 * tearDown closes whatever a test left open: client, then server, then target, then pool. Other
 * tests check that a reset from the peer closes the client and its connections, and that a new
 * connection has not timed out.
 */
package com.lanmeza.snet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmeza.snet.events.BridgeConnectionListener;
import com.lanmeza.snet.events.BridgeListener;
import com.lanmeza.snet.events.BridgeServerListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BridgeTest {

    /**
     * Fields that a test leaves null are skipped by tearDown.
     */
    private BridgeWorkerPool pool;
    private BridgeServer bridgeServer;
    private BridgeClient bridgeClient;
    private ServerSocket target;

    @After
    public void tearDown() throws IOException {
        if (bridgeClient != null) bridgeClient.close();
        if (bridgeServer != null) bridgeServer.close();
        if (target != null) target.close();
        if (pool != null) pool.terminate();
    }

    /** A service on the server's host that answers each read with it upper-cased. */
    private ServerSocket startTarget() throws IOException {
        // Port 0 asks for any free port; the backlog is 5.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The port must not fit a signed short, as most ephemeral ports don't.
        for (int p = 40000; s.getLocalPort() <= Short.MAX_VALUE; p += 7) {
            s.close();
            try {
                s = new ServerSocket(p, 5, InetAddress.getLoopbackAddress());
            } catch (IOException taken) { }
        }
        ServerSocket server = s;
        // Serves one accepted connection only, upper-casing each chunk as it is read; the thread
        // is a daemon so it cannot keep the JVM alive.
        Thread t = new Thread(() -> {
            try (Socket sock = server.accept()) {
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0; )
                    out.write(new String(b, 0, n, StandardCharsets.US_ASCII).toUpperCase()
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (IOException closed) { }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** The server side opens the port each bridged connection names and pipes both ways. */
    private static void tunnel(BridgeConnection conn, BlockingQueue<String> events) {
        try {
            // Opens the port the connection names, on loopback. Incoming bridge data is written to
            // this socket, and the pump thread sends the socket's replies back. Failures are
            // recorded in events as "error ..." strings.
            Socket sock = new Socket(InetAddress.getLoopbackAddress(), conn.port);
            conn.addListener(new BridgeConnectionListener() {
                @Override public void onDataReceived(ByteBuffer buffer, boolean isDone) {
                    try {
                        // Writes the buffer from its position for its remaining bytes.
                        sock.getOutputStream().write(buffer.array(), buffer.position(), buffer.remaining());
                    } catch (IOException e) { events.add("error " + e); }
                }
                @Override public void onError(String message) { }
                @Override public void onDisconnected() {
                    events.add("disconnected");
                    // Closing the socket also ends the pump's blocking read.
                    try { sock.close(); } catch (IOException e) { }
                }
            });
            Thread pump = new Thread(() -> {
                byte[] b = new byte[1024];
                try {
                    for (int n; (n = sock.getInputStream().read(b)) > 0; )
                        conn.sendData(Arrays.copyOf(b, n));
                } catch (IOException closed) { }
            });
            pump.setDaemon(true);
            pump.start();
        } catch (IOException | RuntimeException e) {
            events.add("error " + e);
        }
    }

    @Test
    public void connectionTunnelsAStreamToAPortBehindTheServer() throws Exception {
        target = startTarget();
        pool = new BridgeWorkerPool(2);
        pool.start();

        BlockingQueue<String> serverSide = new LinkedBlockingQueue<>(); // what the server side saw, in order
        int bridgePort;
        // A probe socket finds a free port and is closed, so BridgeServer can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            bridgePort = probe.getLocalPort();
        }
        bridgeServer = new BridgeServer(bridgePort, pool, 0);
        bridgeServer.addListener(new BridgeServerListener() {
            @Override public void onConnected() { }
            @Override public void onError(String message) { }
            @Override public void onDisconnected() { }
            // Records each client the server loses, which the end of the test waits for.
            @Override public void onClientDisconnected(BridgeClient client) { serverSide.add("client gone"); }
            @Override public void onClientConnected(BridgeClient client) {
                client.addListener(new BridgeListener() {
                    @Override public void onConnected() { }
                    @Override public void onError(String message) { }
                    @Override public void onDisconnected() { }
                    // Each client gets its own listener, which reports and tunnels every
                    // connection that client opens.
                    @Override public void onClientConnected(BridgeConnection conn) {
                        serverSide.add("conn " + conn.port);
                        tunnel(conn, serverSide);
                    }
                });
            }
        });
        bridgeServer.activate();

        bridgeClient = new BridgeClient("127.0.0.1", bridgePort, pool, 0);
        bridgeClient.activate();
        // The connection names the target's port, which the server side connects to in tunnel.
        BridgeConnection conn = new BridgeConnection(bridgeClient, target.getLocalPort());
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        conn.addListener(new BridgeConnectionListener() {
            @Override public void onDataReceived(ByteBuffer buffer, boolean isDone) {
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                received.add(b);
            }
            @Override public void onError(String message) { }
            @Override public void onDisconnected() { }
        });

        // Data is sent before the server side has seen the connection; the test then waits for
        // "conn" with the target's port.
        conn.sendData("through the bridge");
        ServerTest.await(serverSide, "conn " + target.getLocalPort());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // 18 is the length of "through the bridge"; the reply can arrive in several chunks, so
        // chunks are collected until all bytes are in. Each poll waits up to 5 seconds, and a
        // timeout fails with the partial answer.
        while (answer.size() < 18) {
            byte[] b = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("answer so far: " + answer, b);
            answer.write(b);
        }
        assertEquals("THROUGH THE BRIDGE", answer.toString("US-ASCII"));

        // Closing the connection closes its far end; closing the bridge reaches the server.
        conn.close();
        // Closing the connection must make the server side see it disconnect.
        ServerTest.await(serverSide, "disconnected");
        bridgeClient.close();
        // Cleared so tearDown does not close the client a second time.
        bridgeClient = null;
        ServerTest.await(serverSide, "client gone");
        assertTrue(bridgeServer.getClients().isEmpty());
    }

    @Test
    public void aResetByThePeerClosesTheBridgeAndItsConnections() throws Exception {
        // A plain server socket stands in for the peer, with no BridgeServer behind it.
        target = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        bridgeClient = new BridgeClient("127.0.0.1", target.getLocalPort(), null, 0);
        bridgeClient.addListener(new BridgeListener() {
            @Override public void onConnected() { }
            @Override public void onError(String message) { }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onClientConnected(BridgeConnection conn) { }
        });
        bridgeClient.activate();
        // The connection is made before the reset, so the test can check it is closed along with
        // the client.
        BridgeConnection conn = new BridgeConnection(bridgeClient, 80);
        try (Socket peer = target.accept()) {
            // SO_LINGER with a zero timeout makes close send a TCP reset instead of a normal
            // shutdown.
            peer.setSoLinger(true, 0);
        }
        ServerTest.await(events, "disconnected");
        assertTrue(bridgeClient.isClosed());
        assertTrue(conn.isClosed());
    }

    @Test
    public void aNewConnectionIsNotTimedOut() throws Exception {
        // The client is only constructed, never activated, so a check of isTimedOut at 60_000 must
        // report false for a fresh connection.
        BridgeClient bridge = new BridgeClient("127.0.0.1", 1, null, 60_000);
        assertFalse(new BridgeConnection(bridge, 80).isTimedOut(60_000));
    }
}
