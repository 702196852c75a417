/*
 * Holds one incoming pay request as public string fields. InRequestActivity.ViewList fills them
 * and InRequestlistAdapter reads them. The constructor stores code as requester_user_id, name as
 * requester_user_name and des as description.
 */
package com.lanmeza.moh_elwaer.gpay;

import androidx.appcompat.app.AppCompatActivity;

public class InRequestList extends AppCompatActivity {

    public String request_id;
    public String request_time;
    public String amount;
    public String description;
    public String requester_user_id;
    public String requester_user_name;
    public String account_id;

    public InRequestList(String id , String time , String amount , String des , String code , String name , String account) {
        request_id = id;
        request_time = time;
        this.amount = amount;
        requester_user_id = code;
        requester_user_name = name;
        description = des;
        account_id = account;
    }
}
