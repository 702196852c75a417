/*
 * Turns a list of StatementList items into ListView rows showing short description, date, balance
 * and amount. It keeps the list it was given rather than a copy. Each row is inflated fresh on
 * every getView call and filled from the item at that position, with money values printed to three
 * decimals followed by the currency string.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StatementlistAdapter extends BaseAdapter {
    private Context con;
    private LayoutInflater itemInflater;
    private ArrayList<StatementList> listItems = new ArrayList<StatementList>();

    public StatementlistAdapter(Context context, ArrayList<StatementList> items) {
        listItems = items;
        con = context;
    }


    //number items in the list
    public int getCount() {
        return listItems.size();

    }

    //return item in that position
    public StatementList getItem(int position) {
        return listItems.get(position);

    }

    //return the id of row
    public long getItemId(int position) {
        return position;
    }

    public void setPostion(int position){

    }

    //view one statement row
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Three decimals with a leading zero: "-2.5" prints as "-2.500".
        DecimalFormat df = new DecimalFormat("0.000");

        itemInflater = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on each call instead of reusing convertView, so no state from an
        // earlier row carries over.
        View view = itemInflater.inflate(R.layout.statement_list, null);


        //set description
        TextView description = view.findViewById(R.id.descriptiontext);
        description.setText(listItems.get(position).description_short);




        //set balance
        TextView balance = view.findViewById(R.id.balancetext3);
        // balance must parse as a double, otherwise this throws NumberFormatException.
        balance.setText(df.format(Double.parseDouble(listItems.get(position).balance))+" "+con.getString(R.string.money));

        //set datetime
        TextView datetime = view.findViewById(R.id.datetimetext);
        datetime.setText(listItems.get(position).datetime);


        //set amount
        TextView amount = view.findViewById(R.id.amounttext3);
        amount.setText(df.format(Double.parseDouble(listItems.get(position).amount))+" "+con.getString(R.string.money));
       // Only positive amounts turn green; zero and negative amounts keep the layout's default
       // colour.
       if (Double.parseDouble(listItems.get(position).amount) > 0){
           amount.setTextColor(Color.parseColor("#008813"));

       }




        return view;
    }
}
