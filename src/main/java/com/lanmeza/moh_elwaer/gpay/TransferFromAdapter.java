/*
 * Shows the user's accounts, each with a checkbox, and keeps a single selection. A click on either
 * the row frame or its checkbox unchecks the box of every row currently on screen, clears the flag
 * of every item in the list, then checks this row's box and sets its item's flag. The item flag is
 * what TransferFromActivity reads; the checkboxes only show it. Rows are inflated fresh on each
 * getView call, so a row's checkbox starts from the layout's default state and is not set from the
 * item's flag.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TransferFromAdapter extends BaseAdapter {
    private Context con;
    private LayoutInflater itemInflater;
    private ArrayList<MyClassList> listItems = new ArrayList<MyClassList>();

    public TransferFromAdapter(Context context, ArrayList<MyClassList> items) {
        listItems = items;
        con = context;
    }


    //number items in the list
    public int getCount() {
        return listItems.size();

    }

    //return item in that position
    public MyClassList getItem(int position) {
        return listItems.get(position);

    }

    //return the id of row
    public long getItemId(int position) {
        return position;
    }


    //view one account row with its check box
    public View getView(final int position, View convertView, final ViewGroup parent) {

        itemInflater = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = itemInflater.inflate(R.layout.transfer_from_list, null);


        //get text views
        TextView title = view.findViewById(R.id.spinnerText);
        TextView balance = view.findViewById(R.id.spinnerText2);

        //set text
        title.setText(listItems.get(position).acc_type + " ... " + listItems.get(position).acc_id_short);
        DecimalFormat df = new DecimalFormat( "0.000" );
        // Balance must parse as a double; it prints with three decimals, so 12 shows as "12.000".
        balance.setText(df.format(Double.parseDouble(listItems.get(position).balance)) + " " + con.getString(R.string.money));


        final CheckBox item = (CheckBox) view.findViewById(R.id.item_text);


        // The row frame and the checkbox get the same selection steps, so a tap on either selects
        // the account.
        FrameLayout transferfromLayout = view.findViewById(R.id.transferfromLayout);
        transferfromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecks the boxes of the rows on screen, then clears the flag of every item,
                // shown or scrolled off.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View mychild = parent.getChildAt(i);
                    CheckBox box = (CheckBox) mychild.findViewById(R.id.item_text);
                    box.setChecked(false);
                }
                for (MyClassList listItem : listItems) {
                    listItem.flag = false;
                }

                item.setChecked(true);
                // position is captured when the row is built, so the flag set is that of the item
                // this row displays.
                listItems.get(position).flag = true;
            }
        });

        //select this account when its check box is clicked
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the row-frame click: clear every visible box and every flag, then
                // mark this one.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View mychild = parent.getChildAt(i);
                    CheckBox box = (CheckBox) mychild.findViewById(R.id.item_text);
                    box.setChecked(false);
                }
                for (MyClassList listItem : listItems) {
                    listItem.flag = false;
                }

                item.setChecked(true);
                listItems.get(position).flag = true;
            }
        });

        return view;
    }
}
