package com.lanmeza.javafrp;

/**
 * A functional interface that can be used for observers,
 * have them receive a certain signal.
 * 
 * @param <T> Type of the observed thing that shall be handled.
 */
@FunctionalInterface
public interface IObserver<T> {
	/**
	 * Executes the <code>next</code> function on the given value.
	 * 
	 * @param t The value to be handled.
	 */
	public void fire(T t);
}
