package com.lanmeza.javafrp;

/**
 * Generates a {@link LogSignal}.
 */
@FunctionalInterface
public interface ILogSignalGenerator<F extends Frp> {
	/**
	 * Returns the generated log signal.
	 */
	public LogSignal<F> getSignal();
}
