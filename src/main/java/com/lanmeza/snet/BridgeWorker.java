package com.lanmeza.snet;

/**
 * Holds its own monitor for the whole of run() and gives it up only inside wait(). handleJob can
 * therefore hand over a connection only while the worker sleeps.
 */
class BridgeWorker extends Thread {
  private BridgeConnection conn;
  private boolean terminated;
  public long lastTimeUsed = System.currentTimeMillis();

  private final BridgeWorkerPool pool;

  public BridgeWorker(BridgeWorkerPool pool) {
    this.pool = pool;
  }

  synchronized void terminate() {
    this.terminated = true; //change flag before interrupting
    this.interrupt(); //prevents from waiting
  }

  /**
   * A null connection is ignored and the worker keeps sleeping.
   */
  synchronized void handleJob(BridgeConnection conn) {
    if (conn != null) {
      this.conn = conn;
      notify(); //resume thread
    }
  }

  @Override
  public synchronized void run() {
    while (!this.terminated) {
      try {
        this.lastTimeUsed = System.currentTimeMillis();

        if (conn != null) {
          conn.handleJob();
          
          // Checked under the connection's lock, the same lock registerJob takes. A job added
          // meanwhile is either seen here or queues the connection again itself.
          synchronized (conn) {
            if (conn.jobs.isEmpty()) {
              conn.inJobQueue = false;
            }
            else {
              this.pool.recycleJob(conn); //send the connection back to the job-queue for further processing
            }
          }
          
          conn = null;
        }
      }
      catch (Exception e) {
      }
      finally {
        // Runs on every pass, including the first one before any job, so the pool learns this
        // worker is free.
        this.pool.returnWorker(this);
      }

      try {
        wait(); //goto sleep till notify is used
      }
      catch (InterruptedException e) {
      }
    }
  }
}
