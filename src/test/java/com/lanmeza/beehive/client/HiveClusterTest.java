/*
 * Checks how a HiveCluster spreads messages over its hive node clients and how it picks a master
 * node. Each test starts two TestHiveNode servers and registers them under numeric ids with
 * addNode. It then waits for the cluster's log lines before sending, because a node takes messages
 * only once connected. Every message goes to "c2" with its data in field 0, so a node records it
 * as "c2 <data>".
 */
package com.lanmeza.beehive.client;

import static com.lanmeza.beehive.client.TestHiveNode.next;
import static org.junit.Assert.assertEquals;

import com.lanmeza.beehive.client.schemas.ClientInfoSchema;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.utils.data.StructuredBuffer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HiveClusterTest {

    private DataWorkerPool pool;
    private TestHiveNode node1, node2;
    private HiveCluster cluster;
    private final TestHiveNode.Recorder<HiveCluster, HiveCluster.Events> log = new TestHiveNode.Recorder<>();

    @Before
    public void setUp() throws Exception {
        pool = new DataWorkerPool(10, null);
        pool.activate(true);
        node1 = new TestHiveNode(pool);
        node2 = new TestHiveNode(pool);
        // The cluster starts with no nodes; each test adds its own, and that order sets the
        // rotation.
        cluster = new HiveCluster("cl", pool, log);
    }

    @After
    public void tearDown() throws Exception {
        // The cluster is deactivated before its nodes stop, and the pool it runs on is switched
        // off last.
        cluster.deactivate();
        node1.stop();
        node2.stop();
        pool.activate(false);
    }

    private void addNode(int id, String address, TestHiveNode node) {
        // The handshake lines show that the cluster names each client "<cluster>_<id>", for
        // example "cl_1", and sends field 1 of the info as the portal.
        cluster.addHiveNode(id, new HiveClientConfiguration(address, node.port, pool.getJobSelector())
            .setInfo(new StructuredBuffer(ClientInfoSchema.schema).set(1, "portal")));
    }

    private void send(String data) throws Exception {
        cluster.createMessage("c2", "p2", new StructuredBuffer(ClientInfoSchema.schema).set(0, data)).send();
    }

    @Test
    public void messagesGoRoundTheConnectedNodesAndTheMasterCanMove() throws Exception {
        // Both nodes are on loopback; the names differ so the master's address tells them apart.
        addNode(1, "127.0.0.1", node1);
        addNode(2, "localhost", node2);
        assertEquals("cl_1 portal", next(node1.handshakes));
        assertEquals("cl_2 portal", next(node2.handshakes));
        Set<String> connected = new HashSet<>();
        // The log queue mixes events and messages in arrival order, so lines other than the two
        // connect notices are skipped; each next call still fails after five seconds of silence.
        while (connected.size() < 2) {
            String line = next(log.got);
            if (line.startsWith("Hive node client connected")) connected.add(line);
        }
        Thread.sleep(100); // the node joins the rotation right after it logs

        // With both nodes in rotation, two sends put exactly one message on each node; if one node
        // got both, the other node's next would time out.
        for (int i = 0; i < 2; i++)
            send("m");
        assertEquals("c2 m", next(node1.messages));
        assertEquals("c2 m", next(node2.messages));

        cluster.updateHiveNodeInfo(1, true);
        assertEquals("127.0.0.1", cluster.getMasterNodeIp());
        cluster.clearMaster();
        cluster.updateHiveNodeInfo(1, true);
        assertEquals("127.0.0.1", cluster.getMasterNodeIp());
        cluster.updateHiveNodeInfo(2, true);
        assertEquals("localhost", cluster.getMasterNodeIp());
        cluster.updateHiveNodeInfo(1, true);
        assertEquals("127.0.0.1", cluster.getMasterNodeIp());
    }

    @Test
    public void aDisconnectedNodeLeavesTheRotation() throws Exception {
        // Nodes are added one at a time, and each connect is awaited, so node 5 gets the first
        // message and node 8 is next.
        addNode(5, "127.0.0.1", node1);
        log.await("Hive node client connected, ID cl_5");
        addNode(8, "127.0.0.1", node2);
        log.await("Hive node client connected, ID cl_8");
        Thread.sleep(100); // the node joins the rotation right after it logs
        send("m");
        assertEquals("c2 m", next(node1.messages));

        // node 8 is next in turn when it goes
        node2.stop();
        log.await("Hive node client disconnected, ID cl_8");
        Thread.sleep(100); // and leaves it right after
        // If node 8 were still in rotation, one of these three would go to it, and the third next
        // on node1 would time out; the set makes arrival order irrelevant.
        for (int i = 0; i < 3; i++)
            send("m" + i);
        Set<String> got = new HashSet<>();
        for (int i = 0; i < 3; i++) got.add(next(node1.messages));
        assertEquals(new HashSet<>(Arrays.asList("c2 m0", "c2 m1", "c2 m2")), got);
    }
}
