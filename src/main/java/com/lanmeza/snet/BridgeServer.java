package com.lanmeza.snet;

import com.lanmeza.snet.events.BridgeServerListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Bridge server.
 *
 * <h3>Server</h3>
 * The BridgeServer accepts multiple bridge clients.<br>
 *
 * For each accepted socket a new BridgeClient object is created, which can be
 * wrapped into a BridgeConnection object for a simplified handling.<br>
 * <b>NOTE</b>: Please call {@link BridgeServer#close()} once your server
 * is no longer used to free up the resources.<br>
 *
 */
public class BridgeServer extends Thread {

  /**
   * Starts true so createConnection returns null until activate() has run; run() sets it back to
   * true once the accept loop ends.
   */
  private boolean closed = true;

  final BridgeWorkerPool workerPool;

  private ServerSocket socket;
  private final ArrayList<BridgeClient> clients;
  /**
   * Holds the same clients as the clients list. Both are changed together under this server's
   * lock.
   */
  final PriorityBlockingQueue<BridgeClient> pqClients;
  private final ArrayList<BridgeServerListener> listeners;
  private long connTimeout;

  /**
   * Class constructor.
   *
   * <b>NOTE:</b> Call activate() to start your server.
   *
   * @param port           The port the Server should listen on
   * @param workerPool     The worker pool used by this server.
   * @param connTimeout    Timeout passed to each accepted client.
   * @throws IOException Throws if server creation failed
   */
  public BridgeServer(int port, BridgeWorkerPool workerPool, long connTimeout) throws IOException {
    this.workerPool = workerPool;
    this.socket = new ServerSocket(port);
    this.clients = new ArrayList<>();
    this.pqClients = new PriorityBlockingQueue<>();
    this.listeners = new ArrayList<>(1);
    this.connTimeout = connTimeout;
  }

  /**
   * Adds a BridgeServerListener to the server instance to receive all fired events.
   *
   * @param listener The listener instance.
   */
  public void addListener(BridgeServerListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Removes the given BridgeServerListener from this server instance.
   *
   * @param listener The listener instance.
   */
  public void removeListener(BridgeServerListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Returns null while the server is inactive. Otherwise it spins until a client is queued and
   * wraps the queue head. The client is only peeked, not taken, so later calls may get the same
   * one.
   */
  public BridgeConnection createConnection(int port) throws IOException {
    if (!closed) {
      BridgeClient client;
      // Busy-wait until a client is available
      while ((client = this.pqClients.peek()) == null) {
      }

      return new BridgeConnection(client, port);
    }

    return null;
  }

  /**
   * Returns the list of all connected Clients.
   *
   * @return Client list
   */
  public ArrayList<BridgeClient> getClients() {
    return this.clients;
  }

  /**
   * Notifies all listeners about, a connected client.
   *
   * @param client The client which connected.
   */
  void fireClientConnectedEvent(BridgeClient client) {
    // Listener exceptions are swallowed so one failing listener neither skips the rest nor ends
    // the accept thread.
    this.listeners.forEach(listener -> {
      try {
        listener.onClientConnected(client);
      }
      catch (Exception e) {
      }
    });
  }

  /**
   * Notifies all listeners about a disconnected client.
   *
   * @param client The client which disconnected.
   */
  void fireClientDisconnectedEvent(BridgeClient client) {
    this.listeners.forEach(listener -> {
      try {
        listener.onClientDisconnected(client);
      }
      catch (Exception e) {
      }
    });

    // Skipped once the listening socket is closed; close() clears the client list itself.
    if (!this.socket.isClosed()) {
      synchronized (this) {
        this.clients.remove(client);
        this.pqClients.remove(client);
      }
    }
  }

  /**
   * Notifies all listeners about a started server.
   */
  void fireConnectedEvent() {
    this.listeners.forEach(listener -> {
      try {
        listener.onConnected();
      }
      catch (Exception e) {
      }
    });
  }

  /**
   * Notifies all listeners about a stopped server.
   */
  void fireDisconnectedEvent() {
    this.listeners.forEach(listener -> {
      try {
        listener.onDisconnected();
      }
      catch (Exception e) {
      }
    });
  }

  /**
   * Notifies all listeners about an error.
   *
   * @param msg Error message
   */
  void fireErrorEvent(String msg) {
    this.listeners.forEach(listener -> {
      try {
        listener.onError(msg);
      }
      catch (Exception e) {
      }
    });
  }

  /**
   * Closes the Server.
   */
  public synchronized void close() throws IOException {
    // Closing the socket first makes the blocked accept() in run() throw. That ends the accept
    // loop, which then fires the disconnected event.
    this.socket.close();
    this.closed = true;

    this.clients.forEach(client -> {
      try {
        client.close();
      }
      catch (IOException e) {
      }
    });

    this.clients.clear();
  }

  /**
   * This method is used for activating the server.<br>
   * <b>NOTE</b>: Call this method after adding your listeners
   * or the connected event will NOT be fired.
   */
  public void activate() {
    // run() fires the connected event as soon as the thread starts, so listeners added after this
    // call can miss it.
    this.start();

    this.closed = false;
  }

  /**
   * The Thread's "main" function where all new connections are
   * accepted and the blocking socket.accept() method is used.<br>
   * <b>NOTE:</b> Do not call this manually. Use activate() instead.
   */
  @Override
  public void run() {
    fireConnectedEvent();

    // A failed accept is ignored and the loop retries until the socket is closed.
    while (!this.socket.isClosed()) {
      Socket clientSocket;
      try {
        clientSocket = this.socket.accept();

        // The client is listed before the connected event and activated only after it, so
        // listeners already see it in getClients().
        BridgeClient client = new BridgeClient(this, clientSocket, connTimeout);
        synchronized (this) {
          this.clients.add(client);
          this.pqClients.put(client);
        }

        fireClientConnectedEvent(client);

        // Start the client
        client.activate();
      }
      catch (IOException e) {
      }
    }

    this.closed = true;

    fireDisconnectedEvent();
  }
}
