package com.lanmeza.snet;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * ThreadPool with a Queue behind it
 *
 * a pool manages a specific amount of threads and monitors them
 * the pool hands every job in the queue to the next free worker
 */
public class BridgeWorkerPool extends Thread {
  
  private boolean terminated;
  private final int poolSize;
  private final BridgeWorker[] workers;
  private final ArrayBlockingQueue<BridgeWorker> workerQueue;
  /**
   * A connection appears here at most once while its inJobQueue flag is set.
   */
  private final LinkedBlockingQueue<IBridgeJob> registerQueue;
  
  /**
   * Class constructor.
   *
   * @param poolSize Number of worker instances.
   */
  public BridgeWorkerPool(int poolSize) {
    this.poolSize = poolSize;
    this.workers = new BridgeWorker[poolSize];
    this.workerQueue = new ArrayBlockingQueue<>(poolSize);
    this.registerQueue = new LinkedBlockingQueue<>();
  }
  
  /**
   * Builds a report of the workers' idle times and the queued jobs.
   *
   * @return The report text.
   */
  public String getUsageReport() {
    long currTime = System.currentTimeMillis();
    int size = this.workers.length;
    // oldestUse is an absolute timestamp, while avgUse sums idle durations. For example, two
    // workers idle 100 and 300 ms report longest 300 and AVG 200.
    long oldestUse = 0L;
    long avgUse = 0L;
    long time;
    boolean first = true;
    
    for (int i = 0; i < size; i++) {
      time = this.workers[i].lastTimeUsed;
      avgUse += currTime - time;
      
      if (first) {
        oldestUse = time;
        first = false;
      }
      else {
        if (time < oldestUse) {
          oldestUse = time;
        }
      }
    }
    
    return "\nLongest worker idle time:" + (System.currentTimeMillis() - oldestUse) + ", AVG idle time: " + (avgUse / this.workers.length) + "\nNumber of events on the queue: " + this.registerQueue.size();
  }
  
  /**
   * Returns the number of workers in this pool.
   *
   * @return The poolSize of the workers.
   */
  public int getPoolSize() {
    return this.poolSize;
  }
  
  /**
   * Stops the pool and its workers.
   */
  public void terminate() {
    this.terminated = true;
    // The NullJob ends the dispatch loop when taken. It is only taken once a worker is free.
    registerJob(new NullJob(), null);
  }
  
  /**
   * Puts the given worker back into the queue of free workers.
   *
   * @param worker
   */
  void returnWorker(BridgeWorker worker) {
    try {
      this.workerQueue.put(worker);
    }
    catch (InterruptedException e) {
    }
  }
  
  /**
   * Puts the given job back into the job queue.
   *
   * @param job
   */
  void recycleJob(IBridgeJob job) {
    try {
      this.registerQueue.put(job);
    }
    catch (InterruptedException e) {
    }
  }
  
  /**
   * Adds the data to the job and queues the job unless it is queued already.
   *
   * @param job
   * @param data
   */
  void registerJob(IBridgeJob job, BridgeWorkerJob data) {
    if (job instanceof BridgeConnection) {
      // Synchronize on the connection while touching its job list
      BridgeConnection conn = (BridgeConnection) job;
      synchronized (conn) {
        conn.jobs.add(data);
        
        // Already queued: the added data is handled by the pending queue entry, so a connection is
        // never queued twice.
        if (conn.inJobQueue) {
          return;
        }
        else {
          conn.inJobQueue = true;
        }
      }
    }
    
    try {
      this.registerQueue.put(job);
    }
    catch (InterruptedException e) {
    }
  }
  
  /**
   * Starts the workers and dispatches the queued jobs to them.
   */
  @Override
  public void run() {
    // Initialize threads
    for (int i = 0; i < this.workers.length; i++) {
      this.workers[i] = new BridgeWorker(this);
      this.workers[i].start();
    }
    
    // Dispatch jobs until terminated
    while (!this.terminated) {
      BridgeWorker worker = null;
      
      try {
        // The worker is taken before the job, so a job only leaves the queue when a worker can run
        // it.
        worker = this.workerQueue.take(); //is worker available
        IBridgeJob job = this.registerQueue.take(); //is job available
        
        if (job instanceof NullJob) {
          break;
        }
        
        // Every job other than NullJob is cast to BridgeConnection. Any other type throws, and the
        // worker is put back.
        worker.handleJob((BridgeConnection)job);
      }
      catch (InterruptedException e) {
        break;
      }
      catch (Exception e) {
        if (worker != null) {
          this.returnWorker(worker);
        }
      }
    }
    
    // Terminate any worker that is leftover
    for (int i = 0; i < this.workers.length; i++) {
      // terminate() sets the flag before interrupting, so a worker woken from wait() leaves its
      // loop.
      this.workers[i].terminate();
      this.workers[i] = null;
    }
    
    // Clear worker queue
    this.workerQueue.clear();
  }
  
  class NullJob implements IBridgeJob {
    
  }
}
