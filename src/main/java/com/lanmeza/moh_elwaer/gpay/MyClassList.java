/*
 * Holds one bank account row for MyAdapter and derives a short id from the full account id.
 */
package com.lanmeza.moh_elwaer.gpay;

public class MyClassList {

    public String balance, acc_id_short, acc_id, acc_type;
    public boolean flag;

    // Constructor
    public MyClassList(String acc_id, String acc_type, String balance, boolean flag) {

        this.acc_id = acc_id;
        this.acc_type = acc_type;
        this.balance = balance;
        this.flag = flag;

        // The short id is the second-to-last dash-separated part, e.g. "12-345-67" gives "345". A
        // non-empty id needs at least one dash, and an empty id leaves acc_id_short null.
        if(!"".equals(acc_id)) {
            String[] parts = acc_id.split("-");
            this.acc_id_short = parts[parts.length-2];
        }
    }

}
