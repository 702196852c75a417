/*
 * Holds one payment request as public string fields. ViewList fills them once from a response row,
 * and RequestslistAdapter reads them.
 */
package com.lanmeza.moh_elwaer.gpay;

import androidx.appcompat.app.AppCompatActivity;

public class RecentRequestsList extends AppCompatActivity {
	public String description;
	public String amount;
	public String request_id;
	public String pay_time;
	public String requester_user_no;
	public String is_payed;
	public String payValue;
	public String request_time;
	public String reqDate;
	
	/**
	 * The parameter order matches the row indexes in ViewList. The last two parameters take the
	 * localized paid label and the formatted date.
	 */
	public RecentRequestsList(String _request_id, String _request_time, String _amount,
							 String _description, String _is_payed, String _pay_time,
                             String _requester_user_no, String _payValue, String _reqDate){
		
		request_id = _request_id;
		request_time = _request_time;
		amount  = _amount;
		pay_time= _pay_time;
		requester_user_no = _requester_user_no;
        description = _description;
		is_payed = _is_payed;
        payValue = _payValue;
        reqDate = _reqDate;
	}
}
