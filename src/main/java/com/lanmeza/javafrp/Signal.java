package com.lanmeza.javafrp;

import java.util.ArrayList;

/**
 * A {@link Signal} represents some data that is fired from a specific {@link Frp}
 * onto its {@link FrpObserver}s in {@link Frp#fireEvent(Enum, Object)}.
 * Observers may register callables through {@link #complete(IObserverNoParams)}
 * which are executed after all 'on' observers have been notified.
 */
public class Signal<F extends Frp, T> extends AbstractSignal<F> {
	
	/**
	 * Null until the first complete() call; Frp.fireEvent skips the complete step while it is
	 * null.
	 */
	ArrayList<IObserverNoParams> completeObserver;
	/**
	 * The data which is transmitted along with the fire of this signal.
	 */
	public final T data;

	public Signal(F frp) {
		this(frp, null);
	}
	
	public Signal(F frp, T data) {
		super(frp);
		this.data = data;
	}
	
	/**
	 * Adds a {@link IObserverNoParams} which is fired after all 'on' observers
	 * of the firing {@link Frp} have been notified.
	 */
	public void complete(IObserverNoParams observer) {
		// Created lazily. Frp.fireEvent runs callbacks in the order added, and each callback's
		// exception becomes an error event.
		if(this.completeObserver == null) this.completeObserver = new ArrayList<>(1);
		this.completeObserver.add(observer);
	}
	
}
