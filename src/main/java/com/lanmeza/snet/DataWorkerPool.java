package com.lanmeza.snet;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.utils.JobSelector;
import com.lanmeza.utils.datastructure.Json;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A pool that provides monitoring and delegating worker tasks for all connection events
 * (Accepts, Connects, Reads and Writes).
 *
 */
public class DataWorkerPool extends FastFrp<DataWorkerPool, DataWorkerPool.Events>
{

    /**
     * Constants to specify the selector profile.
     */
    private static final int
            BUFFER_SIZE = 100,
            NUM_OF_SELECTOR_TYPES = 3;
    private static final double
            	// Number of threads dedicated for handling accept and connect types of jobs
            	// 20% of total specified number of worker threads.
            POOL_SIZE_ACCEPT_AND_CONNECT = 0.2,
            	// Number of threads dedicated for handling write types of jobs
            	// 40% of total specified number of worker threads.
            POOL_SIZE_WRITE = 0.4;

    /**
     * <ul>
     * Selector types:
     * <li>Selector type 0, is for monitoring registered sockets for Accept and Connect events.</li>
     * <li>Selector type 1, is for monitoring registered sockets for Read events in non-blocking
     * manner. Once an event is detected, the matching job is added to jobQueue.</li>
     * <li>Selector type 2, is for monitoring registered SocketChannel for Write events in
     * non-blocking manner. Once an event is detected, the matching job is added to jobQueue.</li>
     * </ul>
     * <br>
     * These types must be consecutive and zero-based as they are used for 
     * array indices in many places.
     */
    public static final int
        SELECTOR_TYPE_ACCEPT_AND_CONNECT = 0,
        SELECTOR_TYPE_READ = 1,
        SELECTOR_TYPE_WRITE = 2;
	
	/**
	 * Signal Buffer which contains only ASCII 1, used for to send signaling messages to Monitor
	 * objects.
	 */
	private final byte[] signalBuffer = {1};
	
	/**
	 * Threads array.
	 */
	private final Worker[][] workers = new Worker[NUM_OF_SELECTOR_TYPES][];
    private final int
            poolSizeConnect,
            poolSizeWrite,
            poolSizeRead;
    
    /**
     * Job queues, one per selector type.
     */
    private final LinkedBlockingQueue<Worker.WorkerJob>[] jobsQueues;
    
    /**
     * List Array that used to queue requests for channel registration that can be added to
     * monitors. This is to achieve thread-safe registration in the monitor.
     */
    private final LinkedList<IRegistrationRequest>[] registrationQueues;
    
    /**
     * Threads monitors objects array. Each monitor take the responsibility of monitoring 
     * all socket resources which have been registered with it.
     */
    private Monitor[] monitors;
    
    /**
     * Instance of JobSelector which provide the proper worker selection approach.
     */
    private final JobSelector jobSelector;
				
	/**
	 * Creates new Data worker pool.
	 *
	 * @param poolSize
	 *             Total number of threads that will be distributed among the accept/connect,
	 * 	write and read workers, with at least one of each.
	 */
	public DataWorkerPool(int poolSize, FastFrpListener<DataWorkerPool, DataWorkerPool.Events> listener)
    {
        super(listener);

        // The accept/connect and write shares are cut toward zero and read takes the rest, each
        // kept at one or more so every job queue has a worker; from poolSize 3 up the three add
        // up to poolSize. For example, poolSize 10 gives 2, 4 and 4, while poolSize 4 gives 1, 1
        // and 2.
        this.poolSizeConnect = Math.max(1, (int) (poolSize * POOL_SIZE_ACCEPT_AND_CONNECT));
        this.poolSizeWrite = Math.max(1, (int) (poolSize * POOL_SIZE_WRITE));
        this.poolSizeRead = Math.max(1, poolSize - this.poolSizeConnect - this.poolSizeWrite);
        
        this.workers[SELECTOR_TYPE_ACCEPT_AND_CONNECT] = new Worker[poolSizeConnect];
        this.workers[SELECTOR_TYPE_WRITE] = new Worker[poolSizeWrite];
		this.workers[SELECTOR_TYPE_READ] = new Worker[poolSizeRead];

        // Java cannot create arrays of a generic type, so these raw arrays are created unchecked
        // and filled per type below.
        this.jobsQueues = new LinkedBlockingQueue[NUM_OF_SELECTOR_TYPES];
        this.registrationQueues = new LinkedList[NUM_OF_SELECTOR_TYPES];
		
		for (int i = 0; i < NUM_OF_SELECTOR_TYPES; i++)
        {
			this.jobsQueues[i] = new LinkedBlockingQueue<Worker.WorkerJob>();
			this.registrationQueues[i] = new LinkedList<IRegistrationRequest>();
		}
		
		// The selector count minus one, which is 2, is passed to JobSelector.
		this.jobSelector = new JobSelector(NUM_OF_SELECTOR_TYPES - 1);
	}
	
	/**
	 * The worker total counts all three types, but the timing figures come from read workers only.
	 */
	public Json getUsageReport()
    {
		boolean status = isActive();
		Json report = new Json()
			.append("status", status)
			.append("total_workers",
					this.workers[SELECTOR_TYPE_READ].length + this.workers[SELECTOR_TYPE_WRITE].length
							+ this.workers[SELECTOR_TYPE_ACCEPT_AND_CONNECT].length);
		
		if (status)
        {
			long currentTime, lastUsedTime, earliestUsedTime, totalIdleTime;
			long avgRunningTime, totalAvgRunningTime, maxAvgRunningTime;
			short counter = 0;
			totalIdleTime = maxAvgRunningTime = totalAvgRunningTime = lastUsedTime = earliestUsedTime = 0;
			currentTime = System.currentTimeMillis();
			Worker[] readWorkers = this.workers[SELECTOR_TYPE_READ];
			
			for (int i = 0, m = readWorkers.length; i < m; i++)
            {
				// A worker in the middle of a job reports the current time, so its idle time
				// counts as 0.
				lastUsedTime = readWorkers[i].getLastTimeUsed();
				avgRunningTime = readWorkers[i].getAvgJobRunningTime();
				totalIdleTime += currentTime - lastUsedTime;
				totalAvgRunningTime += avgRunningTime;
				
				// The first read worker seeds the earliest-use and maximum values, and later
				// workers are compared against it.
				if (counter++ == 0)
                {
					// earliestUsedTime is a timestamp, not a duration. With last
					// uses at 1000 and 4000 and now at 5000, max_idle_time is 4000 and
					// avg_idle_time is (4000 + 1000) / 2 = 2500.
					earliestUsedTime = lastUsedTime;
					maxAvgRunningTime = avgRunningTime;
				}
				else
                {
					if (lastUsedTime < earliestUsedTime) earliestUsedTime = lastUsedTime;
					if (avgRunningTime > maxAvgRunningTime) maxAvgRunningTime = avgRunningTime;
				}

			}
			
			// The timing values are appended as strings, unlike the status and worker count.
			report.append("max_idle_time", "" + (System.currentTimeMillis() - earliestUsedTime))
				.append("avg_idle_time", "" + (totalIdleTime / readWorkers.length))
				.append("max_avg_job_run_time", "" + maxAvgRunningTime)
				.append("avg_job_run_time", "" + (totalAvgRunningTime / readWorkers.length));
		}
		
		return report;
	}

	/**
	 * A callback to register a new socket resource to a monitor thread.
	 *
	 * @param selectorType
	 * 			Monitor type to which the associated socket will be registered.
	 * @param request
	 * 			IRegistrationRequest to be added to the monitors request registration
	 * 			queue.
	 *
	 */
	void registerConnection(int selectorType, IRegistrationRequest request)
    {
		// Locking the per-type list keeps adds from interleaving with handleRegistrations, which
		// drains the same list under the same lock. The pool must be active, because monitors is
		// null before activate(true) and after shutdown.
		synchronized (this.registrationQueues[selectorType])
        {
			this.registrationQueues[selectorType].add(request);
			// The monitor is signalled only after the add, so its drain always finds this request.
			this.monitors[selectorType].signalRegistrationRequest();
		}
	}
	
	/**
	 * Add a new task to the pool tasks pipeline
	 *
	 * @param job
	 *            the job to be executed by the pool.
	 * @param selectorType
	 *            The desired selector type that will matching of this job will be executed by.
	 *
	 */
	public void addWorkerJob(Worker.WorkerJob job, int selectorType)
    {
		try
        {
            // The queue is unbounded, so put never waits for space. An interrupt is swallowed and
            // the job is dropped.
            this.jobsQueues[selectorType].put(job);
        }
        catch (InterruptedException ex)
        {
		}
	}
	
	/**
	 * Retrieves and removes the job at the head of the jobs queue of the given selector type,
	 * waiting if necessary until a job becomes available.
	 *
     * @param selectorType
     *            The selector type whose queue is consumed.
	 *
	 * @return
	 *         the head of this queue, or null if the wait was interrupted
	 */
	Worker.WorkerJob consumeJob(int selectorType)
    {
        try
        {
            // Blocks until a job arrives. To wake a blocked worker at shutdown, its termination
            // job must be queued here.
            return this.jobsQueues[selectorType].take();
        }
        catch (InterruptedException ex)
        {
			return null;
		}
	}
	
	/**
	 * Wakeup Selector's thread that handling socket events of type specified by <i>selectorType</i>. 
	 * If no thread is currently blocked in a selection operation then this method forces the next 
	 * invocation of one of those methods to return immediately; otherwise exactly one invocation of 
	 * one of those methods will return immediately.
	 * 
	 * @param selectorType
	 * 			Selector to be woken up
	 */
	void wakeupSelector(int selectorType)
    {
		// Allows calls before activation and after shutdown, when there is no selector to wake.
		if (this.monitors == null || this.monitors[selectorType] == null) return;
		
		this.monitors[selectorType].selector.wakeup();
	}
	
	void handleError(String errorMsg, Throwable ex)
    {
		fireErrorEvent(errorMsg, ex);
	}
	
	/*
	 * Manage Workers Pool.
	 */
	
	public boolean isActive()
    {
		// Only the write monitor's flag is checked. When monitors is null the pool was never
		// activated or has been shut down.
		return this.monitors != null && !this.monitors[SELECTOR_TYPE_WRITE].terminated;
	}
	
	/**
	 * Get current instance of JobSelector object associated with current DataWorkerPool instance.
	 *
	 * @return an instance of JobSelector object.
	 *
	 */
	public JobSelector getJobSelector()
    {
		return this.jobSelector;
	}
	
	/**
	 * Start or shutdown current DataWorkerPool.
	 *
	 * @param activate
	 *            A boolean value represent whether the method have to activate or shutdown the pool.
	 * @throws java.io.IOException
	 */
	public synchronized void activate(boolean activate) throws IOException
    {
		if (activate)
        {
			// Repeated activation is ignored. Each new activation builds fresh workers and
			// monitors, because shutdown nulls them.
			if (this.monitors != null) return;
			
			for (int k = 0; k < NUM_OF_SELECTOR_TYPES; k++)
            {
				for (int i = 0; i < this.workers[k].length; i++)
                {
					// The worker type equals the selector type, so each worker consumes the job
					// queue of that index.
					this.workers[k][i] = new Worker(this, k);
					this.workers[k][i].start();
				}
			}
			
			this.monitors = new Monitor[NUM_OF_SELECTOR_TYPES];
			
			for (int i = 0; i < NUM_OF_SELECTOR_TYPES; i++)
            {
				this.monitors[i] = new Monitor(i);
				this.monitors[i].start();
			}
		}
        else if (monitors != null)
        {
			// Send Termination signals
		
			for (int i = 0; i < NUM_OF_SELECTOR_TYPES; i++)
				this.monitors[i].terminate();
		
			for (int k = 0; k < NUM_OF_SELECTOR_TYPES; k++)
				for (int i = 0; i < this.workers[k].length; i++)
                {
					// terminate() sets the worker's flag and queues one termination job, so a
					// worker blocked in take() wakes up. Jobs already queued are then skipped by
					// the flag check.
					this.workers[k][i].terminate();
					this.workers[k][i] = null;
				}
			
			// Clearing monitors makes isActive() false and allows a later activate(true).
			this.monitors = null;
		}
		
		this.jobSelector.activate(activate);
		
		try
        {
			// Waits up to one second before announcing the new state, releasing this object's lock
			// during the wait.
			this.wait(1000L);
		} 
        catch (InterruptedException e) { }
		
		if (activate)
        {
			fireLogEvent(LogType.INFO, "Data worker pool is active.");
			fireEvent(Events.ACTIVATED);
		}
        else
        {
			fireLogEvent(LogType.WARNING, "Data worker pool has been deactivated.");
			fireEvent(Events.DEACTIVATED);
		}
	}
	
	/*
     * Inner classes
	 ***************/
	
	/**
	 * IRegistrationRequest has a method to perform a registration request for to channel
	 * in the selector that represented by the first argument.
	 */
	interface IRegistrationRequest
    {
		/**
		 * Called on the monitor thread that owns the selector. It returns the key the request's
		 * channel received.
		 */
		SelectionKey register(Selector selector, int selectorType);
	}

    public enum Events
    {
        ACTIVATED,
        DEACTIVATED
    }
	
	/**
	 * Monitor thread object.
	 *
	 * Each Monitor thread object has its own Selector object. All sockets (ServerSocket and 
	 * SocketChannel) managed by a monitor could only be registered to indicated selector.
	 *
	 */
	private class Monitor extends Thread
    {
		/**
		 * Set by terminate() from another thread, and by run() itself on a selector failure.
		 */
		private boolean terminated;
		private final Pipe registerationChannel;
        private final ByteBuffer registrationChannelReadBuffer;
        private final ByteBuffer registrationChannelWriteBuffer;
        private final SelectionKey registrationKey;
		private final Pipe terminationChannel;
        private final ByteBuffer terminationChannelWriteBuffer;
        private final SelectionKey terminationKey;

        private final int selectorType;
		private final Selector selector;

		/**
		 * Constructor. Create new thread monitor.
		 *
		 * @param selectorType
		 *            The type of the selector related to the created monitor.
		 */
		public Monitor(int selectorType) throws IOException
        {
			super("SNET-DataWorkerPool(Monitor)");

            this.selectorType = selectorType;

            this.selector = Selector.open();

            this.registerationChannel = Pipe.open();
            // A channel must be non-blocking to be registered with a selector, so both pipe
            // sources are switched first.
            this.registerationChannel.source().configureBlocking(false);
            this.registrationKey = this.registerationChannel.source()
                .register(this.selector, SelectionKey.OP_READ);
            this.registrationChannelReadBuffer = ByteBuffer.allocate(BUFFER_SIZE);
            // Both write buffers wrap the same one-byte signalBuffer, so each signal writes the
            // single byte 1. Their position is reset before every write.
            this.registrationChannelWriteBuffer = ByteBuffer.wrap(DataWorkerPool.this.signalBuffer);
            ((Buffer) this.registrationChannelWriteBuffer).limit(1);

            // A separate pipe lets run() tell termination apart from registration signals by the
            // key alone.
            this.terminationChannel = Pipe.open();
            this.terminationChannel.source().configureBlocking(false);
            this.terminationKey = this.terminationChannel.source()
                .register(this.selector, SelectionKey.OP_READ);
            this.terminationChannelWriteBuffer = ByteBuffer.wrap(DataWorkerPool.this.signalBuffer);
            ((Buffer) this.terminationChannelWriteBuffer).limit(1);
		}

        /*
         * Public API
         *************/
		
		/**
		 * Mark the monitor as terminated and signal its selector through the termination pipe.
		 */
		synchronized void terminate() throws IOException
        {
			// The flag is set before the byte is written, so run() sees it once select() returns.
			this.terminated = true;
			
			try
            {
                ((Buffer) this.terminationChannelWriteBuffer).position(0);
                this.terminationChannel.sink().write(this.terminationChannelWriteBuffer);
			}
			catch (IOException ex)
            {
				fireErrorEvent("Error encountered while add a termination request.", ex);
			}
		}
		
		void signalRegistrationRequest()
        {
			try
            {
                ((Buffer) this.registrationChannelWriteBuffer).position(0);
				this.registerationChannel.sink().write(this.registrationChannelWriteBuffer);
				// Re-arms the read interest that handleRegistrations clears. wakeup() makes a
				// select already in progress return so the change is picked up.
				this.registrationKey.interestOps(SelectionKey.OP_READ);
				this.selector.wakeup();
			}
			catch (IOException ex)
            {
				fireErrorEvent("Error encountered while add a registration request.", ex);
			}
		}
		
		private void handleRegistrations()
        {
			Pipe.SourceChannel registrationChannelSource = this.registerationChannel.source();
			LinkedList<IRegistrationRequest> registrationQueue = 
                DataWorkerPool.this.registrationQueues[this.selectorType];
			
            // Registration runs on this monitor's own thread, between selects, while holding the
            // queue lock so no request is added mid-drain.
            synchronized (registrationQueue)
            {
				try
                {
					// Read interest stays off until the next signalRegistrationRequest re-arms it.
					this.registrationKey.interestOps(this.registrationKey.interestOps() 
                        & ~this.registrationKey.readyOps());
					while (registrationChannelSource.read(this.registrationChannelReadBuffer) > 0)
						((Buffer) this.registrationChannelReadBuffer).clear();
					
					while (!registrationQueue.isEmpty())
						registrationQueue.poll().register(this.selector, this.selectorType);
	
				}
				catch (IOException ex)
                {
					fireErrorEvent("Error encountered while processing socket registration requests.", ex);
				}
			}
		}

        private void handleAcceptRequest(SelectionKey key)
        {
            ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
            try {
                // A non-blocking accept returns null when no connection is pending.
                SocketChannel channel = serverChannel.accept();
                if (channel != null) {
                    channel.configureBlocking(false);
                    // Registered with interest 0, so this selector never reports the new channel
                    // itself. The Server attachment is carried along so the connect worker can
                    // build the ClientConnection.
                    SelectionKey newKey = channel.register(this.selector, 0, key.attachment());
                    DataWorkerPool.this.addWorkerJob(
                        new Worker.WorkerJob(newKey, Worker.JOB_OP_CONNECT), SELECTOR_TYPE_ACCEPT_AND_CONNECT);
                }
            } catch (IOException e) { }
        }
	
		/*
		 * Thread methods
		 *****************/
		
		@SuppressWarnings("static-access")
        @Override
		public void run()
        {
			Iterator<SelectionKey> iterator;
			SelectionKey key;
			
			while (!this.terminated)
            {
                try
                {
                    // select() blocks and can return 0 after a wakeup() with nothing ready, so the
                    // loop just selects again.
                    if (this.selector.select() == 0) continue;
                    
                    iterator = this.selector.selectedKeys().iterator();
                    
                    while (!this.terminated && iterator.hasNext())
                    {
                        key = iterator.next();
                        
                        // The termination key leaves the inner loop; the outer loop then ends
                        // because terminate() set the flag before signalling.
                        if (key.equals(this.registrationKey)) handleRegistrations();
                        else if (key.equals(this.terminationKey)) break;
                        else
                            try
                            {
                                switch (this.selectorType)
                                {
                                    // Handle Socket Accept and Connect Events
                                    case SELECTOR_TYPE_ACCEPT_AND_CONNECT:
                                        if (!key.isValid()) break;
                                        if (key.isAcceptable()) handleAcceptRequest(key);
                                        else if (key.isConnectable())
                                        {
                                            // Clear interests
                                            key.interestOps(key.interestOps() & ~key.readyOps());
                                            DataWorkerPool.this.addWorkerJob(
                                                new Worker.WorkerJob(key, Worker.JOB_OP_CONNECT), SELECTOR_TYPE_ACCEPT_AND_CONNECT);
                                        }
                                        break;

                                    // Handle Socket Read Event
                                    case SELECTOR_TYPE_READ:
                                        // Removing the ready ops from the interest set stops the
                                        // selector from reporting this key again while a worker
                                        // handles it. The read worker re-adds OP_READ when it
                                        // finishes.
                                        key.interestOps(key.interestOps() & ~key.readyOps());
                                        DataWorkerPool.this.addWorkerJob(
                                            new Worker.WorkerJob(key, Worker.JOB_OP_READ), SELECTOR_TYPE_READ);
                                        break;

                                    // Handle Socket Write Event
                                    case SELECTOR_TYPE_WRITE:
                                        // Clear the interest in write events until the worker completes
                                        // its job.
                                        key.interestOps(key.interestOps() & ~key.readyOps());
                                        DataWorkerPool.this.addWorkerJob(
                                            new Worker.WorkerJob(key, Worker.JOB_OP_WRITE), SELECTOR_TYPE_WRITE);
                                        break;
                                }

                            }
                            catch (CancelledKeyException e) {
							}

                        // The selector never clears selected keys itself, so a key left in the set
                        // would be handled again.
                        iterator.remove();
                    }
                } 
                catch (IOException | ClosedSelectorException ex)
                {
                    // An I/O failure or a closed selector ends this monitor and also makes
                    // isActive() report false.
                    this.terminated = true;
                    break;
                }
			}
			
			// Attempt to close the worker selector and the signal pipes.
			try
            {
				// Closing the selector deregisters every channel still registered with it.
				this.selector.close();
				this.registerationChannel.source().close();
				this.registerationChannel.sink().close();
				this.terminationChannel.source().close();
				this.terminationChannel.sink().close();
			}
			catch (IOException e) { }
		}
	}

}
