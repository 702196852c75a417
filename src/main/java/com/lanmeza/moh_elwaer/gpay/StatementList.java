/*
 * One statement row held as strings, built from a response row in StatementActivity.ViewList and
 * displayed by StatementlistAdapter.
 */
package com.lanmeza.moh_elwaer.gpay;

public class StatementList {
    public String amount;
    public String datetime;
    public String balance;
    public String acc_id;
    public String timestamp;
    public String description_short;
    public String description;

    public StatementList(String acc_id, String timestamp,String datetime, String description, String amount,String balance) {
        this.acc_id = acc_id;
        this.datetime = datetime;
        this.balance = balance;
        this.timestamp = timestamp;
        this.amount = amount;
        this.description = description;
        if(description !=""){
            // Keeps the text before the first '-', so "Fee-Card" becomes "Fee"; without a '-' the
            // whole description is kept.
            this.description_short = description.split("-")[0];
        }

    }
}
