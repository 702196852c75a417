/*
 * Connects a GPayGncClient to the GncServer from the stubs package, pushes two notifications to
 * its device id, and checks the typed messages the client emits. Events reach the test through the
 * listener as [event, data] pairs in a queue, which next reads with a 15-second limit. tearDown
 * closes only what a test created and left set.
 */
package com.lanmeza.gnc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmeza.gnc.gpay.messages.ReferenceOpTypes;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stubs.gnc.GncServer;

/** L13: the app's notification client against the GNC stand-in over wss on loopback. */
public class GPayGncClientTest {

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private GncServer gnc;
    private GPayGncClient client;

    @After
    public void tearDown() throws Exception {
        // The second test creates neither object, and the first clears client after its own
        // disconnect, so nothing is closed twice.
        if (client != null) {
            client.disconnect();
        }
        if (gnc != null) {
            gnc.stop();
        }
    }

    private Object[] next() throws InterruptedException {
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("no event from the client", event);
        return event;
    }

    @Test
    public void receivesPaymentAndDepositPushedToItsDevice() throws Exception {
        gnc = GncServer.start(0);
        client = new GPayGncClient("127.0.0.1", gnc.getPort(), "device-42", true, false);
        client.setListener(new FastFrpListener<GPayGncClient, GPayGncClient.Events>() {
            @Override
            public void on(GPayGncClient source, GPayGncClient.Events event, Object data) {
                events.add(new Object[] {event, data});
            }

            @Override
            public void error(GPayGncClient source, String message, Throwable cause) {
            }

            @Override
            public void log(GPayGncClient source, LogType type, String message) {
            }
        });
        client.connect();
        // CONNECTED must be the first event, and the server side must have registered the device
        // under its id.
        assertEquals(GPayGncClient.Events.CONNECTED, next()[0]);
        assertTrue(gnc.isConnected("device-42"));

        gnc.push("device-42", 1, "R-1001", new BigDecimal("12.500"), 1_700_000_000_123L,
                "ahmed01", "REQ-7", ReferenceOpTypes.PAYMENT_REQUEST.code);
        Object[] payment = next();
        assertEquals(GPayGncClient.Events.PAYMENT_RECEIVED, payment[0]);
        PaymentReceivedMessage paid = (PaymentReceivedMessage) payment[1];
        // BigDecimal equality includes scale, so the amount must keep "12.500" exactly, not just
        // equal value.
        assertEquals(new BigDecimal("12.500"), paid.amount);
        assertEquals("R-1001", paid.receiptNo);
        assertEquals(1_700_000_000_123L, paid.timestamp.getTime());
        // The pushed reference-op code maps back to the matching ReferenceOpTypes constant.
        assertEquals(ReferenceOpTypes.PAYMENT_REQUEST, paid.referenceOp);

        gnc.push("device-42", 3, "R-1002", new BigDecimal("250.000"), 1_700_000_100_000L,
                "1-0001-2", "R-1002", ReferenceOpTypes.BANK_DEPOSIT.code);
        Object[] deposit = next();
        assertEquals(GPayGncClient.Events.DEPOSIT_RECEIVED, deposit[0]);
        DepositReceivedMessage put = (DepositReceivedMessage) deposit[1];
        assertEquals(new BigDecimal("250.000"), put.amount);
        assertEquals("R-1002", put.receiptNo);
        assertEquals(1_700_000_100_000L, put.timestamp.getTime());
        // The argument that names the account in a push surfaces as accountName on a deposit.
        assertEquals("1-0001-2", put.accountName);

        client.disconnect();
        client = null;
        // DISCONNECTED is expected as the next event.
        assertEquals(GPayGncClient.Events.DISCONNECTED, next()[0]);
        // The server sees the close on its own time, so the test polls every 50 ms for up to ten
        // seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (gnc.isConnected("device-42") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the stand-in still holds the device", !gnc.isConnected("device-42"));
    }

    @Test
    public void aMessageWithAnUnknownReferenceOpPrints() {
        // A message with a null referenceOp still prints, showing "referenceOp: null" instead of
        // throwing.
        assertTrue(new PaymentReceivedMessage("R-9", BigDecimal.ONE, new Date(0), "ahmed01", "REQ-9", null)
                .toString().contains("referenceOp: null"));
    }
}
