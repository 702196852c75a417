/*
 * Client identity record of id and portal id; each constant is its field's position in the schema.
 */
package com.lanmeza.beehive.client.schemas;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class ClientInfoSchema {
	
	public static final int ID = 0;
	public static final int PORTAL_ID = 1;
	
	public static final Schema schema = new Schema(
			new Field("ID", DataType.STRING),
			new Field("PORTAL_ID", DataType.STRING)
	);

}
