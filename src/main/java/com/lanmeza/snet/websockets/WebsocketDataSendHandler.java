package com.lanmeza.snet.websockets;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;

/**
 * Keeps at most one asynchronous send in flight; later buffers wait in FIFO order until onResult
 * reports the previous send finished.
 */
class WebsocketDataSendHandler implements SendHandler {

    private final LinkedList<ByteBuffer> bufferQueue = new LinkedList<>();
    
    private final WebsocketClientConnection conn;
    private boolean busy;

    public WebsocketDataSendHandler(WebsocketClientConnection conn) {
        this.conn = conn;
        this.busy = false;
    }
    
    /**
     * Insider method that actually sends data to client.
     *
     * @param data Data to sent.
     */
    private void sendData(ByteBuffer data) {
        var session = conn.getSession();
        // With no open session the buffer is silently dropped, and no send is left in flight.
        if (null != session && session.isOpen()) {
            this.busy = true;
            session.getAsyncRemote().sendBinary(data, this);
            conn.updateLastActive();
        } else {
            this.busy = false;
        }
    }

    @Override
    public synchronized void onResult(SendResult result) {
        if (!bufferQueue.isEmpty()) {
            sendData(bufferQueue.pop());
        } else {
            this.busy = false;
        }
    }

    /**
     * The public method that adds data to buffer queue.
     *
     * @param data Data to add to queue.
     */
    public synchronized void addDataToQueue(ByteBuffer data) {
        if (busy) {
            bufferQueue.add(data);
        } else {
            sendData(data);
        }
    }
    
    /**
     * Just clears the buffer queue.
     */
    public synchronized void clear(){
        bufferQueue.clear();
    }
}
