package com.lanmeza.javafrp;

/**
 * Type of callbacks added through Signal.complete; they run after every 'on' handler of that
 * event.
 */
@FunctionalInterface
public interface IObserverNoParams {
	
	/**
	 * Executes the <code>next</code> function.
	 */
	public void fire();
}
