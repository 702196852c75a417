/*
 * Lays out a device message as a type byte followed by string content. The type byte is one of the
 * values in MessageTypes. The index constants follow the order of the Field entries.
 */
package com.lanmeza.gnc.gpay.messages;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class MobileDeviceMessage
{
    public static final int TYPE = 0;
    public static final int CONTENT = 1;

    public static final Schema schema = new Schema
    (
        new Field("TYPE", DataType.BYTE),
        new Field("CONTENT", DataType.STRING)
    );

    public static class MessageTypes
    {
        public static final byte SMS = 1;
        public static final byte USSD = 2;
    }
}
