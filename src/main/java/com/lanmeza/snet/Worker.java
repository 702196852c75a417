/*
 * Runs one pool thread that takes jobs from the DataWorkerPool queue of its worker type and
 * performs them: completing connects, reading socket data into its own buffer, draining pending
 * writes and delivering received packet data. The monitor clears a key's interest before queueing
 * a read or write job, and the read path re-adds OP_READ when the socket is drained but still
 * open. Each job's duration feeds a running average that the pool's usage report reads.
 */
package com.lanmeza.snet;

import com.lanmeza.snet.utils.Packet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Worker thread objects are managing the handling the execution of accept, connect, read and 
 * write operations.
 *
 */

public class Worker extends Thread
{
	/**
	 * Job codes dispatched in run(); TERMINATE carries a null key and only stops the worker that
	 * takes it.
	 */
	public static final int
		JOB_OP_TERMINATE                = 0,
		JOB_OP_CONNECT                  = 1,
		JOB_OP_READ                     = 2,
		JOB_OP_WRITE                	= 3,
        JOB_OP_DATA_RECEIVED            = 4;
	
	public static final int BUFFER_SIZE = 1024 * 60;

	private final int workerType;
	private final DataWorkerPool pool;
	private final ByteBuffer buffer;
	private boolean terminated;
	
	// Running Avergaes
	private boolean inProgress;
	private long startedRunningTime;
	private long finishedRunningTime;
	private long avgRunningTime;
	
	/**
	 * Constructor.
	 *
	 * @param pool
	 *            An Object which the thread object is belong to.
	 * @param workerType
	 * 			The type of the worker thread.
	 */
	Worker(DataWorkerPool pool, int workerType)
	{
		super("SNET-Worker");
		
		this.pool = pool;
		this.workerType = workerType;
		
		this.finishedRunningTime = System.currentTimeMillis();
		
		if (workerType == DataWorkerPool.SELECTOR_TYPE_READ)
			this.buffer = ByteBuffer.allocate(Worker.BUFFER_SIZE);
		else
			this.buffer = null;
	}
	
	/**
	 * Add termination job to job's queue related to current thread object.
	 *
	 */
	void terminate()
    {
		// The queued job wakes a worker of this type blocked in consumeJob; workers of a type
		// share one queue, so any of them may take it.
		this.terminated = true;
		this.pool.addWorkerJob(new WorkerJob(null, Worker.JOB_OP_TERMINATE), this.workerType);
	}
	
	/*
		Running Averages
	 ******************/
	
	public long getLastTimeUsed()
    {
		// A busy worker reports the current time, so the pool counts it as zero idle.
		return (this.inProgress) ? System.currentTimeMillis() : this.finishedRunningTime;
	}
	
	public long getAvgJobRunningTime()
    {
		long avgTime = this.avgRunningTime,
			startedTime = this.startedRunningTime;
		// While a job runs its elapsed time is averaged in: a stored average of 40 ms with 20 ms
		// elapsed gives 30.
		return (this.inProgress) ? 
			(avgTime + System.currentTimeMillis() - startedTime) / 2L : 
			avgTime;
	}

	
	/*
		Worker Jobs Workers
	 *********************/
	
	
	private void doReadWork(WorkerJob workerJob) throws Exception
    {
		SocketChannel channel = (SocketChannel) workerJob.key.channel();
		ClientConnection conn = (ClientConnection) workerJob.key.attachment();
		
		int bytesRead;
		
		// Validate the key - ensure the key being valid
		if (!workerJob.key.isValid())
        {
            if (conn != null)
			    conn.setActive(false);

			return;
		}
		
		try
        {
			((Buffer) this.buffer).clear();
			// Reads until the channel returns 0 (nothing more for now) or -1 (end of stream),
			// handing each chunk to the connection.
			while ((bytesRead = channel.read(this.buffer)) > 0)
            {
				((Buffer) this.buffer).flip();
				// The flag is true when a read fills less than the whole buffer: 100 bytes gives
				// true, a full 61440 gives false.
				conn.fireDataReceivedEvent(this.buffer, bytesRead < Worker.BUFFER_SIZE);
                ((Buffer) this.buffer).clear();
			}
		}
		catch (IOException ex) { bytesRead = -1; }
        catch (NotYetConnectedException ex)
        {
            System.err.println(workerJob + ", Connection status: " + channel.isConnected() + ", " + conn.isActive());
            throw ex;
        }
		
		// A negative count, from end of stream or a read IOException, deactivates the connection;
		// otherwise the read interest the monitor cleared before queueing is restored.
		if (bytesRead < 0)
			conn.setActive(false);
		else
			conn.addInterestFor(SelectionKey.OP_READ);
	}
	
	private void doWriteWork(WorkerJob workerJob) throws Exception
    {
		ClientConnection connection = (ClientConnection) workerJob.key.attachment();
		
		// Validate the key - ensure the key being valid
		if (!workerJob.key.isValid())
        {
			if (connection != null)
				connection.setActive(false);

			return;
		}

        while (connection.handleWriting()) {}
	}
	
	private void doConnectWork(WorkerJob workerJob) throws Exception
    {
		SelectionKey key = workerJob.key;

        Object attachment = key.attachment();
        ClientConnection clientConnection;
        // A Server attachment marks a channel just accepted: it is wrapped in a ClientConnection
        // that replaces the attachment, so later jobs on this key find the connection; any other
        // attachment is already a ClientConnection.
        if (attachment instanceof Server)
        {
            Server server = (Server) attachment;
            clientConnection = new ClientConnection(server, (SocketChannel) key.channel(), key, null);
            key.attach(clientConnection);
            server.addClient(clientConnection);
        }
        else
            clientConnection = (ClientConnection) attachment;
        
		clientConnection.handleConnectionChanged();
	}

    private void doDataReceivedWork(WorkerJob job)
    {
        job.packet.fireDataReady(job.receivedData);
    }
	
	/*
		Thread Run
	 ************/

	@Override
	public void run()
    {
		WorkerJob workerJob;
		
		while (!this.terminated)
        {
			try
            {
				// A null job means the wait was interrupted; the terminated check lets a worker
				// stop even when it took an ordinary job after terminate().
				if ((workerJob = this.pool.consumeJob(this.workerType)) == null ||
					this.terminated) continue;
				
				if (workerJob.op == Worker.JOB_OP_TERMINATE) break;
				
				this.startedRunningTime = System.currentTimeMillis();
				this.inProgress = true;
				switch (workerJob.op)
                {
                    case Worker.JOB_OP_DATA_RECEIVED: doDataReceivedWork(workerJob); break;
                    case Worker.JOB_OP_CONNECT: doConnectWork(workerJob); break;
                    case Worker.JOB_OP_READ: doReadWork(workerJob); break;
                    case Worker.JOB_OP_WRITE: doWriteWork(workerJob); break;
				}
			}
			catch (Exception | Error ex)
            {
                this.pool.handleError("Data Pool Worker Error: ", ex);
			}
			finally
            {
				this.inProgress = false;
				this.finishedRunningTime = System.currentTimeMillis();
				// Moves halfway toward each new duration: an average of 40 ms and a 10 ms job give
				// 25; this finally block also runs when the loop continues or breaks.
				this.avgRunningTime = (this.avgRunningTime + 
					this.finishedRunningTime - this.startedRunningTime) / 2L;
			}
		}
	}

	/*
     * Inner classes
	 ***************/
	
	/**
	 * Internal class represent a job to be executed in the worker pool pipeline
	 *
	 */
	public static class WorkerJob
    {
		/**
		 * Key-based jobs use key and op; JOB_OP_DATA_RECEIVED jobs use packet and receivedData
		 * instead.
		 */
		private SelectionKey key;
		private int op;
		private Packet packet;
		private ByteBuffer receivedData;
        
		public WorkerJob(SelectionKey key, int op)
        {
			this.key = key;
			this.op = op;
		}

        public WorkerJob(Packet packet, ByteBuffer receivedData)
        {
            this.packet = packet;
            this.receivedData = receivedData;
            this.op = JOB_OP_DATA_RECEIVED;
        }
	}

}
