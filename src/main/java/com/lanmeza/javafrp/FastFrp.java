package com.lanmeza.javafrp;

/**
 * A lightweight event firing class which notifies a single
 * {@link FastFrpListener} about events of type &lt;E&gt;, errors and logs.
 * If no listener is set, fired events are discarded.
 * 
 * @param <F> The specific class.
 * @param <E> The type of enum which specifies the event types.
 */
public class FastFrp<F extends FastFrp<F, E>, E extends Enum<E>> {

	/**
	 * May be null; every fire method then returns without doing anything.
	 */
	private FastFrpListener<F, E> listener;
	
	public FastFrp(FastFrpListener<F, E> listener) {
		this.listener = listener;
	}
	
	public void setListener(FastFrpListener<F, E> listener) {
		this.listener = listener;
	}
	
	public FastFrpListener<F, E> getListener() {
		return listener;
	}
	
	/**
	 * Fires an error event with the given message onto the listener. You may
	 * fire such events whenever an unexpected situation occurs.
	 * 
	 * @param message The message which describes the error.
	 * @param t A throwable which will be the parent exception of the
	 *          stack trace that shall be printed to the user.
	 */
	protected void fireErrorEvent(String message, Throwable t) {		
		// Copied to a local so that a concurrent setListener(null) cannot clear it between the
		// null check and the call.
		FastFrpListener<F, E> listener = this.listener;
		// The raw cast lets this be passed as F; this only holds if each subclass names itself as
		// F.
		if(listener != null) ((FastFrpListener) listener).error(this, message, t);
	}
	
	/**
	 * Fires an event with the given event type (the enum) and data onto the
	 * listener. You may fire such events whenever you would like to trigger
	 * an event of type value.
	 * 
	 * @param value The value of type &lt;E&gt; which indicates what event happened.
	 * @param data The data that shall possibly be supplied along with the event.
	 */
	protected void fireEvent(E value, Object data) {
		FastFrpListener<F, E> listener = this.listener;
		// Same local copy and raw cast as in fireErrorEvent; data may be null.
		if(listener != null) ((FastFrpListener) listener).on(this, value, data);
	}
	
	/**
	 * Fires an event with the given event type (the enum) and no data onto the
	 * listener. You may fire such events whenever you would like to trigger
	 * an event of type value.
	 * 
	 * @param value The value of type &lt;E&gt; which indicates what event happened.
	 */
	protected final void fireEvent(E value) {
		fireEvent(value, null);
	}

	/**
	 * Fires a log event with the given message and log type onto the listener.
	 * You may fire such events to provide simple information about a minor
	 * event.
	 * 
	 * @param type The type of log to be used for this log.
	 * @param message The message which describes this log.
	 */
	protected void fireLogEvent(LogType type, String message) {		
		FastFrpListener<F, E> listener = this.listener;
		// Log events skip the listener's error and on methods entirely.
		if(listener != null) ((FastFrpListener) listener).log(this, type, message);
	}
}
