/*
 * Layout of every client message: id, timestamp, recipient and sender addresses, the id a reply
 * answers, a confirmation flag, and the nested payload. Message, MessageInfo and ResponseMessage
 * read fields by these indices, so each must equal its field's position below.
 */
package com.lanmeza.beehive.client.schemas;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class ClientMessageSchema {
	
	public static final int ID = 0;
	public static final int TIMESTAMP = 1;
	public static final int TO_ID = 2;
	public static final int TO_PORTAL_ID = 3;
	public static final int FROM_ID = 4;
	public static final int FROM_PORTAL_ID = 5;
	public static final int RESPONSE_FOR_ID = 6;
	public static final int IS_CONFIRMATION = 7;
	/**
	 * Read with the caller's schema in Message.getMessage.
	 */
	public static final int DATA = 8;
	
	public static final Schema schema = new Schema(
			new Field("ID", DataType.STRING),
			new Field("TIMESTAMP", DataType.LONG),
			new Field("TO_ID", DataType.STRING),
			new Field("TO_PORTAL_ID", DataType.STRING),
			new Field("FROM_ID", DataType.STRING),
			new Field("FROM_PORTAL_ID", DataType.STRING),
			new Field("RESPONSE_FOR_ID", DataType.STRING),
			new Field("IS_CONFIRMATION", DataType.BOOLEAN),
			new Field("DATA", DataType.STRUCTURED_BUFFER)
	);
	
}
