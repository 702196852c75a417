package com.lanmeza.javafrp;

@FunctionalInterface
public interface ITemporaryObserver<T> {
	/**
	 * Executes the <code>next</code> function on the given value.
	 * 
	 * @param t The value to be handled.
	 * @return Returns true if this function was executed and has to be
	 *         unregistered at the return of <code>fire</code> before any other
	 *         observers are executed.
	 */
	public boolean fire(T t);
}
