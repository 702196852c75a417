/*
 * One logical stream inside a BridgeClient, named by connId and a port. The bridge queues
 * BridgeWorkerJobs in jobs, and handleJob takes one per call and turns it into listener callbacks.
 * sendData writes frames through the bridge. Construction registers the connection with its bridge
 * and close removes it. closed is set only by fireDisconnectedEvent, so the disconnect callback
 * runs once.
 */
package com.lanmeza.snet;

import com.lanmeza.snet.events.BridgeConnectionListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class BridgeConnection implements IBridgeJob {
	private final BridgeClient bridge;
	public final long connId;
	final LinkedList<BridgeWorkerJob> jobs;
	private final ArrayList<BridgeConnectionListener> listeners = new ArrayList<>(1);
	protected boolean inJobQueue;
	public final int port;
	private boolean stayAlive;
	protected long lastActive;
	private boolean closed;
	
	BridgeConnection(BridgeClient bridge, long connId,int port) {
		this.bridge = bridge;
		this.connId = connId;
		jobs = new LinkedList<>();
		this.port = port;
		lastActive = System.currentTimeMillis();
		// Registering in the constructor means incoming frames with this id find the connection at
		// once, and it counts toward the bridge's numOfConns.
		this.bridge.addConnection(this);
	}
	
	public BridgeConnection(BridgeClient bridge,int port) throws IOException {
		// Takes a fresh id from the bridge, negative on the dialing side and positive on a
		// server-accepted bridge.
		this(bridge,bridge.getConnectionID(),port);
	}

	public BridgeConnection(BridgeClient bridge,int port,boolean stayAlive) throws IOException {
		this(bridge,bridge.getConnectionID(),port);
		this.stayAlive = stayAlive;
	}
	
	public void setStayAlive(boolean stayAlive) {
		this.stayAlive = stayAlive;
	}
	
	public void addListener(BridgeConnectionListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(BridgeConnectionListener listener) {
		listeners.remove(listener);
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * With false, nothing is sent to the peer. That case is used when the peer already
	 * disconnected or the whole bridge is closing.
	 */
	void close(boolean sendDisconnectMessage) throws IOException {
		if(closed) return;
		if(sendDisconnectMessage) {
			bridge.sendDisconnectMessage(connId, port);
		}
		bridge.removeConnection(this);
		fireDisconnectedEvent();
	}
	
	public void close() throws IOException {
		close(true);
	}
	
	public void sendData(ByteBuffer buffer) {	
		if(closed)
			return;
		lastActive = System.currentTimeMillis();
		try {
			bridge.send(connId, port, buffer);
		} catch (IOException e) {
			fireErrorEvent("Sending Bridge Conneciton Data Error: " + e.getMessage());
		}
	}

	public void sendData(byte []data) {
		sendData(ByteBuffer.wrap(data));
	}
	
	public void sendData(String data) {
		// getBytes uses the platform default charset.
		sendData(data.getBytes());
	}
	
	public boolean isTimedOut(long timeout) {
		// stayAlive exempts the connection. lastActive starts at creation, so a new connection
		// has the whole timeout before its first send or event.
		return !stayAlive && System.currentTimeMillis() - lastActive > timeout;
	}
	
	void handleJob() {
		BridgeWorkerJob job;
		synchronized (this) {
			// Polled under this object's lock. An empty queue makes the call a no-op.
			job = jobs.poll();
		}
		if (job != null)
			switch (job.type) {
			case CONNECT:
				fireConnectedEvent();
				break;
			case DISCONNECT:
				try {
					close(false);
				} catch (IOException e) {
					}
				break;
				
			case READ_COMPLETE:
				fireDataReceivedEvent(job.buffer, true);
				break;
			case READ_INCOMPLETE:
				fireDataReceivedEvent(job.buffer, false);
				break;
			default:
				break;
			}
	}
	
	void fireDataReceivedEvent(byte []data,boolean complete) {
		lastActive = System.currentTimeMillis();
		int numOfListeners = listeners.size();
		for (int i = 0; i < numOfListeners; i++) {
			// Each listener gets its own wrapper over the same array, so one listener moving the
			// buffer position does not affect the next. Listener exceptions are swallowed so the
			// rest still run.
			try {listeners.get(i).onDataReceived(ByteBuffer.wrap(data),complete);} catch (Exception e) {	}
		}
	}
	
	void fireConnectedEvent() {
		lastActive = System.currentTimeMillis();
		bridge.fireClientConnectedEvent(this);
	}
	
	void fireDisconnectedEvent() {
		// Guards against a second disconnect, for example a peer DISCONNECT job arriving after a
		// local close.
		if(closed)
			return;
		closed = true;
		lastActive = System.currentTimeMillis();
		int numOfListeners = listeners.size();
		for (int i = 0; i < numOfListeners; i++) {
			try {listeners.get(i).onDisconnected();} catch (Exception e) {	}
		}
	}	
	
	void fireErrorEvent(String err) {
		int numOfListeners = listeners.size();
		for (int i = 0; i < numOfListeners; i++) {
			try {listeners.get(i).onError(err);} catch (Exception e) {	}
		}
	}
}
