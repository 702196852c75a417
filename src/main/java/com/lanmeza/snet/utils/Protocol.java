/*
 * Layers typed messages and a clock-offset measurement on a Packet framer. Outgoing calls wrap
 * Packet's send overloads. Incoming frame bodies arrive through on, where parseData reads the int
 * type: non-negative types go to the subclass's analyzePacket, while -1 and -2 drive time sync.
 * sendTimeSync starts a background thread that exchanges ten timestamped requests with the peer
 * and passes the best estimated shift to a callback. The thread and the response parser share the
 * timeSync field and synchronize on the TimeSyncData object.
 */
package com.lanmeza.snet.utils;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.utils.data.AbstractStructuredBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class Protocol<F extends Protocol<F,E,C>, E extends Enum<E>, C extends AbstractClientConnection<C>> extends FastFrp<F,E> implements FastFrpListener<Packet<C>, Packet.Events> {

    /**
     * Negative types are reserved: a frame with any negative type never reaches analyzePacket, and
     * negative types other than these two are dropped.
     */
    private static final int TIME_SYNC_REQUEST_CODE  = -1;
    private static final int TIME_SYNC_RESPONSE_CODE = -2;

    private final Packet packet;
    /**
     * Non-null only while a sync thread runs; the thread clears it when it ends, which allows a
     * new sync.
     */
    private TimeSyncData timeSync;

    public Protocol(C conn, FastFrpListener<F, E> listener) {
        super(listener);
        this.packet = new Packet(conn, this);
    }

    protected void sendData(int packetType) throws IOException {
        packet.sendData(packetType);
    }

    protected void sendData(int packetType, ByteBuffer data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, AbstractStructuredBuffer data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, int data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, long data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, String data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, double data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, float data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, byte data) throws IOException {
        packet.sendData(packetType, data);
    }

    protected void sendData(int packetType, short data) throws IOException {
        packet.sendData(packetType, data);
    }

    /**
     * Does nothing while a sync is running, so the callback passed in that case is never called.
     */
    public void sendTimeSync(ITimeSyncCallback timeSyncCallback) throws IOException {
        if (timeSync == null) {
            timeSync = new TimeSyncData(this, timeSyncCallback);
            timeSync.start();
        }
    }

    /**
     * Answers a peer's request with nine bytes: the echoed counter byte, then this side's current
     * time in big-endian order, filled from the last byte backwards. Send failures are ignored.
     */
    private void parseTimeSyncRequest(ByteBuffer buffer) {
        long timestamp = System.currentTimeMillis();
        byte[] timestampArray = new byte[9];
        timestampArray[0] = buffer.get();
        for (int i = 8; i > 0; --i) {
            timestampArray[i] = (byte)(timestamp & 0xff);
            timestamp >>= 8;
        }

        try {
            packet.sendData(TIME_SYNC_RESPONSE_CODE, timestampArray);
        } catch (IOException ex) {}
    }

    private void parseTimeSyncResponse(ByteBuffer buffer) {
        // Read once, since the sync thread clears the field when it finishes.
        TimeSyncData timeSync = this.timeSync;
        if (timeSync != null) {
            // Read as unsigned so it matches the 1 to 10 counter the sync thread sends.
            int counter = buffer.get() & 0xff;
            long responseTimestamp = buffer.getLong();
            timeSync.receiveSyncResponse(counter, responseTimestamp);
        }
    }

    private void parseData(ByteBuffer buffer) {
        int packetType = buffer.getInt();
        if (packetType < 0) {
            switch (packetType) {
                case TIME_SYNC_REQUEST_CODE:
                    parseTimeSyncRequest(buffer);
                    break;
                case TIME_SYNC_RESPONSE_CODE:
                    parseTimeSyncResponse(buffer);
                    break;
            }
        } else {
            // An empty payload becomes null rather than an empty buffer; slice gives the subclass
            // a buffer that starts at index 0, just past the type.
            if (buffer.hasRemaining()) {
                analyzePacket(packetType, buffer.slice());
            } else {
                analyzePacket(packetType, null);
            }
        }
    }

    @Override
    public void on(Packet<C> packet, Packet.Events event, Object object) {
        if (event == Packet.Events.DATA_RECEIVED) {
            parseData((ByteBuffer)object);
        }
    }

    @Override
    public void error(Packet<C> packet, String message, Throwable throwable) {
        // Framing errors are passed on to this protocol's own listener.
        fireErrorEvent(message, throwable);
    }

    @Override
    public void log(Packet<C> packet, LogType logType, String message) {

    }

    /**
     * Receives the payload after the type, or null when the frame has none.
     */
    protected abstract void analyzePacket(int packetType, ByteBuffer buffer);

    @FunctionalInterface()
    public static interface ITimeSyncCallback {
        public void sync(long timeShift);
    }

    /**
     * Runs ten request rounds, one second apart, keeping the best round trip and shift, then gives
     * the shift to the callback.
     */
    private static class TimeSyncData extends Thread {

        private Protocol protocol;
        private final ITimeSyncCallback timeSyncCallback;
        private long timestamp;
        private int counter;
        private boolean firstTime = true;
        private long tripTime;
        private long timeShift;

        public TimeSyncData(Protocol protocol, ITimeSyncCallback timeSyncCallback) {
            this.protocol = protocol;
            this.timeSyncCallback = timeSyncCallback;
        }

        /**
         * The counter check ignores late replies from earlier rounds. Half the round trip
         * estimates the one-way delay; the smallest seen is kept and subtracted from the peer's
         * time to estimate the peer's clock when the request left. Example: a request sent at 1000
         * whose reply carrying 5000 arrives at 1040 gives trip 20 and shift 1000 - 4980 = -3980.
         * The shift closest to zero is kept.
         */
        public synchronized void receiveSyncResponse(int counter, long timestamp) {
            if (counter == this.counter) {
                long tripTime = (System.currentTimeMillis() - this.timestamp) >> 1;
                if (firstTime || this.tripTime > tripTime) {
                    this.tripTime = tripTime;
                }
                timestamp -= this.tripTime;
                long timeShift = this.timestamp - timestamp;
                if (firstTime || Math.abs(this.timeShift) > Math.abs(timeShift)) {
                    this.timeShift = timeShift;
                }
                firstTime = false;
            }
        }

        @Override
        public synchronized void run() {
            byte[] counterArr = new byte[1];

            // receiveSyncResponse reads the counter field, so a reply counts only while its own
            // round is current.
            for (counter = 1; 10 >= counter ; ++counter) {
                try {
                    timestamp = System.currentTimeMillis();
                    counterArr[0] = (byte)counter;
                    protocol.packet.sendData(TIME_SYNC_REQUEST_CODE, counterArr);
                    wait(1000);
                } catch (InterruptedException | IOException ex) {}
            }

            // Clearing the field lets sendTimeSync start another run; if no reply matched, the
            // callback receives 0.
            protocol.timeSync = null;
            protocol = null;
            timeSyncCallback.sync(timeShift);
        }
    }
}
