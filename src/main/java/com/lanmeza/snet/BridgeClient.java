/*
 * Multiplexes many logical BridgeConnections over one TCP socket. Each frame is a 13-byte header
 * (8-byte connection id, 2-byte port, 1-byte event type, 2-byte data length) followed by that many
 * data bytes. The bridge's own thread reads frames and creates a connection on the first data for
 * an unknown id. It hands each frame to the BridgeWorkerPool as a job for that connection, while
 * outgoing frames are written under a lock on writeBuf. A bridge accepted by a server re-files
 * itself in the server's pqClients whenever its connection count changes, and an optional
 * TimeoutMonitor closes idle connections. activate must run before anything is sent.
 */
package com.lanmeza.snet;

import com.lanmeza.snet.events.BridgeListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BridgeClient extends Thread implements Comparable<BridgeClient>{
	/**
	 * 8 (long id) + 2 (short port) + 1 (type byte) + 2 (short length) = 13.
	 */
	private static final int HEADER_SIZE = 13;
	private final ByteBuffer writeBuf;
	private final ByteBuffer readBuf;
	final HashMap<Long,BridgeConnection> connections;
	private BridgeServer server;
	private AtomicLong connIdCounter;
	protected int numOfConns;
	private final ArrayList<BridgeListener> listeners;
	protected final BridgeWorkerPool workerPool;
	private long connTimeout;
	private String host;
	private int port;
	private TimeoutMonitor timeoutMonitor;
	private long lastSentPacket;
	/**
	 * Stays true until activate opens the streams.
	 */
	private boolean closed=true;
	private boolean terminated;
	private Socket socket;
	protected DataOutputStream out;
	protected DataInputStream in;
	
	private BridgeClient(BridgeWorkerPool workerPool, long connTimeout) throws IOException {
		writeBuf = ByteBuffer.allocate(HEADER_SIZE);
		readBuf = ByteBuffer.allocate(HEADER_SIZE);
		connections = new HashMap<>();
		this.workerPool = workerPool;
		this.connIdCounter = new AtomicLong(0);
		this.listeners = new ArrayList<>(1);
		this.connTimeout = connTimeout;
		if(this.connTimeout > 0)
			timeoutMonitor = new TimeoutMonitor();
	}
	
	BridgeClient(BridgeServer server, Socket socket, long connTimeout) throws IOException {
		this(server.workerPool,connTimeout);
		this.server = server;
		this.socket = socket;
	}
	
	public BridgeClient(String host, int port, BridgeWorkerPool workerPool,long connTimeout) throws IOException {
		this(workerPool,connTimeout);
		this.host = host;
		this.port = port;
	}

	long getConnectionID() {
		// Ids are negated on the dialing side and positive on a server-accepted bridge, so both
		// ends can create ids without clashing. The third id from a host/port bridge is -3, while
		// on the server side it is 3.
		long id = connIdCounter.addAndGet(1);
		return server == null? -id:id;
	}

	@Override
	public int compareTo(BridgeClient o) {
		// Orders bridges by connection count, fewest first. Plain subtraction works because counts
		// stay small and non-negative.
		return this.numOfConns - o.numOfConns;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Optionally sends the whole-bridge disconnect frame (id 0, port 0) and pauses. It then sets
	 * terminated so no further frames are sent, and closes each connection quietly from a copy,
	 * since closing one removes it from the map. Listeners are told before the streams and socket
	 * close.
	 */
	private synchronized void close(boolean sendDisconnectMessage) throws IOException {
		if(closed) return;
		if(sendDisconnectMessage) {
			sendDisconnectMessage(0, 0);
			try {Thread.sleep(300);} catch (InterruptedException e) {}
		}
		terminated = true;
		if(timeoutMonitor != null)
			timeoutMonitor.terminate();
		ArrayList<BridgeConnection> conns;
		synchronized (connections) {
			conns = new ArrayList<>(connections.values());
		}
		conns.forEach((con) -> {
			try {con.close(false);} catch (IOException e) {}
		});
		conns.clear();
		closed = true;
		fireDisconnectedEvent();
		if(server != null)
			server.fireClientDisconnectedEvent(this);
		try {Thread.sleep(300);} catch (InterruptedException e) {}
		out.close();
		in.close();
		socket.close();
	}
	
	public void close() throws IOException {
		close(true);
	}
	
	public void activate() throws IOException {
		// Only a bridge made from host and port dials out. A server-accepted bridge already has
		// its socket.
		if(socket == null)
			socket = new Socket(host, port);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		closed = false;
		fireConnectedEvent();
		// Starts the reading thread (run). Calling activate twice would start the same Thread
		// again.
		start();
		if(timeoutMonitor != null)
			timeoutMonitor.start();
	}
	
	public int getNumOfConns() {
		return numOfConns;
	}
	
	public void addListener(BridgeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(BridgeListener listener) {
		listeners.remove(listener);
	}
	
	void fireClientConnectedEvent(BridgeConnection con) {
		listeners.forEach( (l) -> {try {l.onClientConnected(con);} catch (Exception e) {} } );
	}

	void fireConnectedEvent() {
		listeners.forEach( (l) -> {try {l.onConnected();} catch (Exception e) {} } );
	}
	
	void fireDisconnectedEvent() {
		listeners.forEach( (l) -> {try {l.onDisconnected();} catch (Exception e) {} } );
	}
	
	void fireErrorEvent(String err) {
		listeners.forEach( (l) -> {try {l.onError(err);} catch (Exception e) {} } );
	}

	private void writeHeader(long connID, int port,BridgeEventType eventType, int dataLen) throws IOException {
		writeBuf.clear();
		writeBuf.putLong(connID);
		// Port and length are cut to 16 bits. The reader masks them back as unsigned, so they
		// cover 0 to 65535.
		writeBuf.putShort((short) port);
		writeBuf.put(eventType.intVal);
		writeBuf.putShort((short) dataLen);
		out.write(writeBuf.array(), 0, HEADER_SIZE);

	}
	
	void sendDisconnectMessage(long connID, int port) throws IOException {
		if(terminated)
			return;
		synchronized (writeBuf) {
			writeHeader(connID, port, BridgeEventType.DISCONNECT, 0);	
			out.flush();
			lastSentPacket = System.currentTimeMillis();
		}
		
	}
	
	void send(long connID, int port, ByteBuffer dataBuffer) throws IOException {
		if(terminated)
			return;
		synchronized (writeBuf) {
			// Sends the backing array from index 0 to the buffer's limit and ignores its position.
			// It is always marked READ_COMPLETE.
			int dataLen = dataBuffer.limit();
			writeHeader(connID, port,BridgeEventType.READ_COMPLETE, dataLen);
			out.write(dataBuffer.array(), 0, dataLen);	
			out.flush();
			lastSentPacket = System.currentTimeMillis();
		}
	}
	
	void addConnection(BridgeConnection con) {
		synchronized (connections) {
			connections.put(con.connId, con);
			numOfConns++;
			if(server != null) {
				// Removes and re-adds the bridge so a collection ordered by compareTo places it by
				// its new connection count.
				server.pqClients.remove(this);
				server.pqClients.add(this);
			}
		}
	}
	
	void removeConnection(BridgeConnection con) {
		synchronized (connections) {
			// Only a connection that was really present lowers the count, so a second close of the
			// same connection has no effect here.
			if (connections.remove(con.connId) != null) {
				numOfConns--;
				if(server != null) {
					server.pqClients.remove(this);
					server.pqClients.add(this);
				}
			}
		}
	}
	
	/**
	 * Returns false when the stream ends, even partway through a header or payload. The loops are
	 * needed because one read may return fewer bytes than requested.
	 */
	private boolean readPacket() throws IOException {
		int read, readUpto = 0;
		readBuf.clear();
		while (readUpto < HEADER_SIZE) {
			read = in.read(readBuf.array(), readUpto, HEADER_SIZE - readUpto);
			if (read == -1)
				return false;
			readUpto += read;
		}
		readBuf.limit(HEADER_SIZE);
		long connID = readBuf.getLong();
		// Masks to unsigned, so a short of -1 becomes 65535.
		int port = readBuf.getShort() & 0xFFFF;
		BridgeEventType eventType = BridgeEventType.valueOf(readBuf.get());
		int dataLen = readBuf.getShort() & 0xFFFF;
		BridgeConnection con;
		synchronized (connections) {
			con = connections.get(connID);
		}
		switch (eventType) {
		case READ_COMPLETE:
		case READ_INCOMPLETE:
				// The first data for an unknown id creates the connection, whose constructor
				// registers it with the bridge. CONNECT is queued ahead of the data job, so
				// listeners learn of the connection before its data.
				if (con == null) {
					con = new BridgeConnection(this, connID,port);
					workerPool.registerJob(con, new BridgeWorkerJob(BridgeEventType.CONNECT, null));
				}	
				byte []data = new byte[dataLen];
				readUpto = 0;
				while (readUpto < dataLen) {
					read = in.read(data, readUpto, dataLen-readUpto);
					if (read == -1)
						return false;
					readUpto += read;
				}
				workerPool.registerJob(con, new BridgeWorkerJob(eventType, data));
			break;
		case DISCONNECT:
				// Id 0 with port 0 means the peer closed the whole bridge. close(false) does not
				// answer it.
				if (connID == 0 && port == 0) {
					close(false);
				} else if (con != null)
					workerPool.registerJob(con, new BridgeWorkerJob(BridgeEventType.DISCONNECT, null));
			break;
		// NULL and CONNECT frames are not acted on here.
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void run() {
		try {
			while (!terminated) {
				if(!readPacket())
					break;
			}
			// When the peer's stream ends, this side closes too and sends its own disconnect
			// frame.
			if(!terminated)
				close();
		} catch (IOException e) {
			// A failed read, e.g. a reset by the peer, closes the bridge too, with no message to
			// the peer over the broken socket.
			try {if(!terminated) close(false);} catch (IOException x) {}
		}
		
	}
	
	
	/**
	 * Wakes every connTimeout milliseconds, or when terminated, and closes connections idle longer
	 * than the timeout. It collects them under the connections lock but closes them after
	 * releasing it. close sends a frame and calls removeConnection.
	 */
	class TimeoutMonitor extends Thread {
		private boolean terminated;
		
		synchronized void terminate() {
			terminated = true;
			// Wakes the wait in run, so the monitor exits without waiting out a full timeout. run
			// being synchronized is what lets wait release the lock for this call.
			notify();
		}
		
		@Override
		public synchronized void run() {
			while(!terminated) {
				try {
					ArrayList<BridgeConnection> idleConns = new ArrayList<>();
					synchronized (connections) {
						connections.forEach((id,con) -> {
							if(con.isTimedOut(connTimeout))
								idleConns.add(con);
						});
					}
					idleConns.forEach( (con) ->{
						try {con.close();} catch (IOException e) {} 
					});
					idleConns.clear();
					wait(connTimeout);	
				} catch (InterruptedException e) {}
				
			}
		}
	}
}
