/*
 * A message that either arrived as a reply or is being sent as one, linked to the message it
 * answers through RESPONSE_FOR_ID.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.beehive.client.schemas.ClientMessageSchema;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.StructuredBuffer;

import java.io.IOException;

public class ResponseMessage extends Message {
	
	private final Message originalMessage;

	/**
	 * For a received reply; the kept original lets respond reuse its callback and timeout.
	 */
	ResponseMessage(Message originalMessage, HiveClient client, AbstractStructuredBuffer buffer) {
		super(client, buffer);
		this.originalMessage = originalMessage;
	}
	
	/**
	 * Addresses the reply to the original's sender and portal; the cast holds because the sending
	 * constructor builds a StructuredBuffer.
	 */
	ResponseMessage(Message message, String id, AbstractStructuredBuffer buffer) {
		super(message.getHiveClient(), id, message.getFromClientId(), message.getFromClientPortalId(), buffer);
		((StructuredBuffer) this.message).set(ClientMessageSchema.RESPONSE_FOR_ID, message.getId());
		originalMessage = null;
	}

	public boolean isResponse() {
		return !message.isNull(ClientMessageSchema.RESPONSE_FOR_ID);
	}
	
	/**
	 * A missing flag reads as false.
	 */
	public boolean isConfirmation() {
		return message.getBoolean(ClientMessageSchema.IS_CONFIRMATION, false);
	}
	
	public String getResponseForId() {
		return message.getString(ClientMessageSchema.RESPONSE_FOR_ID);
	}
	
	/**
	 * When the original is known, the follow-up inherits its callback and timeout, so further
	 * replies reach the same callback; returns the new id.
	 */
	public String respond(AbstractStructuredBuffer buffer) throws IOException {
		ResponseMessage message = this.createResponseMessage(buffer);
		if(originalMessage != null) {
			message.callback(originalMessage.callback);
			message.timeout(originalMessage.timeout);
		}
		message.send();
		return message.getId();
	}
	
}
