/*
 * One ReentrantLock guards every job flag, both queues and the counters. registerJob marks a job
 * immediate and queues it for the workers. Delayed registrations go into a time-ordered queue; the
 * timer thread drains it, marks each due entry fired and queues its job. Workers take queued jobs,
 * clear the requests the run covers and release the lock around handleJob. Afterwards they queue
 * the job again if new requests arrived meanwhile.
 */
package com.lanmeza.utils;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs {@link AbstractJob}s on a fixed number of worker threads, plus one timer thread that hands
 * delayed jobs to the workers when their time comes.
 * <br><br>
 * Jobs may be registered while the selector is inactive; they stay queued and run once it is
 * activated. Deactivating lets running jobs finish and keeps the queued ones for a later
 * activation. The threads are daemons, so an active selector does not keep the JVM alive.
 * <br><br>
 * A job has at most one pending delayed run. Runs requested for a job before a worker starts it
 * are merged into one run, and a job never runs on two workers at once.
 */
public class JobSelector {

	/**
	 * One delayed registration of a job. Identity matters: a replaced entry is dropped, and its
	 * job no longer points to it.
	 */
	static final class DelayedEntry {
		final AbstractJob job;
		final long dueNanos;
		/**
		 * Breaks ties between equal due times by registration order.
		 */
		final long seq;
		/**
		 * Its time has come and the job waits for a worker.
		 */
		boolean fired;

		DelayedEntry(AbstractJob job, long dueNanos, long seq) {
			this.job = job;
			this.dueNanos = dueNanos;
			this.seq = seq;
		}
	}

	private final int numOfWorkers;

	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Signalled when a job is queued for the workers, and on deactivation.
	 */
	private final Condition jobWaiting = lock.newCondition();
	/**
	 * Signalled when the delayed queue changes, and on deactivation.
	 */
	private final Condition delayedChanged = lock.newCondition();

	/**
	 * Jobs waiting for a worker, each at most once (see AbstractJob.waiting).
	 */
	private final ArrayDeque<AbstractJob> waitingJobs = new ArrayDeque<>();
	/**
	 * Pending delayed runs that have not fired, earliest first, then in registration order.
	 */
	private final PriorityQueue<DelayedEntry> delayedJobs = new PriorityQueue<>((a, b) -> {
		// Compared by difference, as System.nanoTime values may overflow.
		int c = Long.compare(a.dueNanos - b.dueNanos, 0L);
		return c != 0 ? c : Long.compare(a.seq, b.seq);
	});
	/**
	 * Only grows; each entry takes the next value.
	 */
	private long seq;
	/**
	 * Jobs currently inside handleJob; read only by getSchedulerStatus.
	 */
	private int runningJobs;

	private volatile boolean active;
	/**
	 * Incremented on every activation; threads of an older one exit.
	 */
	private int generation;
	private Thread[] workers = new Thread[0];
	private Thread timer;

	/**
	 * @param numOfWorkers The number of worker threads that run jobs, at least 1.
	 */
	public JobSelector(int numOfWorkers) {
		if(numOfWorkers < 1) throw new IllegalArgumentException("A JobSelector needs at least one worker.");
		this.numOfWorkers = numOfWorkers;
	}

	/**
	 * Starts or stops the worker and timer threads. Calling it with the current state does
	 * nothing. Stopping does not wait for running jobs.
	 */
	public void activate(boolean activate) {
		lock.lock();
		try {
			if(activate == this.active) return;
			this.active = activate;
			if(activate) {
				// Captured by the new threads' lambdas, which compare it with generation on every
				// loop.
				final int gen = ++generation;
				Thread[] newWorkers = new Thread[numOfWorkers];
				for(int i = 0; i < numOfWorkers; i++) {
					newWorkers[i] = new Thread(() -> runWorker(gen), "JobSelector-worker-" + i);
				}
				Thread newTimer = new Thread(() -> runTimer(gen), "JobSelector-timer");
				this.workers = newWorkers;
				this.timer = newTimer;
				for(Thread t : newWorkers) {
					// setDaemon must come before start, as it throws IllegalThreadStateException
					// on a started thread.
					t.setDaemon(true);
					t.start();
				}
				newTimer.setDaemon(true);
				newTimer.start();
			} else {
				// Wakes every waiting thread so it sees the selector inactive and exits; a worker
				// inside handleJob exits once the job returns.
				jobWaiting.signalAll();
				delayedChanged.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Runs the job as soon as a worker is free. If it is running, it runs again after that.
	 */
	public void registerJob(AbstractJob job) {
		Objects.requireNonNull(job, "job");
		lock.lock();
		try {
			// Set even while inactive; the flag stays until a worker starts the job.
			job.immediate = true;
			// Not queued while running or already waiting; the worker queues a running job again
			// when it returns.
			queueIfDue(job);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs the job when the time set by {@link AbstractJob#setJobTime(long)}, in ms from now, has
	 * passed. A pending delayed run of the same job is replaced; this may be called from the job's
	 * own handleJob.
	 */
	public void registerDelayedJob(AbstractJob job) {
		Objects.requireNonNull(job, "job");
		lock.lock();
		try {
			// Dropping first keeps at most one pending entry per job.
			dropDelayed(job);
			long delay = Math.max(0L, job.getJobTime());
			DelayedEntry entry = new DelayedEntry(job, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay), seq++);
			delayedJobs.add(entry);
			job.delayed = entry;
			job.inQueue = true;
			// Wakes the timer, since the new entry may be earlier than the head it sleeps on.
			delayedChanged.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Registers the job as registerDelayedJob does, unless a delayed run of it is pending, which
	 * is then kept with its own time.
	 * @return True if the job was registered.
	 */
	public boolean registerDelayedJobIfNotExists(AbstractJob job) {
		Objects.requireNonNull(job, "job");
		lock.lock();
		try {
			if(job.delayed != null) return false;
			// The lock is reentrant, so this nested call takes it again without blocking.
			registerDelayedJob(job);
			return true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Cancels the pending delayed run of the job, also when its time has come but no worker has
	 * started it yet. Immediate runs and a run already started are not affected.
	 * @return True if a delayed run was pending.
	 */
	public boolean removeDelayedJob(AbstractJob job) {
		Objects.requireNonNull(job, "job");
		lock.lock();
		try {
			return dropDelayed(job);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @return A short description: whether the selector is active, the state of its timer thread,
	 *         and how many jobs are delayed, waiting for a worker and running.
	 */
	public String getSchedulerStatus() {
		lock.lock();
		try {
			return (active ? "active" : "inactive")
					+ " (timer: " + (timer == null ? "none" : timer.getState().name())
					+ ", delayed: " + delayedJobs.size()
					+ ", waiting: " + waitingJobs.size()
					+ ", running: " + runningJobs
					+ ")";
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @return The number of worker threads of the latest activation that are still alive.
	 */
	public int getNumOfActiveSelectorWorkers() {
		Thread[] current;
		lock.lock();
		try {
			// Only the array is read under the lock; threads may die while they are counted.
			current = this.workers;
		} finally {
			lock.unlock();
		}

		int n = 0;
		for(Thread t : current) {
			if(t.isAlive()) n++;
		}
		return n;
	}

	/*
	 * Internals; all are called with the lock held.
	 */

	private boolean dropDelayed(AbstractJob job) {
		DelayedEntry entry = job.delayed;
		if(entry == null) return false;

		// A fired entry is already out of the delayed queue; the job may still sit in the waiting
		// queue, where a worker skips it once it has nothing left to run.
		if(!entry.fired) {
			// DelayedEntry keeps Object's equals, so remove finds this very entry, not another one
			// of the same job.
			delayedJobs.remove(entry);
			delayedChanged.signal();
		}
		job.delayed = null;
		job.inQueue = false;
		return true;
	}

	private static boolean hasRunDue(AbstractJob job) {
		DelayedEntry entry = job.delayed;
		// True for a requested immediate run or a delayed run whose time has come; false for one
		// still pending or cancelled.
		return job.immediate || (entry != null && entry.fired);
	}

	private void queueIfDue(AbstractJob job) {
		// These checks keep a job in the waiting queue at most once.
		if(job.running || job.waiting || !hasRunDue(job)) return;
		job.waiting = true;
		waitingJobs.add(job);
		jobWaiting.signal();
	}

	private boolean isCurrent(int gen) {
		return active && generation == gen;
	}

	private void runTimer(int gen) {
		lock.lock();
		try {
			while(isCurrent(gen)) {
				DelayedEntry head = delayedJobs.peek();
				if(head == null) {
					// Nothing is scheduled: sleep until a registration or a deactivation signals.
					delayedChanged.awaitUninterruptibly();
					continue;
				}

				long wait = head.dueNanos - System.nanoTime();
				if(wait > 0) {
					try {
						// A wakeup, by a signal or a timeout, leads to the head being read again,
						// as it may have changed.
						delayedChanged.awaitNanos(wait);
					} catch(InterruptedException e) {
						// Nothing interrupts this thread on purpose; keep going.
					}
					continue;
				}

				// The lock has been held since peek, so poll removes that same head.
				delayedJobs.poll();
				// The entry stays in job.delayed, so removeDelayedJob can still cancel it before a
				// worker starts.
				head.fired = true;
				queueIfDue(head.job);
			}
		} finally {
			lock.unlock();
		}
	}

	private void runWorker(int gen) {
		lock.lock();
		try {
			while(true) {
				while(isCurrent(gen) && waitingJobs.isEmpty()) {
					jobWaiting.awaitUninterruptibly();
				}
				// On exit the waiting queue is kept for a later activation.
				if(!isCurrent(gen)) return;

				AbstractJob job = waitingJobs.poll();
				job.waiting = false;
				// Example: a fired run cancelled by removeDelayedJob leaves immediate false and
				// delayed null, so the job is skipped.
				if(!hasRunDue(job)) continue;

				// This run covers every run requested so far.
				job.immediate = false;
				// An unfired delayed entry is kept and runs later at its own time.
				if(job.delayed != null && job.delayed.fired) {
					job.delayed = null;
					job.inQueue = false;
				}
				job.running = true;
				runningJobs++;

				// The lock is released during handleJob, so other workers and registrations go on
				// and the job may schedule itself again.
				lock.unlock();
				try {
					job.handleJob();
				} catch(Throwable t) {
					// Any Throwable, Errors too, is printed, and the worker goes on with its loop.
					System.err.println("[JobSelector]: " + job + " failed:");
					t.printStackTrace(System.err);
				} finally {
					lock.lock();
					job.running = false;
					runningJobs--;
					// Runs requested while it was running start now.
					queueIfDue(job);
				}
			}
		} finally {
			lock.unlock();
		}
	}
}
