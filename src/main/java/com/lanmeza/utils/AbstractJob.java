/*
 * Base of the jobs JobSelector runs. Subclasses implement handleJob and set a delay with
 * setJobTime, while the package-private flags record whether a run is requested, queued or in
 * progress. The selector reads and writes those flags under its lock. The volatile fields are also
 * read without the lock, by isReady and getRemainingTime.
 */
package com.lanmeza.utils;

/**
 * A unit of work that a {@link JobSelector} runs on one of its workers by calling
 * {@link #handleJob()}. A job never runs on two workers at once: a run requested while it is
 * running starts once the current run returns.
 * <br><br>
 * The scheduling state below is owned by the selector and changed only under its lock, so a job
 * should be registered with one selector at a time.
 */
public abstract class AbstractJob {

	/**
	 * The delay in ms that the next delayed registration uses.
	 */
	private volatile long jobTime;

	/**
	 * True while a delayed run of this job is pending in its selector, from its registration until
	 * a worker starts it or it is removed. For reading only.
	 */
	protected volatile boolean inQueue;

	/**
	 * The pending delayed run, or null.
	 */
	volatile JobSelector.DelayedEntry delayed;
	/**
	 * An immediate run was requested and has not started yet.
	 */
	boolean immediate;
	/**
	 * The job sits in the selector's queue of jobs waiting for a worker.
	 */
	boolean waiting;
	/**
	 * A worker is inside handleJob.
	 */
	boolean running;

	/**
	 * Sets the delay in ms used when this job is next registered as a delayed job. A pending
	 * registration keeps the time it was registered with.
	 */
	protected void setJobTime(long time) {
		// Written without the selector's lock and read under it from another thread, hence
		// volatile.
		this.jobTime = time;
	}

	long getJobTime() {
		return jobTime;
	}

	/**
	 * @return True if no delayed run of this job waits for its time: it has come, or none is
	 *         pending.
	 */
	public boolean isReady() {
		return getRemainingTime() <= 0;
	}

	/**
	 * @return The ms left until the pending delayed run of this job, or 0 if its time has come or
	 *         none is pending.
	 */
	public long getRemainingTime() {
		// Read once into a local, since the selector may clear or replace it from another thread
		// meanwhile.
		JobSelector.DelayedEntry entry = this.delayed;
		if(entry == null) return 0;

		long nanos = entry.dueNanos - System.nanoTime();
		// Rounded up, so a run that is still due in part of a ms does not look due.
		return nanos <= 0 ? 0 : (nanos + 999_999L) / 1_000_000L;
	}

	/**
	 * Does the work. Runs on a worker thread of the selector; a thrown exception is reported and
	 * does not stop the worker.
	 */
	protected abstract void handleJob();
}
