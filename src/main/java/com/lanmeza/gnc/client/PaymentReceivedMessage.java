/*
 * Holds one decoded transaction: receipt number, amount, time, account, reference number and
 * operation type. It is the base class for the deposit and withdraw messages, which share its
 * fields and buffer decoding.
 */
package com.lanmeza.gnc.client;

import com.lanmeza.gnc.gpay.messages.ReferenceOpTypes;
import com.lanmeza.gnc.gpay.messages.TransactionMessageSchema;
import com.lanmeza.utils.data.AbstractStructuredBuffer;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

public class PaymentReceivedMessage
{
    public final String receiptNo;
    public final BigDecimal amount;
    public final Date timestamp;
    public final String accountName;
    public final String referenceNo;
    public final ReferenceOpTypes referenceOp;

    /**
     * Reads each field at its TransactionMessageSchema index, so the buffer must be laid out by
     * that schema. The REFERENCE_OP byte goes through ReferenceOpTypes.getTypeForCode. A code
     * outside 1 to 5 leaves referenceOp null.
     */
    PaymentReceivedMessage(AbstractStructuredBuffer message)
    {
        this.amount = message.getDecimal(TransactionMessageSchema.AMOUNT);
        this.receiptNo = message.getString(TransactionMessageSchema.RECEIPT_NO);
        this.timestamp = new Date(message.getTimestamp(TransactionMessageSchema.TIMESTAMP));
        this.accountName = message.getString(TransactionMessageSchema.ACCOUNT_NAME);
        this.referenceNo = message.getString(TransactionMessageSchema.REFERENCE_NO);
        this.referenceOp = ReferenceOpTypes.getTypeForCode(message.getByte(TransactionMessageSchema.REFERENCE_OP));
    }

    /**
     * Builds a message from values the caller already has. The referenceNumber parameter is stored
     * as referenceNo.
     */
    public PaymentReceivedMessage(String receiptNo, BigDecimal amount, Date timestamp, String accountName, String referenceNumber, ReferenceOpTypes referenceOp) {
        this.receiptNo = receiptNo;
        this.amount = amount;
        this.timestamp = timestamp;
        this.accountName = accountName;
        this.referenceNo = referenceNumber;
        this.referenceOp = referenceOp;
    }

    @Override
    public String toString()
    {
        // This is the only toString in the message hierarchy that prints referenceOp.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        return "[Payment Received Message]: (receiptNo:" + receiptNo +
            ", amount: " + amount + ", timestamp: " + df.format(timestamp) +
            ", account: " + accountName + ", referenceNo: " + referenceNo +
            ", referenceOp: " + referenceOp + ')';
    }
}
