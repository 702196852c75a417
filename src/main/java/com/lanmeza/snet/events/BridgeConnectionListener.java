/*
 * Callbacks for one bridge connection: received data chunks with a completion flag, errors and
 * disconnection.
 */
package com.lanmeza.snet.events;

import java.nio.ByteBuffer;

public interface BridgeConnectionListener {
    public void onDataReceived(ByteBuffer buffer, boolean isDone);
    public void onError(String message);
    public void onDisconnected();
}
