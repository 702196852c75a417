/*
 * Integer codes carried in the envelope's CODE field. GPayGncClient.processMessage switches on
 * these codes to choose the nested schema and the event to fire.
 */
package com.lanmeza.gnc.gpay.messages;

public class GPayMessageCodes
{
    public static final int PAYMENT_RECEIVED = 1;
    public static final int PAYMENT_SENT = 2;
    public static final int DEPOSIT = 3;
    public static final int WITHDRAW = 4;
    public static final int ACCOUNT_LINKED = 5;
}
