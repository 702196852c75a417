/*
 * Connects to a hive node over websockets and turns its notifications into typed payment events. A
 * HiveClient built in the constructor reports to this object through on, log and error. On a
 * MESSAGE event the message is confirmed, and the envelope's code picks the schema for the nested
 * buffer. That buffer is wrapped in a message object and re-fired as one of this class's Events.
 * The worker pool and selector are either passed in or created here. connect and disconnect start
 * and stop only the ones created here, around the hive client's own activation.
 */
package com.lanmeza.gnc.client;

import com.lanmeza.beehive.client.HiveClient;
import com.lanmeza.beehive.client.HiveClientConfiguration;
import com.lanmeza.beehive.client.Message;
import com.lanmeza.gnc.gpay.messages.AccountLinkedMessageSchema;
import com.lanmeza.gnc.gpay.messages.GPayMessageCodes;
import com.lanmeza.gnc.gpay.messages.GPayMessageSchema;
import com.lanmeza.gnc.gpay.messages.TransactionMessageSchema;
import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.utils.JobSelector;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.security.KeystoreTypes;

import java.io.IOException;

public class GPayGncClient extends FastFrp<GPayGncClient, GPayGncClient.Events> implements FastFrpListener
{
    public final String id;

    public final DataWorkerPool workerPool;
    /**
     * True only when the constructor created the pool itself. This tells connect and disconnect
     * whether this client owns the pool's start and stop.
     */
    private final boolean selfManagedWorkerPool;

    public final JobSelector selector;
    /**
     * Same ownership flag as selfManagedWorkerPool, but for the selector.
     */
    private final boolean selfManagedSelector;

    /**
     * Source of every CONNECTED, DISCONNECTED, CONNECTION_FAILED and MESSAGE event handled in on.
     * It is created once and reused across connect and disconnect.
     */
    private final HiveClient hiveClient;

    public GPayGncClient(String portalIp, int portalPort, String id, DataWorkerPool workerPool,
            JobSelector selector, boolean useTls, String pkcs12File, String pkcs12Password,
            KeystoreTypes keystoreType, boolean debugMode)
    {
        super(null);

        this.id = id;

        if (workerPool == null)
        {
            // Registers this client as the pool's listener, so pool log and error output reach log
            // and error below.
            this.workerPool = new DataWorkerPool(15, this);
            selfManagedWorkerPool = true;
        }
        else
        {
            this.workerPool = workerPool;
            selfManagedWorkerPool = false;
        }

        if (selector == null)
        {
            this.selector = new JobSelector(3);
            selfManagedSelector = true;
        }
        else
        {
            this.selector = selector;
            selfManagedSelector = false;
        }

        // The hive client shares this client's selector and worker pool. The TLS file, password
        // and keystore type may be null when a convenience constructor without them was used.
        final HiveClientConfiguration hiveClientConfig = new HiveClientConfiguration(portalIp, portalPort, this.selector)
            .setDebugMode(debugMode)
            .setHeartbeatInterval(50000)
            .setWorkerPool(this.workerPool)
            .setUseTLS(useTls)
            .setWebsocketPortal("gnc-web/devices")
            .setUseWebsockets(true)
            .setSslCertificateFile(pkcs12File)
            .setSslPassword(pkcs12Password)
            .setSslKeystoreType(keystoreType);

        // Passing this as the listener sends all hive events into on, log and error.
        hiveClient = new HiveClient(this.id, hiveClientConfig, this);
    }

    public GPayGncClient(String portalIp, int portalPort, String id, boolean useTls, String pkcs12File, String pkcs12Password, KeystoreTypes keystoreType, boolean debugMode)
    {
        // Null pool and selector make the main constructor create and own both.
        this(portalIp, portalPort, id, null, null, useTls, pkcs12File, pkcs12Password, keystoreType, debugMode);
    }

    public GPayGncClient(String portalIp, int portalPort, String id, boolean debugMode) throws IOException
    {
        // Plain connection with no TLS material; the pool and selector are created and owned here.
        this(portalIp, portalPort, id, false, null, null, null, debugMode);
    }

    public GPayGncClient(String portalIp, int portalPort, String id, boolean useTls, boolean debugMode) throws IOException
    {
        this(portalIp, portalPort, id, useTls, null, null, null, debugMode);
    }

    /**
     * Dispatches on the envelope's CODE. Payment, deposit and withdraw all read the nested MESSAGE
     * with TransactionMessageSchema, while account-linked uses AccountLinkedMessageSchema.
     * PAYMENT_SENT and any unknown code produce no event. For example, code 3 becomes a
     * DepositReceivedMessage fired as DEPOSIT_RECEIVED.
     */
    void processMessage(AbstractStructuredBuffer message)
    {
        AbstractStructuredBuffer subBuffer;

        final int msgCode = message.getInt(GPayMessageSchema.CODE);
        switch (msgCode)
        {
            case GPayMessageCodes.PAYMENT_RECEIVED:
                subBuffer = message.getStructuredBuffer(GPayMessageSchema.MESSAGE, TransactionMessageSchema.schema);
                fireEvent(Events.PAYMENT_RECEIVED, new PaymentReceivedMessage(subBuffer));
                break;

            case GPayMessageCodes.PAYMENT_SENT:
                break;

            case GPayMessageCodes.DEPOSIT:
                subBuffer = message.getStructuredBuffer(GPayMessageSchema.MESSAGE, TransactionMessageSchema.schema);
                fireEvent(Events.DEPOSIT_RECEIVED, new DepositReceivedMessage(subBuffer));
                break;

            case GPayMessageCodes.WITHDRAW:
                subBuffer = message.getStructuredBuffer(GPayMessageSchema.MESSAGE, TransactionMessageSchema.schema);
                fireEvent(Events.WITHDRAW_COMPLETED, new WithdrawCompletedMessage(subBuffer));
                break;

            case GPayMessageCodes.ACCOUNT_LINKED:
                subBuffer = message.getStructuredBuffer(GPayMessageSchema.MESSAGE, AccountLinkedMessageSchema.schema);
                fireEvent(Events.ACCOUNT_LINKED, new AccountLinkedMessage(subBuffer));
                break;
        }
    }

    /**
     * The pool and selector that this client owns are started first. A one-second pause follows
     * before the hive client is activated. An interrupt only shortens that pause. Resources
     * supplied from outside are assumed to be already running.
     */
    public void connect() throws IOException
    {
        if (selfManagedWorkerPool)
        {
            workerPool.activate(true);
        }

        if (selfManagedSelector)
        {
            selector.activate(true);
        }

        if (selfManagedWorkerPool || selfManagedSelector)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie) {}
        }

        hiveClient.activate();
    }

    /**
     * Runs in the reverse order of connect. The hive client is stopped before any owned pool or
     * selector, so it stops using them first. Supplied resources are left running for their owner.
     */
    public void disconnect() throws IOException
    {
        hiveClient.deactivate();

        if (selfManagedWorkerPool)
        {
            workerPool.activate(false);
        }

        if (selfManagedSelector)
        {
            selector.activate(false);
        }

        if (selfManagedWorkerPool || selfManagedSelector)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie) {}
        }
    }

    /**
     * Events from a HiveClient are cast to HiveClient.Events and re-fired as this class's
     * connection events or payment events. Events from the worker pool or any other source are
     * ignored.
     */
    @Override
    public void on(FastFrp source, Enum eventId, Object details)
    {
        if (source instanceof HiveClient)
        {

            Message msg;
            HiveClient.Events realEventId = (HiveClient.Events)eventId;
            switch (realEventId)
            {
                case CONNECTED:
                    fireLogEvent(LogType.INFO, "Hive node client connected, ID " + id);
                    fireEvent(Events.CONNECTED);
                    break;

                case DISCONNECTED:
                    fireLogEvent(LogType.INFO, "Hive node client disconnected, ID " + id);
                    fireEvent(Events.DISCONNECTED);
                    break;

                case CONNECTION_FAILED:
                    fireLogEvent(LogType.INFO, "Hive node client failed to establish a connection.");
                    fireEvent(Events.CONNECTION_FAILED);
                    break;

                case MESSAGE:
                    msg = (Message)details;
                    try
                    {
                        // The message is confirmed before it is processed. If an IOException
                        // arises in this block, the message is not dispatched and an error event
                        // fires instead.
                        msg.confirm();
                        processMessage(msg.getMessage(GPayMessageSchema.schema));
                    }
                    catch (IOException ioe)
                    {
                        fireErrorEvent("Error while sending a confirmation to sender...", ioe);
                    }

                    break;
            }
        }
        else if (source instanceof DataWorkerPool)
        {

        }
    }

    /**
     * Hive log lines pass through with their own level. Worker pool lines are prefixed and always
     * logged at INFO. Lines from any other source are dropped.
     */
    @Override
    public void log(FastFrp source, LogType type, String message)
    {
        if (source instanceof HiveClient)
        {
            fireLogEvent(type, message);
        }
        else if (source instanceof DataWorkerPool)
        {
            fireLogEvent(LogType.INFO, "[WORKER POOL LOG]: " + message);
        }
    }

    /**
     * Errors are forwarded the same way as logs: hive errors unchanged, pool errors prefixed,
     * other sources dropped.
     */
    @Override
    public void error(FastFrp source, String message, Throwable cause)
    {
        if (source instanceof HiveClient)
        {
            fireErrorEvent(message, cause);
        }
        else if (source instanceof DataWorkerPool)
        {
            fireErrorEvent("[WORKER POOL ERROR]: " + message, cause);
        }
    }

    /**
     * The payment events carry the matching message object as details. The three connection events
     * are fired without details.
     */
    public enum Events
    {
        CONNECTED,
        DISCONNECTED,
        CONNECTION_FAILED,
        PAYMENT_RECEIVED,
        DEPOSIT_RECEIVED,
        WITHDRAW_COMPLETED,
        ACCOUNT_LINKED
    }
}
