/*
 * Keeps a client connected to a hive server and routes messages over that link. The constructor
 * picks a websocket or a plain connection, puts a ClientProtocol on top of it, and passes this
 * client as the listener, so connection events arrive in on(). A connection CONNECTED schedules
 * the SEND_HANDSHAKE job, and the server's CLIENT_CONNECTED starts a HEARTBEAT job that
 * reschedules itself in handleJob. Disconnects and failed connects schedule RECONNECT, which calls
 * activate again. Outgoing messages that have a callback are stored in messageResponseMultiplexer
 * by id, so later responses, confirmations and failures can be matched back to them.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.beehive.client.schemas.ClientConnectSchema;
import com.lanmeza.beehive.client.schemas.ClientInfoSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageConfirmationSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageFailureSchema;
import com.lanmeza.beehive.client.schemas.ClientMessageSchema;
import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.javafrp.SchedulableFastFrp;
import com.lanmeza.snet.AbstractClientConnection;
import com.lanmeza.snet.ClientConnection;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.snet.websockets.client.WebsocketClient;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.Schema;
import com.lanmeza.utils.data.StructuredBuffer;
import com.lanmeza.utils.data.StructuredByteBuffer;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class HiveClient extends SchedulableFastFrp<HiveClient, HiveClient.Events,
    HiveClient.JobTags> implements FastFrpListener {
    
    public enum Events {
        CONNECTED,
        DISCONNECTED,
        MESSAGE,
        MESSAGE_RESPONSE,
        MESSAGE_CONFIRMATION,
        MESSAGE_FAILURE,
        CONNECTION_FAILED
    }
    
    public enum JobTags {
        RECONNECT,
        SEND_HANDSHAKE,
        HEARTBEAT
    }
    
    /**
     * The schema fields are package-visible because ClientProtocol reads them to decode incoming
     * packets.
     */
    final Schema schemaClientConnect = ClientConnectSchema.schema;
    
    final Schema schemaClientInfo = ClientInfoSchema.schema;
    
    final Schema schemaClientMessageConf = ClientMessageConfirmationSchema.schema;
    
    final Schema schemaClientMessageFailure = ClientMessageFailureSchema.schema;
    
    final Schema schemaClientMessage = ClientMessageSchema.schema;
    
    public final String id;
    
    final HiveClientConfiguration conf;
    
    /**
     * Pending messages keyed by their string id. Entries are added in sendMessage only when the
     * message has a callback, and this class itself only adds and reads entries.
     */
    final ConcurrentHashMap<String, Message> messageResponseMultiplexer;
    private final Object messCounterMutex;
    /**
     * Guarded by messCounterMutex; read and changed only in getNewMessageId.
     */
    private int messageIdCounter;
    
    /**
     * Set true when the connection reports CONNECTED and cleared by clean(). It gates heartbeats,
     * activate and deactivate, and decides in on() whether a disconnect triggers a reconnect.
     */
    private boolean active;
    /**
     * Set true only after the server answers the handshake with CLIENT_CONNECTED; clean() resets
     * it.
     */
    private boolean connected;
    /**
     * True when the configuration supplied no pool; only then do activate and deactivate start and
     * stop the pool.
     */
    private final boolean selfManagedWorkerPool;
    private final DataWorkerPool workerPool;
    /**
     * Delay used before reconnecting after a failed connection attempt or a redirect with a bad
     * port.
     */
    private static final long RECONNECT_PERIOD = 15000;
    
    final AbstractClientConnection conn;
    private ClientProtocol protocol;
    
    private StructuredBuffer info;
    
    public HiveClient(String id, HiveClientConfiguration conf,
        FastFrpListener<HiveClient, Events> listener) {
        super(conf.getJobSelector(), JobTags.class, listener);
        this.id = id;
        this.conf = conf;
        
        this.messageResponseMultiplexer = new ConcurrentHashMap<>();
        this.messCounterMutex = new Object();
        
        this.selfManagedWorkerPool = conf.getWorkerPool() == null;
        // With no pool configured, the client builds its own, with itself as the pool's listener.
        this.workerPool =
            this.selfManagedWorkerPool ? new DataWorkerPool(5, this) : conf.getWorkerPool();
        
        if (conf.isUseWebsockets()) {
            // Both branches pass this client as the connection's listener, which is how CONNECTED,
            // DISCONNECTED and CONNECTION_FAILED reach on().
            this.conn = new WebsocketClient(this.conf.getServerAddress(),
                this.conf.getWebsocketPortal(), this.conf.getPort(), this.conf.isUseTLS(),
                this.conf.getSslCertificateFile(), this.conf.getSslPassword(),
                this.conf.getSslKeystoreType(), this.workerPool, this);
            this.protocol = new ClientProtocol(conn, this);
        } else {
            this.conn = new ClientConnection(this.conf.getServerAddress(), this.conf.getPort(),
                workerPool, false, this);
            this.protocol = new ClientProtocol(conn, this);
        }
        
        // Payload for both the handshake and heartbeats: the client id and the client info.
        info = new StructuredBuffer(schemaClientConnect).set(ClientConnectSchema.ID, this.id)
            .set(ClientConnectSchema.INFO, this.conf.getInfo());
    }
    
    /**
     * Only the INFO field is replaced. The next heartbeat or handshake carries it, since both send
     * this same buffer.
     */
    public void setInfo(StructuredBuffer info) {
        this.info.set(ClientConnectSchema.INFO, info);
    }
    
    private void sendHeartbeat() {
        // When the client is not active, heartbeats are skipped without a message. A send failure
        // is only reported and does not deactivate the client, unlike a failed handshake.
        if (active && protocol != null) {
            try {
                protocol.sendHeartbeat(info);
            } catch (IOException ex) {
                fireErrorEvent("Could not send heartbeat to the hive server.", ex);
            }
        }
    }
    
    /**
     * active is not set here; it becomes true only when the connection reports CONNECTED. The
     * configured address and port are applied again on each call, so a reconnect after a redirect
     * goes back to the configured server.
     */
    public void activate() {
        if (!active) {
            try {
                if (selfManagedWorkerPool) {
                    workerPool.activate(true);
                }
                
                try {
                    // A short pause after starting the pool and before the connection is enabled.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    
                }
                
                conn.setServerAddress(conf.getServerAddress());
                conn.setPort(conf.getPort());
                conn.setActive(true);
            } catch (IOException ex) {
                fireErrorEvent("Could not activate hive client. Failed to connect to "
                    + conn.getServerAddress(), ex);
            }
        }
        
    }
    
    /**
     * Does nothing unless active. Calling clean() first clears active before the connection is
     * closed, so if the connection then reports DISCONNECTED, on() sees wasActive as false and
     * schedules no reconnect.
     */
    public void deactivate() {
        if (active) {
            clean();
            
            try {
                if (conf.isDebugMode()) {
                    fireLogEvent(LogType.INFO, "Hive client disconnected.");
                }
                
                conn.setActive(false);
                
                if (selfManagedWorkerPool) {
                    workerPool.activate(false);
                }
                
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    
                }
            } catch (IOException ex) {
                fireErrorEvent("Problem deactivating HiveNode.", ex);
            }
            
            // DISCONNECTED is fired only when the client was active on entry.
            fireEvent(Events.DISCONNECTED);
        }
    }
    
    /**
     * Parses a "key:value" redirect. For example, "port:9600" splits into "port" and "9600", the
     * connection is closed, its port is set to 9600 and it is re-enabled. "port:0" reports an
     * error, leaves the connection inactive and schedules RECONNECT after RECONNECT_PERIOD. An
     * unknown key such as "host:x" reports an error and returns with the connection inactive and
     * no reconnect scheduled.
     */
    private void redirectTo(String address) {
        try {
            if (conf.isDebugMode()) {
                fireLogEvent(LogType.INFO, "Redirecting hive client to " + address);
            }
            
            // clean() stops heartbeats and clears active before the connection is dropped, so the
            // resulting disconnect does not schedule its own reconnect.
            clean();
            conn.setActive(false);
            
            String[] splits = address.split(":");
            
            switch (splits[0]) {
                case "ip":
                    conn.setServerAddress(splits[1]);
                    break;
                case "port":
                    
                    int port = Integer.parseInt(splits[1]);
                    if (port > 0) {
                        conn.setPort(port);
                    } else {
                        fireErrorEvent("Invalid redirect info "
                            + address
                            + ", portal proxy settings are incorrectly configured.", null);
                        doJobIn(JobTags.RECONNECT, RECONNECT_PERIOD, true);
                        return;
                    }
                    break;
                default:
                    fireErrorEvent("Invalid redirect info " + address, null);
                    return;
                    
            }
            
            conn.setActive(true);
        } catch (IOException ex) {
            fireErrorEvent("Could not redirect hive client. Failed to connect to " + address, ex);
        }
        
    }
    
    /**
     * Only the HEARTBEAT job is terminated; any pending RECONNECT or SEND_HANDSHAKE job still
     * runs.
     */
    private void clean() {
        active = false;
        connected = false;
        this.terminateJob(JobTags.HEARTBEAT);
    }
    
    private void scheduleHeartbeat() {
        this.doJobIn(JobTags.HEARTBEAT, conf.getHeartbeatInterval(), true);
    }
    
    public StructuredBuffer getInfo() {
        return info;
    }
    
    public boolean isActive() {
        return active;
    }
    
    int getNewMessageId() {
        synchronized (messCounterMutex) {
            // The modulo wraps the counter to 0 instead of overflowing: at 2147483646, adding 1
            // gives 2147483647 % 2147483647 = 0. Ids therefore start at 1 and reach 0 once per
            // cycle.
            messageIdCounter = (messageIdCounter + 1) % Integer.MAX_VALUE;
            return messageIdCounter;
        }
    }
    
    public Message createMessage(String toClientId, String toClientPortalId,
        AbstractStructuredBuffer data) {
        // The id is the counter as a decimal string, for example "42"; the same string is the key
        // in messageResponseMultiplexer.
        String id = "" + getNewMessageId();
        return new Message(this, id, toClientId, toClientPortalId, data);
    }
    
    void sendMessage(Message mess) throws IOException {
        
        // Messages without a callback are not registered, so later replies for them find nothing
        // in the lookup but still fire the public events.
        if (mess.callback != null) {
            messageResponseMultiplexer.put(mess.getId(), mess);
        }
        
        protocol.sendMessage(mess);
        
    }
    
    protected void sendMessageConfirmation(Message mess) throws IOException {
        
        // The confirmation echoes back the received message's id, timestamp and both sender and
        // receiver routing fields.
        StructuredBuffer m = new StructuredBuffer(this.schemaClientMessageConf)
            .set(ClientMessageConfirmationSchema.ID, mess.getId())
            .set(ClientMessageConfirmationSchema.TIMESTAMP, mess.getTimestamp())
            .set(ClientMessageConfirmationSchema.TO_ID, mess.getToClientId())
            .set(ClientMessageConfirmationSchema.TO_PORTAL_ID, mess.getToClientPortalId())
            .set(ClientMessageConfirmationSchema.FROM_ID, mess.getFromClientId())
            .set(ClientMessageConfirmationSchema.FROM_PORTAL_ID, mess.getFromClientPortalId());
        
        protocol.sendMessageConfirmation(new MessageInfo(m));
    }
    
    @Override
    public void on(FastFrp e, Enum type, Object data) {
        // Events from the transport and events from the protocol arrive in this one method; the
        // source's type decides which enum type holds.
        if (e instanceof AbstractClientConnection) {
            switch ((AbstractClientConnection.Events)type) {
                case CONNECTED:
                    active = true;
                    
                    if (conf.isDebugMode()) {
                        fireLogEvent(LogType.INFO, "Client established a connection.");
                    }
                    
                    // The handshake goes out 200 ms after the transport connects, through the
                    // SEND_HANDSHAKE job, with the info buffer as payload.
                    this.doJobIn(JobTags.SEND_HANDSHAKE, 200, true);
                    break;
                case DISCONNECTED:
                    // active is captured first because deactivate() clears it. A reconnect is
                    // scheduled after 2000 ms only if the client was active before this
                    // disconnect.
                    boolean wasActive = active;
                    this.deactivate();
                    if (conf.isDebugMode()) {
                        fireLogEvent(LogType.INFO, "Client disconnected.");
                    }
                    if (wasActive) {
                        doJobIn(JobTags.RECONNECT, 2000, true);
                    }
                    break;
                case CONNECTION_FAILED:
                    // A failed connection attempt is retried after RECONNECT_PERIOD whatever the
                    // active state.
                    doJobIn(JobTags.RECONNECT, RECONNECT_PERIOD, true);
                    break;
            }
            
        } else if (e instanceof ClientProtocol) {
            
            switch ((ClientProtocol.Events)type) {
                case CLIENT_CONNECTED:
                    connected = true;
                    // Heartbeats start only after the server accepts the handshake, not when the
                    // transport connects.
                    this.scheduleHeartbeat();
                    if (conf.isDebugMode()) {
                        fireLogEvent(LogType.INFO, "Hive client connected.");
                    }
                    fireEvent(HiveClient.Events.CONNECTED);
                    break;
                case CLIENT_DISCONNECT:
                    this.deactivate();
                    break;
                case REDIRECT:
                    redirectTo((String)data);
                    break;
                case HEARTBEAT:
                    break;
                case NODE_IS_FULL:
                    if (conf.isDebugMode()) {
                        fireLogEvent(LogType.WARNING, "Server returned message node is full.");
                    }
                    break;
                case MESSAGE:
                    StructuredByteBuffer buff = (StructuredByteBuffer)data;
                    // When RESPONSE_FOR_ID is set, the packet answers the message this client sent
                    // with that id. When it is absent, the packet is a new incoming message.
                    String responseForId = buff.getString(ClientMessageSchema.RESPONSE_FOR_ID);
                    
                    if (responseForId != null) {
                        Message mess = messageResponseMultiplexer.get(responseForId);
                        // The response is built even when no pending message has that id, in which
                        // case mess is null.
                        ResponseMessage response = new ResponseMessage(mess, this, buff);
                        if (mess != null) {
                            // A response that is a confirmation notifies the caller twice: first
                            // CONFIRMATION with the original message's info, then RESPONSE.
                            if (response.isConfirmation()) {
                                MessageInfo inf = mess.getMessageInfo();
                                mess.notifyCaller(MessageType.CONFIRMATION, inf);
                                fireEvent(HiveClient.Events.MESSAGE_CONFIRMATION, inf);
                            }
                            mess.notifyCaller(MessageType.RESPONSE, response);
                        }
                        // Fires even when no pending message has that id.
                        fireEvent(HiveClient.Events.MESSAGE_RESPONSE, response);
                    } else {
                        Message message = new Message(this, buff);
                        fireEvent(HiveClient.Events.MESSAGE, message);
                    }
                    break;
                case MESSAGE_CONF:
                    MessageInfo inf = new MessageInfo((StructuredByteBuffer)data);
                    // The confirmation is matched by id. The public event fires whether or not a
                    // pending message was found.
                    Message m = messageResponseMultiplexer.get(inf.getId());
                    if (m != null) {
                        m.notifyCaller(MessageType.CONFIRMATION, inf);
                    }
                    fireEvent(HiveClient.Events.MESSAGE_CONFIRMATION, inf);
                    break;
                case MESSAGE_FAILURE:
                    MessageInfo failure = new MessageInfo((StructuredByteBuffer)data);
                    // Failures are matched by id just as confirmations are, and the event fires
                    // even with no match.
                    Message failed = messageResponseMultiplexer.get(failure.getId());
                    if (failed != null) {
                        failed.notifyCaller(MessageType.FAILURE, failure);
                    }
                    fireEvent(HiveClient.Events.MESSAGE_FAILURE, failure);
                    break;
            }
        }
    }
    
    @Override
    public void log(FastFrp e, LogType type, String message) {
        // Log lines from the connection and the protocol are passed on to this client's own
        // listener.
        fireLogEvent(type, message);
    }
    
    @Override
    public void error(FastFrp e, String message, Throwable t) {
        // Errors from the connection and the protocol are passed on the same way.
        fireErrorEvent(message, t);
    }
    
    @Override
    public void handleJob(HiveClient.JobTags job, Object data) {
        
        // RECONNECT reruns activate(). SEND_HANDSHAKE deactivates the client if the send fails.
        // HEARTBEAT sends one heartbeat and schedules the next, so heartbeats repeat every
        // configured interval until clean() terminates the job.
        switch (job) {
            case RECONNECT:
                if (conf.isDebugMode()) {
                    fireLogEvent(LogType.INFO, "Reconnecting...");
                }
                this.activate();
                break;
            case SEND_HANDSHAKE:
                try {
                    protocol.sendConnectNotif(info);
                } catch (IOException ex) {
                    fireErrorEvent("Could not send messages to beehive host.", ex);
                    deactivate();
                }
                break;
            case HEARTBEAT:
                sendHeartbeat();
                scheduleHeartbeat();
                break;
        }
    }
}
