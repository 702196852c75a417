/*
 * Schedulable job that, when run, passes its fixed tag and latest info to its handler.
 */
package com.lanmeza.javafrp;

import com.lanmeza.utils.AbstractJob;

class Job<T extends Enum<T>> extends AbstractJob {

	
	private final IJobHandler<T> handler;
	private final T jobTag;
	private Object info;

	public Job(IJobHandler handler, T jobTag) {
		this.handler = handler;
		this.jobTag = jobTag;
	}
	
	/**
	 * One Job is reused per tag, so each call overwrites the info the handler receives next.
	 */
	void setJob(long time, Object info) {
		setJobTime(time);
		this.info = info;
	}
	
	@Override
	public void handleJob() {
		this.handler.handleJob(this.jobTag, this.info);
	}
}
