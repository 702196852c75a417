/*
 * Translates between numeric packet header codes and typed events for one hive client connection.
 * On receipt, analyzePacket maps a header code to an Events value, wraps the payload in a
 * StructuredByteBuffer using a schema read from the HiveClient given at construction, and fires
 * it. The send methods go the other way and hand an event's code and payload to sendData. Decoding
 * therefore depends on the schema fields of that HiveClient.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.snet.utils.Protocol;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.StructuredByteBuffer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ClientProtocol<C extends AbstractClientConnection<C>> extends
    Protocol<ClientProtocol<C>, ClientProtocol.Events, C> {
    
    /**
     * Wire codes do not follow declaration order (MESSAGE_FAILURE is 8, while REDIRECT and
     * NODE_IS_FULL are 6 and 7), so a code cannot be derived from ordinal(); always use the code
     * field or getEventForCode.
     */
    public enum Events {
        CLIENT_CONNECT(1),
        CLIENT_DISCONNECT(2),
        HEARTBEAT(3),
        MESSAGE(4),
        MESSAGE_CONF(5),
        MESSAGE_FAILURE(8),
        REDIRECT(6),
        NODE_IS_FULL(7),
        CLIENT_CONNECTED(9);
        
        private Events(int code) {
            this.code = code;
        }
        
        public final int code;
        
        /**
         * Returns null for any code outside 1 to 9, for example 0 or 10.
         */
        public static Events getEventForCode(int code) {
            switch (code) {
                case 1:
                    return CLIENT_CONNECT;
                case 2:
                    return CLIENT_DISCONNECT;
                case 3:
                    return HEARTBEAT;
                case 4:
                    return MESSAGE;
                case 5:
                    return MESSAGE_CONF;
                case 8:
                    return MESSAGE_FAILURE;
                case 6:
                    return REDIRECT;
                case 7:
                    return NODE_IS_FULL;
                case 9:
                    return CLIENT_CONNECTED;
                default:
                    return null;
            }
        }
    }
    
    private final HiveClient hiveClient;
    
    public ClientProtocol(C connection, HiveClient client) {
        super(connection, client);
        hiveClient = client;
    }
    
    @Override
    protected void analyzePacket(int headerCode, ByteBuffer buff) {
        Events e = Events.getEventForCode(headerCode);
        
        // HEARTBEAT matches no case here, so an incoming heartbeat packet fires no event.
        switch (e) {
            // connect notif
            case CLIENT_CONNECT:
                fireEvent(e, new StructuredByteBuffer(hiveClient.schemaClientConnect, buff));
                break;
            case MESSAGE:
                fireEvent(e, new StructuredByteBuffer(hiveClient.schemaClientMessage, buff));
                break;
            case MESSAGE_CONF:
                fireEvent(e, new StructuredByteBuffer(hiveClient.schemaClientMessageConf, buff));
                break;
            case MESSAGE_FAILURE:
                fireEvent(e, new StructuredByteBuffer(hiveClient.schemaClientMessageFailure, buff));
                break;
            case REDIRECT:
                String address = "";
                
                try {
                    // The redirect payload is read as UTF-16 text straight from the buffer's
                    // backing array, so the buffer must be array-backed. HiveClient.redirectTo
                    // then parses the text as "ip:<host>" or "port:<number>".
                    address = new String(buff.array(), buff.arrayOffset(), buff.remaining(),
                        "utf16");
                } catch (UnsupportedEncodingException ex) {
                    
                }
                
                // The REDIRECT event is fired even if decoding threw, and its data is then the
                // initial value of address.
                fireEvent(e, address);
                break;
            case CLIENT_CONNECTED:
            case CLIENT_DISCONNECT:
            case NODE_IS_FULL:
                // These three events carry no payload, so they are fired without data.
                fireEvent(e);
                break;
        }
        
    }
    
    public void sendConnectNotif(AbstractStructuredBuffer data) throws IOException {
        sendData(Events.CLIENT_CONNECT.code, data);
    }
    
    public void sendDisconnectNotif() throws IOException {
        sendData(Events.CLIENT_DISCONNECT.code);
    }
    
    public void sendHeartbeat(AbstractStructuredBuffer data) throws IOException {
        sendData(Events.HEARTBEAT.code, data);
    }
    
    public void sendMessage(Message mess) throws IOException {
        // Only the message's message field goes on the wire as the payload.
        sendData(Events.MESSAGE.code, mess.message);
    }
    
    public void sendMessageConfirmation(MessageInfo mess) throws IOException {
        // Confirmations are sent with the MESSAGE_CONF code, the same code analyzePacket decodes
        // with the confirmation schema.
        sendData(Events.MESSAGE_CONF.code, mess.message);
    }
    
}
