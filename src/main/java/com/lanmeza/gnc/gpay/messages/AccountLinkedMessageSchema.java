/*
 * Lays out the nested buffer of an account-linked message. Each index constant matches the
 * position of its Field, for example BANK_NAME = 2 is the third entry. Both must change together.
 */
package com.lanmeza.gnc.gpay.messages;

import com.lanmeza.utils.data.DataType;
import com.lanmeza.utils.data.Field;
import com.lanmeza.utils.data.Schema;

public class AccountLinkedMessageSchema
{
    public static final int TIMESTAMP = 0;
    public static final int ACCOUNT_NAME = 1;
    public static final int BANK_NAME = 2;

    public static final Schema schema = new Schema
    (
        new Field("TIMESTAMP", DataType.TIMESTAMP),
        new Field("ACCOUNT_NAME", DataType.STRING),
        new Field("BANK_NAME", DataType.STRING)
    );
}
