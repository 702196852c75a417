/*
 * Represents a completed bank withdrawal, reusing all fields and decoding of
 * PaymentReceivedMessage. The two constructors set the operation type differently.
 */
package com.lanmeza.gnc.client;

import com.lanmeza.gnc.gpay.messages.ReferenceOpTypes;
import com.lanmeza.utils.data.AbstractStructuredBuffer;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

public class WithdrawCompletedMessage extends PaymentReceivedMessage
{
    /**
     * Takes referenceOp from the buffer's REFERENCE_OP byte, so it is not forced to BANK_WITHDRAW
     * here.
     */
    WithdrawCompletedMessage(AbstractStructuredBuffer message)
    {
        super(message);
    }

    public WithdrawCompletedMessage(String receiptNo, BigDecimal amount, Date timestamp, String accountName, String referenceNo)
    {
        // Fixes referenceOp to BANK_WITHDRAW, since callers of this constructor do not supply one.
        super(receiptNo, amount, timestamp, accountName, referenceNo, ReferenceOpTypes.BANK_WITHDRAW);
    }

    @Override
    public String toString()
    {
        // Unlike the parent's toString, the output leaves out referenceOp.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        return "[Withdraw Completed Message]: (receiptNo:" + receiptNo +
            ", amount: " + amount + ", timestamp: " + df.format(timestamp) +
            ", account: " + accountName + ", referenceNo: " + referenceNo + ')';
    }
}
