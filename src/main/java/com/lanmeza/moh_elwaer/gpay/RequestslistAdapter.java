/*
 * Adapts the activity's list of RecentRequestsList items to a ListView. It inflates a new row for
 * each position, fills in the description, formatted amount, date and paid label, and colours paid
 * rows green. Tapping a row opens QRViewActivity with the request's id, amount and paid flag, and
 * finishes the host activity.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RequestslistAdapter extends BaseAdapter{
	private LayoutInflater itemInflater;
	/**
	 * The constructor replaces this with the caller's list, so the adapter sees the same list the
	 * activity refills.
	 */
	private ArrayList<RecentRequestsList> listItems = new ArrayList<RecentRequestsList>();
	private Activity activity;
	private Context con;

	public RequestslistAdapter(Context mainContext, ArrayList<RecentRequestsList> mainlistItems){
		listItems = mainlistItems;
		con = mainContext;
		// The context must be an Activity, or this cast throws ClassCastException. openProfile
		// needs it so it can finish the host.
		activity= (Activity) mainContext;
	}
	

	public int getCount() {
		return listItems.size();
	}

	@Override
	public RecentRequestsList getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids follow list order rather than request ids.
		return position;
	}

	@SuppressLint({"InflateParams", "SetTextI18n"})
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		itemInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused.
		View view = itemInflater.inflate(R.layout.recent_requests_list, null);

      	final TextView description = (TextView) view.findViewById(R.id.descriptiontextReq);
        description.setText(listItems.get(position).description);

		final TextView amount = (TextView) view.findViewById(R.id.amounttext3Req);
      // amount must parse as a double, or NumberFormatException is thrown. "0.000" always gives
      // three decimals: "12.5" becomes "12.500" and "0.25" becomes "0.250".
      amount.setText(new DecimalFormat("0.000").format(Double.parseDouble(listItems.get(position).amount)) + " " + con.getString(R.string.money) );

		final TextView req_date = (TextView) view.findViewById(R.id.datetimetextReq);
		req_date.setText(listItems.get(position).reqDate);

		final TextView statuse = (TextView) view.findViewById(R.id.paytext3Req);
		statuse.setText(listItems.get(position).payValue);

		// is_payed holds the row's boolean as text, so only the exact string "true" marks the row
		// as paid.
		if (listItems.get(position).is_payed.equals("true")) {
			statuse.setTextColor(Color.parseColor("#008813"));
			amount.setTextColor(Color.parseColor("#008813"));
		}

		LinearLayout only_button_Req= (LinearLayout) view.findViewById(R.id.requestlayout);
		only_button_Req.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// position is final so the listener can read it. The flag is recomputed from
				// is_payed when the row is tapped.
				openProfile(listItems.get(position).request_id,
						listItems.get(position).amount,
						listItems.get(position).is_payed.equals("true"));
			}
		});

		return view;
	}

	
	/**
	 * Passes the paid flag as the int 1 or 0 under "payed", starts QRViewActivity, then finishes
	 * the host activity.
	 */
	private void openProfile(String rid, String amount, boolean isPayed ) {
		Bundle mainbundle = new Bundle();
		mainbundle.putString("request_id", rid);		
		mainbundle.putString("amount", amount);
		if (isPayed)
			mainbundle.putInt("payed", 1);
		else
			mainbundle.putInt("payed", 0);		
		Intent intent = new Intent(con, QRViewActivity.class);
		intent.putExtras(mainbundle);
		con.startActivity(intent);
		activity.finish();
	}
}
