/*
 * Connect record holding a client id string and a nested info buffer; each constant is its field's
 * position in the schema.
 */
package com.lanmeza.beehive.client.schemas;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class ClientConnectSchema {
	
	public static final int ID = 0;
	public static final int INFO = 1;
	
	public static final Schema schema = new Schema(
			new Field("ID", DataType.STRING),
			new Field("INFO", DataType.STRUCTURED_BUFFER)
	);

}
