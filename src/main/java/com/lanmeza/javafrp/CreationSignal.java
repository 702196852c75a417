/*
 * Wraps a single Frp reference and, unlike AbstractSignal, holds no observer.
 */
package com.lanmeza.javafrp;

public class CreationSignal<F extends Frp> {
	public final F frp;

	public CreationSignal(F frp) {
		this.frp = frp;
	}

}
