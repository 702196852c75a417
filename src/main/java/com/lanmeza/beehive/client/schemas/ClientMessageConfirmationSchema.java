/*
 * Confirmation record carrying a message's id, timestamp and both addresses. Its indices match the
 * first six of ClientMessageSchema, so the same numbers read the same fields in either.
 */
package com.lanmeza.beehive.client.schemas;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class ClientMessageConfirmationSchema {
	
	public static final int ID = 0;
	public static final int TIMESTAMP = 1;
	public static final int TO_ID = 2;
	public static final int TO_PORTAL_ID = 3;
	public static final int FROM_ID = 4;
	public static final int FROM_PORTAL_ID = 5;
	
	/**
	 * Field order must match the constants above.
	 */
	public static final Schema schema = new Schema(
			new Field("ID", DataType.STRING),
			new Field("TIMESTAMP", DataType.LONG),
			new Field("TO_ID", DataType.STRING),
			new Field("TO_PORTAL_ID", DataType.STRING),
			new Field("FROM_ID", DataType.STRING),
			new Field("FROM_PORTAL_ID", DataType.STRING)
	);
	
}
