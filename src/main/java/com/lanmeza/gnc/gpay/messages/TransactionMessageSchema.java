/*
 * Lays out the nested buffer shared by payment, deposit and withdraw messages. Each index constant
 * matches the position of its Field, for example REFERENCE_OP = 5 is the sixth entry. The
 * REFERENCE_OP byte is decoded with ReferenceOpTypes.getTypeForCode. Reordering fields means
 * updating the constants as well.
 */
package com.lanmeza.gnc.gpay.messages;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class TransactionMessageSchema
{
    public static final int RECEIPT_NO = 0;
    public static final int AMOUNT = 1;
    public static final int TIMESTAMP = 2;
    public static final int ACCOUNT_NAME = 3;
    public static final int REFERENCE_NO = 4;
    public static final int REFERENCE_OP = 5;

    public static final Schema schema = new Schema
    (
        new Field("RECEIPT_NO", DataType.STRING),
        new Field("AMOUNT", DataType.DECIMAL),
        new Field("TIMESTAMP", DataType.TIMESTAMP),
        new Field("ACCOUNT_NAME", DataType.STRING),
        new Field("REFERENCE_NO", DataType.STRING),
        new Field("REFERENCE_OP", DataType.BYTE)
    );
}
