package com.lanmeza.javafrp;

import com.lanmeza.utils.JobSelector;

import java.util.EnumMap;

/**
 * A {@link Frp} which can schedule jobs, identified by tags of type
 * &lt;T&gt;, in a {@link JobSelector}. Executed jobs are handed to
 * {@link #handleJob(Enum, Object)}.
 * 
 * <br><br>
 * @param <F> The specific class.
 * @param <E> The type of the enum which specifies event types.
 * @param <T> The type that specifies the tag for a {@link Job}.
 */
public abstract class SchedulableFrpType<F extends SchedulableFrpType<F, E, T>, E extends Enum<E>, T extends Enum<T>>
					extends Frp<F, E> implements IJobHandler<T> {

	private JobSelector selector;
	private final EnumMap<T, Job<T>> jobs;
	
	/**
	 * The registerer runs inside super(), before selector and jobs are assigned. It must not
	 * schedule or query jobs, since the jobs map is still null then.
	 */
	public <R extends SchedulableFrpType> SchedulableFrpType(JobSelector selector, Class<T> tType, IFrpObserverRegisterer<R> registerer) throws IllegalArgumentException {
		super(registerer);
		
		// Rejected here, though setSelector does not check for null.
		if(selector == null) throw new IllegalArgumentException("The JobSelector cannot be null.");
		this.selector = selector;
		
		// EnumMap needs the tag class at runtime, hence the tType parameter.
		this.jobs = new EnumMap<>(tType);
	}
	
	public SchedulableFrpType(JobSelector selector, Class<T> tType) {
		this(selector, tType, null);	
	}
	
	/**
	 * Sets another JobSelector to be used for future Job executions.
	 * @param selector The JobSelector to be used.
	 */
	public void setSelector(JobSelector selector) {
		this.selector = selector;
	}
	
	public JobSelector getSelector() {
		return this.selector;
	}

	/**
	 * Checks whether the job for the given tag is ready.
	 * @param tag The tag of the job.
	 * @return True if the job with the given tag exists and is ready, false
	 *         if it is not ready or has never been scheduled.
	 */
	protected boolean isReady(T tag) {
		// Read without the jobs lock; a tag never scheduled yields false.
		Job<T> job = this.jobs.get(tag);
		
		return job != null ? job.isReady() : false;
	}
	
	/**
	 * Returns the time that remains until the next execution of the job with the
	 * given tag.
	 * @param tag The tag of the job.
	 * @return The remaining time until the next execution of the given job,
	 *         or -1 if it has never been scheduled.
	 */
	protected long getRemainingTime(T tag) {
		Job<T> job = this.jobs.get(tag);
		
		return job != null ? job.getRemainingTime() : -1;
	}
	
	
	
	/**
	 * Returns the job with the given tag. If it does not exist, it is created.
	 */
	private Job<T> getJob(T tag) {
		// Locked so that two threads asking for the same new tag get the same Job.
		synchronized(this.jobs) {
			Job<T> job = this.jobs.get(tag);
			if(job == null) {
				job = new Job<>(this, tag);
				this.jobs.put(tag, job);
			}
			
			return job;
		}
	}
	
	protected final void doJob(T tag, Object info) {
		Job<T> job = getJob(tag);
		// Time 0 and registerJob, not the delayed path.
		job.setJob(0, info);
		
		this.selector.registerJob(job);
	}
	
	protected final void doJob(T tag) {
		doJob(tag, null);
	}
	
	protected final void doJobIn(T tag, Object info, long delay, boolean inExecutionQueue) {
		// A delay of zero or less runs the job as doJob does.
		if(delay <= 0) {
			doJob(tag, info);
		} else {
			Job<T> job = getJob(tag);
			// Delay and info are overwritten on the shared Job even if the selector keeps an
			// earlier registration.
			job.setJob(delay, info);
			
			if(inExecutionQueue) {
				this.selector.registerDelayedJob(job);
			} else {
				this.selector.registerDelayedJobIfNotExists(job);
			}
		}
	}
	
	protected final void doJobIn(T tag, long delay, boolean inExecutionQueue) {
		doJobIn(tag, null, delay, inExecutionQueue);
	}
	
	/**
	 * Terminates the job with the given tag.
	 * @param tag The tag of the job.
	 * @return The result of removing the delayed job from the
	 *         {@link JobSelector}.
	 */
	protected boolean terminateJob(T tag) {
		// A tag never scheduled gets a fresh Job here before removal is attempted.
		Job<T> job = getJob(tag);
		
		return this.selector.removeDelayedJob(job);
	}
	
	/**
	 * Terminates all jobs of this object in the current {@link JobSelector}
	 * at once.
	 */
	protected void terminateAllJobs() {
		synchronized(this.jobs) {
			// The jobs lock is held while every selector call runs.
			this.jobs.forEach((t, j) -> this.selector.removeDelayedJob(j));
		}
	}
	
	/**
	 * Does nothing; jobs only have effect when a subclass overrides this.
	 */
	@Override
	public void handleJob(T tag, Object info) {
		
	}
	
}
