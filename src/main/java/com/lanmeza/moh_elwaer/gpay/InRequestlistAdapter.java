/*
 * Binds InRequestList items to rows built from the in_requests_list layout. Each row shows the
 * requester, the amount and the date. Tapping a row opens PaymentToActivity with that request's
 * fields.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InRequestlistAdapter extends BaseAdapter {

    private ArrayList<InRequestList> listItems = new ArrayList<InRequestList>();
    private LayoutInflater itemInflater;
    private Context con;

    public InRequestlistAdapter(Context context, ArrayList<InRequestList> items) {
        // The caller's list is kept by reference, so clearing or refilling it in InRequestActivity
        // changes what this adapter returns.
        listItems = items;
        con = context;

    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public InRequestList getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(final int position, View theConvertView, ViewGroup parent) {

        itemInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row view is inflated on every call. theConvertView is not reused.
        View itemView = itemInflater.inflate(R.layout.in_requests_list, null);
        TextView id;
        TextView Name;
        TextView Amount;
        TextView date;
        date = itemView.findViewById(R.id.inReqdatetimetext);
        id = itemView.findViewById(R.id.inRequserIDtext);
        Amount = itemView.findViewById(R.id.inReqamounttext3);
        Name = itemView.findViewById(R.id.inRequsernametext);
        // This field holds the requester's username, because ViewList passes it as the code
        // argument.
        id.setText(listItems.get(position).requester_user_id);
        // amount must parse as a double or this row throws. "0.000" always gives three decimals
        // and keeps a zero integer part: 12.5 becomes "12.500" and 0.5 becomes "0.500".
        double amount = Double.parseDouble(listItems.get(position).amount);
        DecimalFormat df = new DecimalFormat("0.000");
        Amount.setText(df.format(amount) + " " + con.getString(R.string.money));
        date.setText(listItems.get(position).request_time);
        Name.setText(listItems.get(position).requester_user_name);

        LinearLayout profile = itemView.findViewById(R.id.InRequestlayout);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is final, so each row's listener uses the item at its own position when
                // tapped.
                openProfile(listItems.get(position).requester_user_id, listItems.get(position).requester_user_name, listItems.get(position).description, listItems.get(position).amount, listItems.get(position).request_id, listItems.get(position).account_id);
            }
        });
        return itemView;
    }

    private void openProfile(String user_id, String user_name, String des, String amount, String request_id, String account_id) {


        final Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        bundle.putString("des", des);
        // The raw amount string is passed on, not the three-decimal text shown in the row.
        bundle.putString("amount", amount);
        // Flag "0" marks a request opened from this list. HomeActivity passes "1" for a scanned
        // request.
        bundle.putString("flag", "0");
        bundle.putString("account_id", account_id);
        bundle.putString("request_id", request_id);

        Intent intent = new Intent(con, PaymentToActivity.class);
        intent.putExtras(bundle);
        con.startActivity(intent);
    }
}
