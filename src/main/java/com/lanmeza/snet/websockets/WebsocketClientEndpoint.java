package com.lanmeza.snet.websockets;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * Forwards container callbacks to the connection stored under "client_connection"; sessions
 * without one are ignored.
 */
@ClientEndpoint
public class WebsocketClientEndpoint {
    private final WebsocketClientConnection conn;

    WebsocketClientEndpoint(WebsocketClientConnection conn) {
        this.conn = conn;
    }

    /**
     * Used for receiving TEXT messages.
     * @param session
     * @param message 
     */
    @OnMessage
    public void message(Session session, final String message){
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if (null != conn) {
            // Uses the platform default charset.
            conn.handleMessage(ByteBuffer.wrap(message.getBytes())); //special handling for text data
        }
    }

    /**
     * Used to receive data.
     *
     * @param session Session created from endpoint connection.
     * @param data Received data.
     */
    @OnMessage
    public void message(Session session, ByteBuffer data){
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if (null != conn) {
            conn.handleMessage(data);
        }
    }

    /**
     * Provides a meaningful for the client to do when disconnected (gracefully or exception).
     * 
     * @param session
     * @throws IOException 
     */
    @OnClose
    public void close(Session session) throws IOException {
        WebsocketClientConnection conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if(null != conn){
            // Lets a remote or failed disconnect fire DISCONNECTED; when close() started it, the
            // property is already removed and nothing happens.
            conn.setActive(false);
        }
    }

    /**
     * Provides a meaningful for the client to do when exception is thrown.
     * 
     * @param session
     * @param error 
     */
    @OnError
    public void error(Session session, Throwable error){
        var conn = (WebsocketClientConnection) session.getUserProperties().get("client_connection");
        if(null != conn){
            conn.handleError(error);
        }
    }
    
    /**
     * Stores the connection before the container delivers any message, so data the server sends
     * right after the handshake finds it.
     *
     * @param session
     * @throws IOException 
     */
    @OnOpen
    public void open(Session session) throws IOException {
        session.getUserProperties().put("client_connection", conn);
    }
    
}
