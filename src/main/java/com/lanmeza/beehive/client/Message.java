/*
 * One client message, either built here for sending or wrapping a received buffer, and also a Job
 * that enforces the reply timeout. send arms the timer when a callback is set. notifyCaller
 * delivers replies and either rearms the timer or stops waiting. handleJob reports TIMEOUT if the
 * message id is still registered in the client's response multiplexer.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.beehive.client.schemas.ClientMessageSchema;
import com.lanmeza.utils.Job;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.data.Schema;
import com.lanmeza.utils.data.StructuredBuffer;

import java.io.IOException;

public class Message extends Job implements IMessage {
	
	protected final HiveClient hiveClient;
	protected final AbstractStructuredBuffer message;
	protected final boolean receivedMessage;
	protected IMessageCallback callback;
	protected long timeout;
	
	/**
	 * Wraps a received buffer; it has no selector, and send refuses it.
	 */
	Message(HiveClient hiveClient, AbstractStructuredBuffer message) {
		super(null);
		this.hiveClient = hiveClient;
		this.message = message;
		receivedMessage = true;
	}
	
	/**
	 * Stamps the current time, addresses the payload and starts with the configured default
	 * timeout.
	 */
	Message(HiveClient hiveClient, String id, String toClientId, String toClientPortalId, AbstractStructuredBuffer buffer) {
		super(hiveClient.getSelector());
		this.hiveClient = hiveClient;
		message = new StructuredBuffer(this.hiveClient.schemaClientMessage).set(ClientMessageSchema.ID, id).set(ClientMessageSchema.TIMESTAMP, System.currentTimeMillis()).set(ClientMessageSchema.TO_ID, toClientId).set(ClientMessageSchema.TO_PORTAL_ID, toClientPortalId)
				.set(ClientMessageSchema.DATA, buffer);
		receivedMessage = false;
		timeout(0);
	}
	
	/**
	 * Zero or negative values fall back to the configuration default, so timeout(0) uses it and
	 * timeout(2000) waits 2000 ms.
	 */
	public Message timeout(long timeoutMs) {
		this.timeout = timeoutMs <= 0 ? hiveClient.conf.getMessageCallbackTimeout() : timeoutMs;
		return this;
	}
	
	public Message callback(IMessageCallback callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * Set the callback before sending, because the timer is armed only if one exists when send
	 * runs.
	 */
	public void send() throws IOException {
		if(receivedMessage)
			throw new IOException("This message cannot be sent since its a received message.");
		hiveClient.sendMessage(this);
		if(callback != null)
			this.doJobIn(timeout, true);		
	}
	
	HiveClient getHiveClient() {
		return hiveClient;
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
	
	public AbstractStructuredBuffer getMessage(Schema schema) {
		return message.getStructuredBuffer(ClientMessageSchema.DATA, schema);
	}
	
	@Override
	public String toString() {
		return message.toString();
	}

	public void confirm() throws IOException {
		this.hiveClient.sendMessageConfirmation(this);
	}
	
	/**
	 * The reply gets a fresh id from the client's counter, written as a decimal string.
	 */
	public ResponseMessage createResponseMessage(AbstractStructuredBuffer buffer) {
		String newId = "" + hiveClient.getNewMessageId();
		return new ResponseMessage(this, newId, buffer);
	}
	
	/**
	 * Stops the pending timer first; a true return rearms it with the same timeout, and false
	 * drops the registration.
	 */
	synchronized void notifyCaller(MessageType type, IMessage info) {
		if(callback != null) {
			terminateJob();
			if(callback.callback(type, info)) {
				this.doJobIn(timeout, true);
			} else
				hiveClient.messageResponseMultiplexer.remove(this.getId());
		}
	}
	
	public MessageInfo getMessageInfo() {
		return new MessageInfo(message);
	}

	/**
	 * Fires only if the message is still registered, and nulls the callback so a late reply finds
	 * nothing to notify.
	 */
	@Override
	protected synchronized void handleJob() {
		if(getRemainingTime() <= 0) {
			if(hiveClient.messageResponseMultiplexer.remove(this.getId()) != null) {
				callback.callback(MessageType.TIMEOUT, null);
				callback = null;
			}
		}
	}
	
}
