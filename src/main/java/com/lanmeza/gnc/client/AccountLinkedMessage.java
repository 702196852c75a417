/*
 * Holds the details of an account-linked notification: when it happened, the account name and the
 * bank name. It is built either by reading a decoded message buffer laid out by
 * AccountLinkedMessageSchema, or directly from the three values.
 */
package com.lanmeza.gnc.client;

import com.lanmeza.gnc.gpay.messages.AccountLinkedMessageSchema;
import com.lanmeza.utils.data.AbstractStructuredBuffer;

import java.text.DateFormat;
import java.util.Date;

public class AccountLinkedMessage
{
    public final Date timestamp;
    public final String accountName;
    public final String bankName;

    /**
     * Package-private so that only the client in this package builds it from a received buffer.
     * Each field is read at its index constant from AccountLinkedMessageSchema, so the buffer must
     * follow that schema.
     */
    AccountLinkedMessage(AbstractStructuredBuffer message)
    {
        timestamp = new Date(message.getTimestamp(AccountLinkedMessageSchema.TIMESTAMP));
        accountName = message.getString(AccountLinkedMessageSchema.ACCOUNT_NAME);
        bankName = message.getString(AccountLinkedMessageSchema.BANK_NAME);
    }

    public AccountLinkedMessage(Date timestamp, String accountName, String bankName)
    {
        this.timestamp = timestamp;
        this.accountName = accountName;
        this.bankName = bankName;
    }

    @Override
    public String toString()
    {
        // A new formatter is created on each call (short date style, medium time style, default
        // locale), so no formatter is shared between calls; toString needs a non-null timestamp.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        return "[Account Linked Message]: (timestamp: " + df.format(timestamp) +
            ", account: " + accountName + ", bank: " + bankName + ')';
    }
}
