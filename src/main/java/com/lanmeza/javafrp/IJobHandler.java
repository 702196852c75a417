/*
 * Receives a run job's tag and data, which Job.handleJob forwards here.
 */
package com.lanmeza.javafrp;

public interface IJobHandler<T extends Enum<T>> {
	public void handleJob(T tag, Object info);
}
