/*
 * Abstract sink with two calls: plain info text, and error text with an optional cause.
 */
package com.lanmeza.log;

/**
 * Receives log messages; subclasses decide where they go.
 */
public abstract class AbstractLoger {

	public abstract void addInfo(String message);

	/**
	 * @param e The cause, possibly null.
	 */
	public abstract void addError(String message, Throwable e);
}
