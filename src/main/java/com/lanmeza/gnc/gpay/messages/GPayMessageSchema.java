/*
 * Lays out the outer envelope of every message: an int code, then a nested buffer. The schema used
 * to read that nested buffer is chosen from the code.
 */
package com.lanmeza.gnc.gpay.messages;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class GPayMessageSchema
{
    public static final int CODE = 0;
    public static final int MESSAGE = 1;

    public static final Schema schema = new Schema
    (
        new Field("CODE", DataType.INT),
        new Field("MESSAGE", DataType.STRUCTURED_BUFFER)
    );
}
