/*
 * Frp's constructor calls this with the new object, before subclass constructors finish.
 */
package com.lanmeza.javafrp;

@FunctionalInterface
public interface IFrpObserverRegisterer<F extends Frp> {
	public void register(F frp);
}
