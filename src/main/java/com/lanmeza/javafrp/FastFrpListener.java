package com.lanmeza.javafrp;

/**
 * The listener for {@link FastFrp}.
 * 
 * @param <F> The specific {@link FastFrp} which notified this listener.
 * @param <E> The enum which specifies the type of an event which happened.
 */
public interface FastFrpListener<F extends FastFrp<F, E>, E extends Enum<E>> {
	
	/**
	 * This method is called whenever the {@link FastFrp} fires an error
	 * event. Events of that type indicate that something unexpected happened.
	 * 
	 * @param frp The {@link FastFrp} fired the error event.
	 * @param message The message which describes the error.
	 * @param t The throwable which caused the error. (May be null.)
	 */
	public void error(F frp, String message, Throwable t);
	
	/**
	 * This method is called whenever the {@link FastFrp} fires a log event.
	 * Log events are usually used for simple information describing the
	 * events that happened.
	 * 
	 * @param frp The {@link FastFrp} fired the log event.
	 * @param type The type of log, indicating whether it is more informative or a
	 *             warning for something weird that happened.
	 * @param message The message which describes the situation further.
	 */
	public void log(F frp, LogType type, String message);
	
	/**
	 * This method is called whenever the {@link FastFrp} has something to
	 * fire-notify. To determine what this notification actually provides as an
	 * information, please check the specific class.
	 * 
	 * @param frp The {@link FastFrp} which fired this event.
	 * @param value The type of event that was published.
	 * @param data The data supplied by the {@link FastFrp} along with the event.
	 */
	public void on(F frp, E value, Object data);
}
