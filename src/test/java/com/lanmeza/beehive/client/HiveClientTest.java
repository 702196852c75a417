/*
 * Drives a HiveClient against a TestHiveNode on loopback, with both sides sharing one
 * DataWorkerPool. Each test starts from the handshake finished in setup and sends through the send
 * helper. It then reads two queues: the per-message callback lines in calls, and the client's own
 * events in the Recorder. The node picks its reply by the target id, so the target decides whether
 * a message is confirmed and answered, fails, or times out.
 */
package com.lanmeza.beehive.client;

import static com.lanmeza.beehive.client.TestHiveNode.next;
import static org.junit.Assert.assertEquals;

import com.lanmeza.beehive.client.schemas.ClientInfoSchema;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.utils.data.StructuredBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HiveClientTest {

    private DataWorkerPool pool;
    private TestHiveNode node;
    private HiveClient hive;
    private final TestHiveNode.Recorder<HiveClient, HiveClient.Events> events = new TestHiveNode.Recorder<>();
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Before
    public void connectAndHandshake() throws Exception {
        pool = new DataWorkerPool(10, null);
        // The pool must be active before the node is built, because the node's Server is given
        // this pool and its constructor waits for activation.
        pool.activate(true);
        node = new TestHiveNode(pool);
        // Field 1 of the info buffer is what the node reads as the portal id, so the handshake
        // line checked below is "c1 portal-1".
        HiveClientConfiguration conf = new HiveClientConfiguration("127.0.0.1", node.port, pool.getJobSelector())
            .setWorkerPool(pool)
            .setInfo(new StructuredBuffer(ClientInfoSchema.schema).set(0, "dev").set(1, "portal-1"));
        hive = new HiveClient("c1", conf, events);
        hive.activate();
        // await discards every recorded line until CONNECTED appears, and fails if five seconds
        // pass with no new line.
        events.await("CONNECTED");
        assertEquals("c1 portal-1", next(node.handshakes));
    }

    @After
    public void tearDown() throws Exception {
        hive.deactivate();
        node.stop();
        pool.activate(false);
    }

    private Message send(String to, long timeout) throws Exception {
        // Field 0 of the data is what the node reads and records, so each send shows up in
        // node.messages as "<to> ping".
        Message m = hive.createMessage(to, "p2", new StructuredBuffer(ClientInfoSchema.schema).set(0, "ping"))
            .timeout(timeout)
            .callback((type, info) -> {
                // On a timeout the callback gets no info, which the second test sees as "TIMEOUT
                // null".
                String call = type + " " + (info == null ? null : info.getId());
                if (type == MessageType.RESPONSE) {
                    ResponseMessage r = (ResponseMessage) info;
                    // The node answers with id "r" plus the original id and data "pong", so a
                    // message X gives "RESPONSE rX for X pong".
                    call += " for " + r.getResponseForId() + " " + r.getMessage(ClientInfoSchema.schema).getString(0);
                }
                calls.add(call);
                return type == MessageType.CONFIRMATION || type == MessageType.MESSAGE;
            });
        m.send();
        return m;
    }

    @Test
    public void sentMessageIsConfirmedAndAnsweredThroughItsCallback() throws Exception {
        String id = send("c2", 0).getId();
        assertEquals("c2 ping", next(node.messages));

        // Both replies come back; the node sends them in one go, so either may be handled first.
        List<String> got = new ArrayList<>(Arrays.asList(next(calls), next(calls)));
        // Sorting puts CONFIRMATION before RESPONSE alphabetically, so the comparison holds
        // whichever callback ran first.
        got.sort(null);
        assertEquals(Arrays.asList("CONFIRMATION " + id, "RESPONSE r" + id + " for " + id + " pong"), got);
        // await drops lines that do not match, so these two calls pass only if
        // MESSAGE_CONFIRMATION is recorded before MESSAGE_RESPONSE.
        events.await("MESSAGE_CONFIRMATION");
        events.await("MESSAGE_RESPONSE");
    }

    @Test
    public void undeliverableMessageFailsAndUnansweredOneTimesOut() throws Exception {
        // For "nobody" the node sends MESSAGE_FAILURE carrying this id, which the callback reports
        // as FAILURE.
        String failed = send("nobody", 0).getId();
        assertEquals("nobody ping", next(node.messages));
        assertEquals("FAILURE " + failed, next(calls));
        events.await("MESSAGE_FAILURE");

        // For "silent" the node records the message but never replies, so only the 300 ms timeout
        // ends it, well inside next's five seconds.
        send("silent", 300);
        assertEquals("silent ping", next(node.messages));
        assertEquals("TIMEOUT null", next(calls));
    }
}
