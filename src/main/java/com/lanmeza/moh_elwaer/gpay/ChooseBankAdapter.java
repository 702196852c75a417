/*
 * Binds the BankModle list to rows that show each bank's name and link status, and turns taps on a
 * row or its checkbox into a single selection. A tap unchecks the checkbox of every visible row,
 * clears the selected flag of the list entries at those indexes, checks the tapped row, marks its
 * entry selected and publishes its affiliation id through ChooseBank.bankid.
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

import java.util.ArrayList;

public class ChooseBankAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor by the caller's own list, not a copy; ChooseBank passes its
     * static bankList.
     */
    private ArrayList<BankModle> listItems = new ArrayList<>();
    private LayoutInflater itemInflater;
    private Context con;


    public ChooseBankAdapter(Context context, ArrayList<BankModle> items) {

        this.listItems = items;
        con = context;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public BankModle getItem(int position) {
        return listItems.get(position);
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so no row carries listeners or
     * check state from another position; the checkbox starts from the layout's default, not from
     * the model's selected flag.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        itemInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = itemInflater.inflate(R.layout.bank_row, null);

        TextView textBankName = rowView.findViewById(R.id.spinnerText);
        TextView linked = rowView.findViewById(R.id.linked);
        textBankName.setText(listItems.get(position).getBankName());
        // Linked value 2 shows linked, 1 shows in process, and any other value shows not linked;
        // the values come from ChooseBank.ViewList.
        if (listItems.get(position).getLinked() == 2) {
            linked.setText(R.string.linked);
        } else if (listItems.get(position).getLinked() == 1) {
            linked.setText(R.string.in_process);
        } else {
            linked.setText(con.getString(R.string.not_linked));
        }

        CheckBox cb = rowView.findViewById(R.id.item_text);
        FrameLayout item = rowView.findViewById(R.id.transferfromLayout);
        // Tapping the row container and tapping the checkbox run the same selection steps.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single selection: clear every visible row, then select this one
                for (int i = 0; i < parent.getChildCount(); i++) {
                    ((CheckBox) parent.getChildAt(i).findViewById(R.id.item_text)).setChecked(false);
                    listItems.get(i).setSelected(false);
                }
                cb.setChecked(true);
                listItems.get(position).setSelected(true);
                // This static write is how ChooseBank learns the choice that linkAccountClicked
                // sends.
                ChooseBank.bankid = listItems.get(position).getAffiliation_id();

            }
        });
        // The checkbox needs its own listener because it handles its own clicks; setting it
        // checked again means tapping a selected row's box leaves it selected instead of toggling
        // it off.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    ((CheckBox) parent.getChildAt(i).findViewById(R.id.item_text)).setChecked(false);
                    listItems.get(i).setSelected(false);
                }
                cb.setChecked(true);
                listItems.get(position).setSelected(true);
                ChooseBank.bankid = listItems.get(position).getAffiliation_id();

            }
        });
        return rowView;
    }
}
