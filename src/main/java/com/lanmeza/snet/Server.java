/*
 * Listens on a TCP port and tracks the client connections it accepts, working with a
 * DataWorkerPool. Opening binds a non-blocking ServerSocketChannel and queues the server itself as
 * a registration request on the accept/connect monitor, whose thread later calls register() to add
 * OP_ACCEPT interest, mark the server active and fire ACTIVATED. Accepted channels carry the
 * server as their key attachment until a Worker wraps them in a ClientConnection and calls
 * addClient. As a listener of ClientConnection events it keeps an ID registry and drops
 * disconnected clients, while an optional TimeoutMonitor thread periodically deactivates idle
 * ones.
 */
package com.lanmeza.snet;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Server extends FastFrp<Server, Server.Events> implements FastFrpListener<ClientConnection,
    AbstractClientConnection.Events>, DataWorkerPool.IRegistrationRequest
{
	private ServerSocketChannel serverChannel;
	/**
	 * The local port to accept clients
	 */
	private int port;
	private boolean active;
	/**
	 * Connected clients
	 */
	private final ArrayList<ClientConnection> clients;
    /**
     * Maps a connection ID to the one connection holding it; guarded by its own lock, which
     * removeClient takes while already holding the clients lock.
     */
    private final HashMap<String, ClientConnection> clientsRegisty;
	/**
	 * Handle closing timeout Thread
	 */
	private TimeoutMonitor timeoutMonitor;
	
	private DataWorkerPool dataReaderPool;
	/**
	 * Timeout for idle connections
	 */
	private int connTimeout;
	private SelectionKey channelKey;
    public final boolean isStream;
	
	
	/*
	 * Constructor ...
	 *****************/
	
	public Server(int port, int clientsCapacity, int timeout, DataWorkerPool dataReaderPool,
                  boolean isStream, FastFrpListener<Server, Events> fastFrpListener)
	{
        super(fastFrpListener);
		this.port = port;
		this.clients = new ArrayList<>(clientsCapacity);
        this.clientsRegisty = new HashMap<>();
		this.dataReaderPool = dataReaderPool;
		this.connTimeout = timeout;
        this.isStream = isStream;
	}

    public Server(int port, int clientsCapacity, int timeout, DataWorkerPool dataReaderPool, boolean isStream)
    {
        this(port, clientsCapacity, timeout, dataReaderPool, isStream, null);
    }
	
	
	/*
     * Properties ...
	 ****************/

	public boolean isActive()
	{
		return this.active;
	}
	
	/**
	 * Activation completes asynchronously: open() only queues the registration, and active becomes
	 * true once the accept/connect monitor thread runs register(), so isActive() can still return
	 * false right after setActive(true).
	 */
	public void setActive(boolean active) throws IOException
	{
		if (this.active == active) return;
		
		if (active)
			open();
		else
			close();
	}

	public ArrayList<ClientConnection> getClients()
	{
		return this.clients;
	}

	public int getConnTimeout()
	{
		return this.connTimeout;
	}

	public int getPort()
	{
		return this.port;
	}

	DataWorkerPool getDataReaderPool()
	{
		return this.dataReaderPool;
	}

	
	/*
     * Self open/close methods
	 ************************/
	
	private void open() throws IOException
	{
		this.serverChannel = ServerSocketChannel.open();
		// A failed bind, such as a port in use, closes the channel it opened.
		try { this.serverChannel.socket().bind(new InetSocketAddress(this.port)); }
		catch (IOException ex) { this.serverChannel.close(); throw ex; }
		this.serverChannel.configureBlocking(false);
        // The pool must already be activated, since registerConnection signals the monitor for
        // this selector type.
        this.dataReaderPool.registerConnection(DataWorkerPool.SELECTOR_TYPE_ACCEPT_AND_CONNECT, this);
	}

	private void close()
    {
		try
        {
			try
            {
				// terminate() sets the flag and notifies the TimeoutMonitor, waking it from its
				// wait so it exits before another scan.
				if (this.timeoutMonitor != null) this.timeoutMonitor.terminate();
				
				this.serverChannel.close();
			}
			catch (IOException ex) { }
			
			// Deactivate remaining clients, ignoring individual failures
			while (!this.clients.isEmpty())
            {
				try
                {
					// Each client is taken off the list before being deactivated, so a failing
					// setActive(false) cannot leave it there and keep the loop from ending.
					this.clients.remove(0).setActive(false);
				}
				catch (IOException ex) { }
			}

            this.clients.clear();
            this.clientsRegisty.clear();
		}
        finally
        {
            // Runs even if a step above throws; DEACTIVATED fires only when the server had been
            // active, so closing after a failed registration fires nothing.
            this.channelKey = null;

            if (this.active)
            {
                this.active = false;
                fireDeactivatedEvent();
            }
        }
	}
	
	
	/*
     * Reactors
	 **********/

	private void fireActivatedEvent() { fireEvent(Events.ACTIVATED); }

	private void fireDeactivatedEvent() { fireEvent(Events.DEACTIVATED);	}
	
	
	/*
     * Utilities
	 ***********/

	void addClient(ClientConnection client)
    {
		// Uses the same lock as the TimeoutMonitor scan, so a scan never sees the list while a
		// client is being added.
		synchronized (this.clients)
        {
			this.clients.add(client);
            fireEvent(Events.CLIENT_ADDED, client);
            fireEvent(Events.CLIENT_CONNECTED, client);
        }
	}
	
	private void removeClient(ClientConnection client)
    {
		synchronized (this.clients)
        {
			this.clients.remove(client);

            String clientID = client.getConnID();
            if (clientID != null)
                synchronized (this.clientsRegisty)
                {
                    this.clientsRegisty.remove(clientID);
                }

            fireEvent(Events.CLIENT_REMOVED, client);
		}
	}

    public ClientConnection retrieveClientFromRegisty(String clientID)
    {
        synchronized (this.clientsRegisty)
        {
            return this.clientsRegisty.get(clientID);
        }
    }
	
	/*
     * Listeners
	 ***********/

    @Override
    public void on(ClientConnection connection, AbstractClientConnection.Events event, Object payload)
    {
        // The payload is the ID just set; a connection already registered under it is deactivated
        // and replaced, so if two connections set ID "a" only the later one stays in the registry.
        if (event == AbstractClientConnection.Events.ID_SET)
        {
            String clientID = (String) payload;
            synchronized (this.clientsRegisty)
            {
                ClientConnection removedConn = this.clientsRegisty.remove(clientID);
                if (removedConn != null)
                    try
                    {
                        removedConn.setActive(false);
                    }
                    catch (IOException ex) { }

                this.clientsRegisty.put(connection.getConnID(), connection);
            }
        }
        else if (event == AbstractClientConnection.Events.DISCONNECTED)
        {
            fireEvent(Events.CLIENT_DISCONNECTED, connection);
            removeClient(connection);
        }
    }

    @Override
    public void log(ClientConnection source, LogType type, String message) {}

    @Override
    public void error(ClientConnection source, String errorMsg, Throwable ex) {}

	
	/*
	 * Implementations of DataWorkerPool.IRegistrationRequest
	 ********************************************************/
	
	/**
	 * Attempt to connect channel instance of current object to a selector object
	 * represented by <code>selector</code> argument.
	 *
	 * @return current object selection key for the channel instance in the selector.
	 */
	public SelectionKey register(Selector selector, int selectorType)
	{
		try
        {
			// Runs on the accept/connect monitor thread; attaching this server to the key lets the
			// monitor and Worker recognize channels accepted from it.
			this.channelKey = this.serverChannel.register(selector,
                SelectionKey.OP_ACCEPT, this);
			this.active = true;
			
			// Monitoring Timeout
			if (this.connTimeout > 0)
            {
				// Only a positive connTimeout starts the monitor; the same value is both the limit
				// passed to isTimedOut and the pause in milliseconds between scans.
				this.timeoutMonitor = new TimeoutMonitor();
				this.timeoutMonitor.start();
			}


			fireActivatedEvent();
		}
		catch (ClosedChannelException ex) { close(); }
		
		// If the channel was closed before registration, close() has already run and the null
		// channelKey is what the monitor receives.
		return this.channelKey;
	}


    public enum Events
    {
        ACTIVATED,
        DEACTIVATED,
        CLIENT_ADDED,
        CLIENT_REMOVED,
        CLIENT_CONNECTED,
        CLIENT_DISCONNECTED
    }

	/*
     * Inner classes
	 ***************/
	
	class TimeoutMonitor extends Thread
    {
		private boolean terminated;
		/**
		 * Filled under the clients lock with the timed-out connections, then drained after that
		 * lock is released, so deactivation runs without holding it.
		 */
		private LinkedList<ClientConnection> idleConns;
		
		public TimeoutMonitor()
        {
			this.idleConns = new LinkedList<>();
		}
		
		public synchronized void terminate()
        {
			this.terminated = true;
			notify();
		}

		/**
		 * run holds this thread object's lock except inside wait(), which frees it so terminate()
		 * can set the flag and notify; a terminate arriving during a scan waits for that lock and
		 * is seen at the next loop check.
		 */
		@Override
		public synchronized void run()
        {
			int size;
			ClientConnection conn;
			
			while (!this.terminated)
            {
				synchronized (Server.this.clients)
                {
					this.idleConns.clear();
					
					size = Server.this.clients.size();
					for (int i = 0; i < size; i++)
                    {
						conn = Server.this.clients.get(i);
						if (conn.isTimedOut(connTimeout)) this.idleConns.add(conn);
					}
				}
				
				while (!this.idleConns.isEmpty())
					try
                    {
						this.idleConns.remove(0).setActive(false);
					} 
					catch (IOException e) { }
				
				try
                {
					this.wait(connTimeout);
				} 
				catch (InterruptedException e) { }
			}
		}
	}

}
