/*
 * Base for a network client connection that reports its events through SchedulableFastFrp and can
 * schedule delayed jobs on the reader pool's job selector. Subclasses send data and switch the
 * connection on or off. They report incoming data through fireDataReceivedEvent, which also
 * refreshes lastActive. Each event and error is also mirrored to an optional Packet set with
 * setDataPacket. closeIn schedules a CLOSE job, and handleJob runs it later by deactivating the
 * connection.
 */
package com.lanmeza.snet;

import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.SchedulableFastFrp;
import com.lanmeza.snet.events.ConnectionErrors;
import com.lanmeza.snet.utils.Packet;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class AbstractClientConnection<F extends AbstractClientConnection<F>> extends SchedulableFastFrp<F, AbstractClientConnection.Events,AbstractClientConnection.JobTags> {
    public enum Events {CONNECTED,DISCONNECTED,DATA_RECEIVED,ID_SET,CONNECTION_FAILED}
    public enum JobTags {CLOSE};

    /**
     * One chunk of received data. isDone is false when more chunks of the same message are still
     * to come.
     */
    public static class Data {
        public final boolean isDone;
        public final ByteBuffer buffer;

        public Data(ByteBuffer buffer,boolean isComplete) {
            isDone = isComplete;
            this.buffer = buffer;
        }
    }

    protected int port;
    protected String serverAddress;
    protected Object info;
    /**
     * Starts at construction time and is refreshed only when data is received, not when data is
     * sent.
     */
    protected long lastActive;
    protected Packet dataPacket;
    public final DataWorkerPool readerPool;

    public AbstractClientConnection(DataWorkerPool readerPool, FastFrpListener<F, Events> listener) {
        // Delayed jobs such as CLOSE are scheduled on the reader pool's job selector.
        super(readerPool.getJobSelector(),JobTags.class,listener);
        this.readerPool=readerPool;
        this.lastActive=System.currentTimeMillis();
    }

    public void setDataPacket(Packet dataPacket) {
        this.dataPacket = dataPacket;
    }

    public abstract void sendData(ByteBuffer data) throws IOException;
    public abstract void setActive(boolean active) throws IOException;

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    protected void fireErrorEvent(ConnectionErrors error, String msg) {
        // For an error constant TIMEOUT and message "no reply", listeners get "[TIMEOUT]: no
        // reply" with a null cause.
        fireErrorEvent("["+error.name()+"]: "+msg,null);
    }

    public long getLastActiveTime() {
        return lastActive;
    }

    protected void fireDataReceivedEvent(ByteBuffer data,boolean isComplete) {
        lastActive = System.currentTimeMillis();
        fireEvent(Events.DATA_RECEIVED, new Data(data,isComplete));
    }

    public void closeIn(long numberOfMillis) {
        // After numberOfMillis, handleJob receives CLOSE and calls setActive(false).
        doJobIn(JobTags.CLOSE,numberOfMillis,true);
    }

    @Override
    protected void fireErrorEvent(String error, Throwable ex) {
        // Listeners are told first, then the optional Packet.
        super.fireErrorEvent(error, ex);
        if(dataPacket!=null)
            dataPacket.error(this, error, ex);
    }

    @Override
    protected void fireEvent(Events event, Object object) {
        super.fireEvent(event, object);
        if(dataPacket!=null)
            dataPacket.on(this, event, object);
    }

    @Override
    public void handleJob(JobTags jobTag, Object object) {
        // Only CLOSE is handled. An IOException while deactivating is dropped, so a failed close
        // leaves no trace.
        if (jobTag == JobTags.CLOSE) {
            try {
                setActive(false);
            } catch (IOException e) {}
        }
    }
}
