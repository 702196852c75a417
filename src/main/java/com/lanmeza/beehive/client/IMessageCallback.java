/*
 * Returning true keeps waiting with the timeout restarted; false ends waiting.
 */
package com.lanmeza.beehive.client;

@FunctionalInterface
public interface IMessageCallback {
	boolean callback(MessageType type, IMessage info);
}
