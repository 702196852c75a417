/*
 * Log signal with a type and message, rendered like "[WARNING]: low".
 */
package com.lanmeza.javafrp;

public class LogSignal<F extends Frp> extends AbstractSignal<F> {
	
	public final String message;
	public final LogType type;
	
	public LogSignal(F frp, LogType type, String msg) {
		super(frp);
		this.message = msg;
		this.type = type;
	}
	
	@Override
	public String toString() {		
		return LogSignal.toString(this.type, this.message);
	}
	
	/**
	 * The type must not be null, since name() is called on it.
	 */
	public static String toString(LogType type, String msg) {
		return "[" + type.name() + "]: " + msg;
	}
	
}
