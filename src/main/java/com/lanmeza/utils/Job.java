/*
 * Subclass of AbstractJob bound to one JobSelector at construction. doJob and doJobIn set the
 * delay and register this job with that selector, and terminateJob cancels its pending delayed run
 * there.
 */
package com.lanmeza.utils;

/**
 * A job that knows the {@link JobSelector} it runs in, so it can schedule and cancel itself.
 */
public abstract class Job extends AbstractJob {

	private final JobSelector selector;

	/**
	 * @param selector The selector that runs this job. It may be null for a job that is never
	 *                 scheduled: doJob and doJobIn then throw, and terminateJob returns false.
	 */
	public Job(JobSelector selector) {
		this.selector = selector;
	}

	/**
	 * Runs this job as soon as a worker is free.
	 * @throws IllegalStateException if this job has no selector.
	 */
	public void doJob() {
		// Resetting the delay to 0 means a later direct registerDelayedJob without a new
		// setJobTime runs the job at once.
		setJobTime(0);
		requireSelector().registerJob(this);
	}

	/**
	 * Runs this job once the given delay has passed. A delay of zero or less runs it as doJob
	 * does.
	 * @param delay The delay in ms.
	 * @param inExecutionQueue True to replace a pending delayed run of this job, false to keep a
	 *                         pending one and ignore this call.
	 * @throws IllegalStateException if this job has no selector.
	 */
	public void doJobIn(long delay, boolean inExecutionQueue) {
		if(delay <= 0) {
			// An immediate run; a pending delayed run is left in place and still runs at its own
			// time.
			doJob();
			return;
		}

		// Checked before setJobTime, so a job without a selector throws with its stored delay
		// unchanged.
		JobSelector selector = requireSelector();
		setJobTime(delay);
		if(inExecutionQueue) {
			selector.registerDelayedJob(this);
		} else {
			// The new delay is stored even when the pending run is kept.
			selector.registerDelayedJobIfNotExists(this);
		}
	}

	/**
	 * Cancels the pending delayed run of this job. A run already started is not stopped.
	 * @return True if a delayed run was pending and is now cancelled.
	 */
	public boolean terminateJob() {
		return this.selector != null && this.selector.removeDelayedJob(this);
	}

	private JobSelector requireSelector() {
		if(this.selector == null) throw new IllegalStateException("This job has no JobSelector.");
		return this.selector;
	}
}
