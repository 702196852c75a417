package com.lanmeza.snet;

import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.snet.events.ConnectionErrors;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class implements a ClientConnection for server and client usage.
 *
 * <h3>ClientConnection</h3>
 * <b>NOTE</b>: Please call {@link ClientConnection#setActive(boolean)}
 * for ie. reconnecting and closing your client server/client connections.<br>
 *
 */
public class ClientConnection extends AbstractClientConnection<ClientConnection>
    implements DataWorkerPool.IRegistrationRequest {

  public static final int HEADER_SIZE = 15;


  /**
   * Used by Java NIO Sockets for read/write polling
   */
  private SelectionKey channelReadKey;
  private SelectionKey channelWriteKey;

  private String connId;

  private boolean active = false;
  private final Object writingMutex = new Object();
  /**
   * Filled from any thread by sendData; buffers are removed only by handleWriting.
   */
  protected final LinkedBlockingQueue<ByteBuffer> bufferQueue = new LinkedBlockingQueue<>();
  /**
   * True while a write job is pending or running, guarded by writingMutex. It keeps sendData from
   * scheduling a second write job.
   */
  private boolean inWritingProcess;

  public final boolean isStream;
  private ByteBuffer writeBuffer;

  private Server server;

  SocketChannel socketChannel;


  /**
   * Used by Java NIO Sockets for connect polling.
   */
  private SelectionKey channelConnectKey;

  /**
   * Class constructor.
   *
   * @param serverAddress IP/Ipv6 to the server.
   * @param port          Port to the server.
   * @param readerPool    The pool which handles connecting, reading and writing.
   * @param isStream      Is this clientConnection a stream (TCP) connection?
   * @param listener      Listener for the connection events.
   */
  public ClientConnection(String serverAddress, int port, DataWorkerPool readerPool, boolean isStream,
      FastFrpListener<ClientConnection, Events> listener) {
    this(readerPool, isStream, listener);

    this.serverAddress = serverAddress;
    this.port = port;
  }

  private ClientConnection(DataWorkerPool readerPool, boolean isStream,
      FastFrpListener<ClientConnection, Events> listener) {
    super(readerPool, listener);

    this.isStream = isStream;

    if (isStream) {
      // Stream connections stack queued buffers into this 61440-byte buffer. Its position is set
      // to its limit so it starts with nothing remaining, and the first flush succeeds at once.
      this.writeBuffer = ByteBuffer.allocate(60 * 1024);
      ((Buffer) this.writeBuffer).position(this.writeBuffer.limit());
    }
  }


  /**
   * Class constructor. This should be used internally by the server
   * implementation only.
   *
   * @param server        The server instance which created this clientConnection.
   * @param socketChannel The socket instance of the client after accept.
   * @param socketKey     The socket selectionKey used for connect polling.
   * @param listener      Listener for the connection events.
   * @throws IOException
   */
  ClientConnection(Server server, SocketChannel socketChannel, SelectionKey socketKey,
      FastFrpListener<ClientConnection, Events> listener)
      throws IOException {
    this(server.getDataReaderPool(), server.isStream, listener);

    this.server = server;
    this.socketChannel = socketChannel;
    this.channelConnectKey = socketKey;
  }

  /**
   * Determines if this clientConnection is used client side.
   *
   * @return True if client<br>
   * False if server
   */
  public boolean isClient() {
    return this.server == null;
  }

  /**
   * Determine if this session is active (doesn't differentiate between closed and timed out).
   *
   * @return Returns true if connection is active. Returns false if closed.
   */
  public boolean isActive() {
    return this.active;
  }

  /**
   * Opens/Closes the connection.
   * If the connection is opened, the CONNECTED event
   * will be fired.
   *
   * @param active If true, the connection will be opened.<br>
   *               If false, the connection will be closed.
   */
  @Override
  public synchronized void setActive(boolean active) throws IOException {
    // Repeating the current state does nothing, so no duplicate connect or close happens.
    if (this.active == active) {
      return;
    }

    if (active) {
      open();
    }
    else {
      close();
    }
  }

  /**
   * Returns this clientConnections ID String.
   *
   * @return The ID String or null if not set.
   */
  public String getConnID() {
    return this.connId;
  }

  /**
   * The ID can be set only once. Later calls and null are ignored, and ID_SET fires only for the
   * first value.
   */
  public void setConnID(String uuid) {
    if (this.connId != null) {
      return;
    }

    if (uuid == null) {
      return;
    }

    this.connId = uuid;
    fireEvent(Events.ID_SET, this.connId);
  }

  /**
   * Returns the server instance which created this client_connection.
   *
   * @return The parent server or null if no parent exists.
   */
  public Server getServer() {
    return this.server;
  }

  @Override
  public void sendData(ByteBuffer buffer) {
    // Queued before the flag check. A writer that is finishing then either sees this buffer when
    // it checks the queue under writingMutex, or has already cleared the flag so this call
    // schedules a new job.
    this.bufferQueue.add(buffer);

    synchronized (this.writingMutex) {
      // Without a write key the data just waits in the queue; registering the write key sets the
      // flag itself.
      if (this.channelWriteKey != null && !this.inWritingProcess) {
        this.inWritingProcess = true;
        Worker.WorkerJob job = new Worker.WorkerJob(
            this.channelWriteKey,
            Worker.JOB_OP_WRITE);
        this.readerPool
            .addWorkerJob(job, DataWorkerPool.SELECTOR_TYPE_WRITE);
      }
    }
  }

  public void sendData(byte[] data) {
    sendData(ByteBuffer.wrap(data));
  }

  public void sendData(String data) {
    // getBytes() encodes with the platform default charset.
    sendData(data.getBytes());
  }

  /**
   * Checks whether the last activity is longer ago than the given timeout.
   *
   * @param timeout timeout in millis
   * @return True if timed out.
   */
  public boolean isTimedOut(long timeout) {
    // For example, a timeout of 5000 with last activity 6000 ms ago gives true.
    long accessAge = System.currentTimeMillis() - this.lastActive;
    return accessAge > timeout;
  }

  /**
   * Returns the remote address of the socket channel.
   *
   * @return The remote address.
   * @throws IOException
   */
  public InetSocketAddress getRemoteAddress() throws IOException {
    return (InetSocketAddress) this.socketChannel.getRemoteAddress();
  }

  /**
   * Returns false as soon as the channel takes zero bytes. The buffer keeps its position, so the
   * rest is sent on a later call. lastActive is updated even if nothing is written.
   */
  private boolean flushBuffer(ByteBuffer buffer) throws IOException {
    this.lastActive = System.currentTimeMillis();

    while (buffer.hasRemaining()) {
      if (this.socketChannel.write(buffer) == 0) {
        return false;
      }
    }

    return true;
  }

  /**
   * Copies as much of buffer as fits and needs an array-backed buffer. Returns true only if all of
   * it was copied. For example, 1000 free bytes and a 1500-byte buffer copy 1000 and return false.
   * With no free space it copies nothing and returns false.
   */
  private boolean addBuffer(ByteBuffer buffer) throws IOException {
    // Prepare data
    int remaining = this.writeBuffer.remaining();

    // Add data to write buffer
    if (remaining > 0) {
      int sizeBuffer = buffer.remaining();
      int position = buffer.arrayOffset() + buffer.position();

      // Only write what will fit
      if (remaining > sizeBuffer) {
        remaining = sizeBuffer;
      }

      this.writeBuffer.put(buffer.array(), position, remaining);
      ((Buffer) buffer).position(buffer.position() + remaining);

      return sizeBuffer - remaining <= 0;
    }

    return false;
  }

  /**
   * Returns true when data is still queued and another write pass is needed. Returns false when
   * done, when waiting for OP_WRITE, or after a failure closed the connection.
   */
  boolean handleWriting() {
    boolean requiresFlush = false;

    try {
      if (!this.isStream) {
        // Write each queued buffer on its own
        ByteBuffer data;

        while ((data = this.bufferQueue.peek()) != null) {
          if (!flushBuffer(data)) {
            requiresFlush = true;
            break;
          }

          // Removed only after it is fully written, so a partial write resumes from the same
          // buffer.
          this.bufferQueue.remove();
        }
      }
      else {
        // Stack queued buffers into the write buffer of the stream
        if (flushBuffer(this.writeBuffer)) {
          // Reached only after leftover bytes from an earlier partial flush are sent, so stacked
          // data keeps its order.
          ByteBuffer queueData = this.bufferQueue.peek();

          if (queueData != null) {
            ((Buffer) this.writeBuffer).clear();

            while (true) {
              // The write buffer is full: flush it, clear it, and retry the rest of the same
              // queued buffer.
              if (!addBuffer(queueData)) {
                ((Buffer) this.writeBuffer).flip();

                if (!flushBuffer(this.writeBuffer)) {
                  // Flush failed, the rest is written on the next call
                  requiresFlush = true;
                  break;
                }

                ((Buffer) this.writeBuffer).clear();
              }
              else {
                // Get the next element
                this.bufferQueue.remove();
                queueData = this.bufferQueue.peek();

                if (queueData == null) {
                  ((Buffer) this.writeBuffer).flip();
                  // The queue is drained, so the stacked bytes are sent; anything left over waits
                  // for OP_WRITE.
                  requiresFlush = !flushBuffer(this.writeBuffer);
                  break;
                }
              }
            }
          }
        }
        else {
          // The flush failed
          requiresFlush = true;
        }
      }
    }
    catch (IOException e) {
      // Close the connection on write failure
      try {
        // Closes the channel and cancels all keys.
        setActive(false);
      }
      catch (IOException x) {
      }

      synchronized (this.writingMutex) {
        // The flag stays set while data is queued, so sendData does not schedule another job.
        if (this.bufferQueue.isEmpty()) {
          this.inWritingProcess = false;
        }
      }

      return false;
    }
    catch (NoSuchElementException e) {
      // Buffer queue is empty
    }
    catch (Throwable e) {
      synchronized (this.writingMutex) {
        if (this.bufferQueue.isEmpty()) {
          this.inWritingProcess = false;
        }
      }

      throw e;
    }

    if (requiresFlush) {
      // Wait until the channel is writable again
      addInterestFor(SelectionKey.OP_WRITE);
      return false;
    }

    synchronized (this.writingMutex) {
      // Checked under the mutex sendData uses, so a buffer queued after the loop is either seen
      // here or triggers a new job there.
      requiresFlush = !this.bufferQueue.isEmpty(); // Contains data?

      if (!requiresFlush) {
        this.inWritingProcess = false;
      }
    }

    return requiresFlush;
  }

  /**
   * ORs the op into the matching key's interest set. The wakeup index matches the registration
   * index (0 connect, 1 read, 2 write). Other op codes are ignored.
   */
  void addInterestFor(int opCode) {
    switch (opCode) {
      case SelectionKey.OP_CONNECT: {
        SelectionKey key = this.channelConnectKey;
        if (key != null) {
          key.interestOps(key.interestOps() | opCode);
          this.readerPool.wakeupSelector(DataWorkerPool.SELECTOR_TYPE_ACCEPT_AND_CONNECT);
        }
        break;
      }
      case SelectionKey.OP_READ: {
        SelectionKey key = this.channelReadKey;
        if (key != null) {
          key.interestOps(key.interestOps() | opCode);
          this.readerPool.wakeupSelector(DataWorkerPool.SELECTOR_TYPE_READ);
        }
        break;
      }
      case SelectionKey.OP_WRITE: {
        SelectionKey key = this.channelWriteKey;
        if (key != null) {
          key.interestOps(key.interestOps() | opCode);
          this.readerPool.wakeupSelector(DataWorkerPool.SELECTOR_TYPE_WRITE);
        }
        break;
      }
    }
  }

  final void handleConnectionChanged() {
    boolean isConnected = false;

    try {
      // Also throws once the channel has been closed, which leaves isConnected false and lets an
      // active connection fall into the disconnect branch.
      isConnected = this.socketChannel.finishConnect();
    }
    catch (IOException e) {
      // Reports unreachable only for a client that has not connected yet.
      if (this.isClient() && !this.active) {
        fireErrorEvent(
            ConnectionErrors.SERVER_UNREACHABLE,
            "Failed to connect to " + this.serverAddress + " on port " + this.port);
        fireEvent(Events.CONNECTION_FAILED);
      }
    }

    if (isConnected) {
      this.active = true;
      // Send data and check for new incoming data
      this.readerPool.registerConnection(DataWorkerPool.SELECTOR_TYPE_READ, this);
      this.readerPool.registerConnection(DataWorkerPool.SELECTOR_TYPE_WRITE, this);
      fireEvent(Events.CONNECTED);
    }
    else if (this.active) {
      // Reset clientConnection
      this.socketChannel = null;

      this.active = false;

      fireEvent(Events.DISCONNECTED);
      this.server = null;
    }
  }

  private synchronized void open() throws IOException {
    // Try establish a new connection to the server
    if (this.server == null) {
      this.socketChannel = SocketChannel.open();
      this.socketChannel.configureBlocking(false);

      // Only register if connect is in progress
      if (this.socketChannel.connect(new InetSocketAddress(this.serverAddress, this.port))) {
        handleConnectionChanged();
      }
      else {
        // The connect is still pending, so it is finished once the selector reports OP_CONNECT on
        // index 0.
        this.readerPool.registerConnection(DataWorkerPool.SELECTOR_TYPE_ACCEPT_AND_CONNECT, this);
      }
    }
  }

  private synchronized void close() {
    try {
      // Close the channel in any case!
      // This is required to break the connection with the
      // server like with ie. reading and writing.
      if (this.channelConnectKey != null) {
        // Cancelled and detached so the selector no longer dispatches events to this connection.
        this.channelConnectKey.cancel();
        this.channelConnectKey.attach(null);
        this.channelConnectKey = null;
      }

      if (this.channelReadKey != null) {
        this.channelReadKey.cancel();
        this.channelReadKey.attach(null);
        this.channelReadKey = null;
      }

      if (this.channelWriteKey != null) {
        this.channelWriteKey.cancel();
        this.channelWriteKey.attach(null);
        this.channelWriteKey = null;
      }

      this.socketChannel.close();
    }
    catch (IOException e) {
    }
    finally {
      // Runs even if closing fails. With the channel closed, finishConnect fails, so an active
      // connection turns inactive and fires DISCONNECTED.
      handleConnectionChanged();
    }
  }

  /**
   * Returns the size of the BufferQueue
   *
   * @return Number of queued buffers
   */
  public int getBufferQueueSize() {
    return this.bufferQueue.size();
  }

  /**
   * Fires the given event type with the given data attached.
   *
   * @param event The event type.
   * @param data  The attached data.
   */
  @Override
  protected void fireEvent(Events event, Object data) {
    super.fireEvent(event, data);

    // Read once into a local, since handleConnectionChanged may set the field to null.
    Server server = this.server;
    if (server != null) {
      server.on(this, event, data);
    }
  }

  /**
   * Called with 0 for connect, 1 for read and 2 for write. Each key carries this connection as its
   * attachment. A connection closed while its registration was queued has no channel and gets no
   * key.
   */
  @Override
  public SelectionKey register(Selector selector, int selectorType) {
    if (this.socketChannel == null) {
      return null;
    }

    switch (selectorType) {
      case DataWorkerPool.SELECTOR_TYPE_ACCEPT_AND_CONNECT:
        try {
          this.channelConnectKey = this.socketChannel
              .register(selector, SelectionKey.OP_CONNECT, this);

          // Needs to be returned
          return this.channelConnectKey;
        }
        catch (ClosedChannelException e) {
        }
        break;
      case DataWorkerPool.SELECTOR_TYPE_READ:
        try {
          this.channelReadKey = this.socketChannel
              .register(selector, SelectionKey.OP_READ, this);

          // Needs to be returned
          return this.channelReadKey;
        }
        catch (ClosedChannelException e) {
        }
        break;
      case DataWorkerPool.SELECTOR_TYPE_WRITE:
        try {
          this.channelWriteKey = this.socketChannel
              .register(selector, SelectionKey.OP_WRITE, this);

          synchronized (this.writingMutex) {
            // The selector reports the new key as soon as the channel is writable, triggering the
            // first write pass. The flag stays set until handleWriting finds the queue empty.
            this.inWritingProcess = true;
          }

          // Needs to be returned
          return this.channelWriteKey;
        }
        catch (ClosedChannelException e) {
        }
        break;
      default:
        return null;
    }

    // Registration failed because the channel is closed
    close();

    return null;
  }
}
