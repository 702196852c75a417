package com.lanmeza.snet.websockets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * Resolves its portal lazily through getWebPortal(); a null portal turns away every new session.
 */
public abstract class AbstractWebsocketServerEndpoint {
    protected WebsocketPortal webPortal = null;

    /**
     * Should be called implicitly when client connects.
     */
    @OnOpen
    public void open(Session session, EndpointConfig config) {
        // Looked up at most once per endpoint instance after a non-null result; a null result is
        // retried on the next open or close.
        if (null == webPortal) {
            webPortal = getWebPortal();
        }
        if (null == webPortal) {
            try {
                // No connection is attached to a refused session, so the message and error
                // handlers ignore any traffic on it.
                session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, ""));
            } catch (IOException ex) {
            }
        } else {
            webPortal.doClientConnected(session);
        }
    }

    /**
     * Should be called by session on received message (text).
     *
     * @param message
     */
    @OnMessage
    public void message(Session session, String message) {
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if (null != conn) {
            try {
                // Text is passed on as UTF-16 bytes with a byte-order mark; for example "A"
                // becomes 4 bytes: FE FF 00 41.
                conn.handleMessage(ByteBuffer.wrap(message.getBytes("utf16"))); //special handling for text data
            } catch (UnsupportedEncodingException ex) {
                try {
                    session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, ""));
                } catch (IOException ex1) {
                }
            }
        }
    }

    /**
     * Should be called by session on received binary message.
     *
     * @param data Received binary data from client.
     */
    @OnMessage
    public void onMessage(Session session, byte[] data) {
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if (null != conn) {
            conn.handleMessage(ByteBuffer.wrap(data));
        }
    }

    /**
     * Should be called by session when error occured.
     *
     * @param session
     * @param error
     */
    @OnError
    public void error(Session session, Throwable error) {
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if (null != conn) {
            // An IOException is treated as a lost connection and ends it, instead of reaching the
            // connection's error event.
            if (error instanceof IOException) {
                onClose(session, new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "IO exception."));
            } else {
                conn.handleError(error);
            }
        }
    }

    /**
     * Should be called by session when disconnected.
     *
     * @param session
     * @param reason
     */
    @OnClose
    public void onClose(Session session, CloseReason reason) {
        // Also reached directly from error(), so it may run twice for one session.
        if (null == webPortal) {
            //web portal may not be resolved yet if onOpen() was not called.
            webPortal = getWebPortal();
        }
        if (null != webPortal) {
            webPortal.doClientDisconnected(session);
        }
    }

    /**
     * Gets web portal for this endpoint.
     *
     * @return Web portal object or null if not found.
     */
    protected abstract WebsocketPortal getWebPortal();

}
