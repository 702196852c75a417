/*
 * Publishes CLIENT_CONNECTED and CLIENT_DISCONNECTED events for one named portal, each carrying
 * the WebsocketClientConnection built for a session. Server endpoints call doClientConnected on
 * open, which wraps the session and stores it under "client_connection" for later message and
 * close callbacks; doClientDisconnected looks it up, deactivates it and announces it.
 */
package com.lanmeza.snet.websockets;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.snet.DataWorkerPool;

import java.io.IOException;

import javax.websocket.Session;

public class WebsocketPortal extends FastFrp<WebsocketPortal, WebsocketPortal.Events> {
    
    public static enum Events {
        CLIENT_CONNECTED,
        CLIENT_DISCONNECTED;
    }

    public final String portalName;

    private final DataWorkerPool workerPool;

    public WebsocketPortal(String portalName, DataWorkerPool workerPool, FastFrpListener<WebsocketPortal, Events> listener) {
        super(listener);
        this.portalName = portalName;
        this.workerPool = workerPool;
    }

    /**
     * Called by endpoint when the client connects.
     *
     * @param session Created session.
     */
    void doClientConnected(Session session) {
        // Built with no listener of its own; the portal's event hands it to the portal's listener.
        WebsocketClientConnection cc = new WebsocketClientConnection(session, workerPool, null);
        session.getUserProperties().put("client_connection", cc);
        this.fireEvent(Events.CLIENT_CONNECTED, cc);
    }

    /**
     * Called by endpoint when the client disconnects.
     *
     * @param session Session object of disconnecting client.
     */
    void doClientDisconnected(Session session) {
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if (null != conn) {
            try {
                // A failure while closing is ignored so the DISCONNECTED event still fires.
                conn.setActive(false);
            } catch (IOException ex) {
            }
            this.fireEvent(Events.CLIENT_DISCONNECTED, conn);
        }
    }
}
