/*
 * Frames outgoing data and reassembles incoming frames on one client connection. A frame is the
 * two bytes 0xF4 0xF4, then a big-endian int length, then a big-endian int packet type, then the
 * payload; the length counts the type plus the payload. The send overloads build a frame with
 * preparePacketBuffer and pass it to the connection. The connection's DATA_RECEIVED events feed
 * parsePacket, a state machine that keeps its progress in fields between chunks, so chunks must
 * arrive in stream order. Each completed frame body, type first, is queued to the connection's
 * reader pool as a worker job for this packet.
 */
package com.lanmeza.snet.utils;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.snet.Worker;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.DataSizeTooLargeException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Packet<F extends AbstractClientConnection<F>> extends FastFrp<Packet<F>, Packet.Events> implements FastFrpListener<F, AbstractClientConnection.Events> {

    /**
     * Parser states: hunting for the first marker byte, expecting the second one, reading the four
     * length bytes, then collecting the body.
     */
    private static final int STATE_START  = 1;
    private static final int STATE_HEADER = 2;
    private static final int STATE_SIZE   = 3;
    private static final int STATE_DATA   = 4;

    private final F conn;
    private int state;
    /**
     * While the length is being read, size holds it and parsedSizeBytes counts the length bytes
     * read so far, so a length split across chunks resumes correctly; during the body, size holds
     * the bytes still missing.
     */
    private int size;
    private int parsedSizeBytes;
    /**
     * Body of the current frame, allocated fresh for each frame, so a body already queued to the
     * workers is never written again.
     */
    private ByteBuffer dataBuffer;

    Packet(F conn, FastFrpListener<Packet<F>, Events> listener) {
        super(listener);
        this.conn = conn;
        this.conn.setDataPacket(this);
        this.state = STATE_START;
        this.size = 0;
        this.parsedSizeBytes = 0;
    }

    /**
     * Re-emits a body to this packet's listener as DATA_RECEIVED; Protocol handles that event by
     * reading the type and then the payload.
     */
    public void fireDataReady(ByteBuffer buffer) {
        fireEvent(Events.DATA_RECEIVED, buffer);
    }

    /**
     * Returns a buffer with the header and type already written and its position at the payload
     * start, so callers put exactly dataSize bytes and then flip. Example: an int payload gives
     * length 8 and a 14-byte buffer.
     */
    public ByteBuffer preparePacketBuffer(int dataSize, int packetType) {
        int packetDataSize = 4 + dataSize;

        // Rejects lengths whose full frame, six header bytes larger, would not fit in the int
        // range a ByteBuffer can hold.
        if (packetDataSize > Integer.MAX_VALUE - 6) {
            throw new DataSizeTooLargeException("Data in this structured buffer is too large to fit in a ByteBuffer.");
        }

        ByteBuffer packetBuffer = ByteBuffer.allocate(2 + 4 + packetDataSize);
        packetBuffer.putShort((short) 0XF4F4);
        packetBuffer.putInt(packetDataSize);
        packetBuffer.putInt(packetType);

        return packetBuffer;
    }

    /**
     * Frame carrying only the type: length 4, ten bytes in all.
     */
    void sendData(int packetType) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(0, packetType);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, byte[] data) throws IOException {
        // A null payload is sent as a single zero byte, not as an empty frame; the String,
        // ByteBuffer and structured-buffer overloads do the same.
        if (data == null) {
            sendData(packetType, (byte) 0);
        } else {
            ByteBuffer buffer = preparePacketBuffer(data.length, packetType);
            buffer.put(data);
            buffer.flip();
            conn.sendData(buffer);
        }
    }

    void sendData(int packetType, String data) throws IOException {
        if (data == null) {
            sendData(packetType, (byte) 0);
        } else {
            // The utf16 charset in Java writes a byte-order mark before the characters, so the
            // mark is part of the payload.
            sendData(packetType, data.getBytes("utf16"));
        }
    }

    void sendData(int packetType, int data) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(4, packetType);
        buffer.putInt(data);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, short data) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(2, packetType);
        buffer.putShort(data);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, byte data) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(1, packetType);
        buffer.put(data);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, long data) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(8, packetType);
        buffer.putLong(data);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, double data) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(8, packetType);
        buffer.putDouble(data);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, float data) throws IOException {
        ByteBuffer buffer = preparePacketBuffer(4, packetType);
        buffer.putFloat(data);
        buffer.flip();
        conn.sendData(buffer);
    }

    void sendData(int packetType, ByteBuffer data) throws IOException {
        if (data == null) {
            sendData(packetType, (byte) 0);
        } else {
            // Copies the source's remaining bytes, then restores its position so the caller's
            // buffer reads the same as before the call.
            ByteBuffer buffer = preparePacketBuffer(data.remaining(), packetType);
            int initPos = data.position();
            buffer.put(data);
            data.position(initPos);
            buffer.flip();
            conn.sendData(buffer);
        }
    }

    void sendData(int packetType, AbstractStructuredBuffer data) throws IOException {
        if (data == null) {
            sendData(packetType, (byte) 0);
        } else {
            // The structured buffer builds its own complete frame for this type, so no header is
            // prepared here.
            conn.sendData(data.toPacketByteBuffer(packetType));
        }
    }

    private void parsePacket(ByteBuffer buffer, boolean isDone) {
        // Kept so the limit narrowed while copying a body can be restored for the bytes that
        // follow it.
        int initLimit = buffer.limit();

        while (buffer.hasRemaining()) {
            switch(state) {
                case STATE_START:
                    // Bytes before a marker are skipped, which lets the parser find the next frame
                    // after stray input.
                    if (buffer.get() == ((byte) 0XF4)) {
                        state = STATE_HEADER;
                    }
                    break;
                case STATE_HEADER:
                    if (buffer.get() == ((byte) 0XF4)) {
                        state = STATE_SIZE;
                        size = 0;
                        parsedSizeBytes = 0;
                    } else {
                        state = STATE_START;
                    }
                    break;
                case STATE_SIZE:
                    int remaining = buffer.remaining();
                    // The fast path reads the whole length at once; otherwise bytes are shifted in
                    // big-endian order one at a time, possibly across several calls. Example: 00
                    // 00 in one chunk and 00 0C in the next give 12.
                    if (parsedSizeBytes == 0 && remaining >= 4) {
                        size = buffer.getInt();
                        parsedSizeBytes = 4;
                    } else {
                        while (remaining-- > 0 && parsedSizeBytes < 4) {
                            size = (size << 8) | (buffer.get() & 0xff);
                            parsedSizeBytes++;
                        }
                    }
                    if (parsedSizeBytes >= 4) {
                        // A length under 4 cannot hold the type field, so the frame is dropped and
                        // the hunt for a marker starts again.
                        if (size < 4) {
                            size = 0;
                            parsedSizeBytes = 0;
                            state = STATE_START;
                        } else {
                            // Sized to what this chunk can supply at most; ensureDataCapacity
                            // grows it when the body runs into later chunks.
                            dataBuffer = ByteBuffer.allocate(Math.min(size, buffer.remaining()));
                            state = STATE_DATA;
                        }
                    }
                    break;
                case STATE_DATA:
                    int remainingBufferBytes = buffer.remaining();
                    // The rest of the body is here: narrowing the limit copies exactly size bytes,
                    // and restoring it leaves any following bytes for the next loop pass.
                    if (remainingBufferBytes >= size) {
                        ensureDataCapacity(size);
                        buffer.limit(buffer.position() + size);
                        dataBuffer.put(buffer);
                        buffer.limit(initLimit);
                        dataBuffer.flip();
                        // The flipped body starts with the type int; after it is queued, the state
                        // resets for the next frame.
                        conn.readerPool.addWorkerJob(new Worker.WorkerJob(
                                this,
                                dataBuffer
                        ), DataWorkerPool.SELECTOR_TYPE_READ);

                        size = 0;
                        parsedSizeBytes = 0;
                        state = STATE_START;
                    } else {
                        // The body continues in a later chunk: take everything here and reduce
                        // size to the bytes still owed.
                        ensureDataCapacity(remainingBufferBytes);
                        dataBuffer.put(buffer);
                        size -= remainingBufferBytes;
                    }
                    break;
            }
        }
    }

    /**
     * Grows by at least doubling, but never beyond what the frame still needs. Example: position
     * and capacity 100, 500 bytes owed and 200 arriving give total 600 and grown 300, so 300
     * bytes.
     */
    private void ensureDataCapacity(int bytes) {
        if (dataBuffer.remaining() < bytes) {
            long total = (long) dataBuffer.position() + size;
            long grown = Math.max((long) dataBuffer.position() + bytes, 2L * dataBuffer.capacity());
            ByteBuffer grownBuffer = ByteBuffer.allocate((int) Math.min(total, grown));
            dataBuffer.flip();
            grownBuffer.put(dataBuffer);
            dataBuffer = grownBuffer;
        }
    }

    @Override
    public void on(F connection, AbstractClientConnection.Events event, Object object) {
        if (event == AbstractClientConnection.Events.DATA_RECEIVED) {
            AbstractClientConnection.Data data = (AbstractClientConnection.Data)object;
            parsePacket(data.buffer, data.isDone);
        }
    }

    @Override
    public void error(F connection, String message, Throwable throwable) {

    }

    @Override
    public void log(F connection, LogType logType, String message) {

    }

    public enum Events {
        DATA_RECEIVED
    }
}
