/*
 * Enum of transaction operation kinds, each paired with the byte code that appears in the
 * REFERENCE_OP field. Decoding maps that byte back to a constant.
 */
package com.lanmeza.gnc.gpay.messages;

public enum ReferenceOpTypes
{
    DIRECT_TRANSFER((byte)1),
    PAYMENT_REQUEST((byte)2),
    BANK_DEPOSIT((byte)3),
    BANK_WITHDRAW((byte)4),
    TRANSACTION_FEE((byte)5);

    public final byte code;

    ReferenceOpTypes(byte code)
    {
        this.code = code;
    }

    /**
     * Uses a switch rather than the code field, so a new constant also needs its own case here.
     * For example, 4 returns BANK_WITHDRAW. Any other value, such as 0 or 6, returns null.
     */
    public static ReferenceOpTypes getTypeForCode(byte code)
    {
        switch (code)
        {
            case 1:
                return DIRECT_TRANSFER;

            case 2:
                return PAYMENT_REQUEST;

            case 3:
                return BANK_DEPOSIT;

            case 4:
                return BANK_WITHDRAW;

            case 5:
                return TRANSACTION_FEE;

            default:
                return null;
        }
    }
}
