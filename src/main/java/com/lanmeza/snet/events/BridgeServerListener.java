/*
 * Callbacks for a bridge server's lifecycle and errors, and for each BridgeClient that connects or
 * disconnects.
 */
package com.lanmeza.snet.events;

import com.lanmeza.snet.BridgeClient;

public interface BridgeServerListener {

    public void onConnected();
    public void onError(String message);
    public void onDisconnected();
    public void onClientConnected(BridgeClient client);
    public void onClientDisconnected(BridgeClient client);

}
