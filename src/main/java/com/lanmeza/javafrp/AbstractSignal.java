/*
 * Base for signals, holding the firing Frp and, only during a callback, the notifying observer.
 */
package com.lanmeza.javafrp;

public class AbstractSignal<F extends Frp> {
	public final F frp;
	
	FrpObserver thisObserver;
	
	public AbstractSignal(F frp) {
		this.frp = frp;
	}
	
	public FrpObserver thisObserver() {
		return this.thisObserver;
	}
}
