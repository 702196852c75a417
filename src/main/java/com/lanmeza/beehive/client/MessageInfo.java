/*
 * Read-only view of a message buffer that reads each field by its ClientMessageSchema index.
 * Message.getMessageInfo wraps its own buffer in one, so both read the same data rather than a
 * copy.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.beehive.client.schemas.ClientMessageSchema;
import com.lanmeza.utils.data.AbstractStructuredBuffer;

public class MessageInfo implements IMessage {
	
	protected final AbstractStructuredBuffer message;
	
	MessageInfo(AbstractStructuredBuffer message) {
		this.message = message;
	}
	
	@Override
	public String getId() {
		return message.getString(ClientMessageSchema.ID);
	}

	@Override
	public long getTimestamp() {
		return message.getLong(ClientMessageSchema.TIMESTAMP);
	}

	@Override
	public String getToClientId() {
		return message.getString(ClientMessageSchema.TO_ID);
	}

	@Override
	public String getToClientPortalId() {
		return message.getString(ClientMessageSchema.TO_PORTAL_ID);
	}

	@Override
	public String getFromClientId() {
		return message.getString(ClientMessageSchema.FROM_ID);
	}
	
	@Override
	public String getFromClientPortalId() {
		return message.getString(ClientMessageSchema.FROM_PORTAL_ID);
	}

	/**
	 * Prints the wrapped buffer, as Message.toString does.
	 */
	@Override
	public String toString() {
		return message.toString();
	}

}
