/*
 * Read-only identity and addressing of a message, sender and recipient.
 */
package com.lanmeza.beehive.client;

public interface IMessage {
	String getFromClientId();
	String getFromClientPortalId();
	String getId();
	long getTimestamp();
	String getToClientId();
	String getToClientPortalId();
}
