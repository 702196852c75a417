/*
 * Callbacks for a bridge's own connection lifecycle and errors, plus a notification carrying each
 * newly connected BridgeConnection.
 */
package com.lanmeza.snet.events;

import com.lanmeza.snet.BridgeConnection;

public interface BridgeListener {

    public void onConnected();
    public void onError(String message);
    public void onDisconnected();
    public void onClientConnected(BridgeConnection conn);

}
